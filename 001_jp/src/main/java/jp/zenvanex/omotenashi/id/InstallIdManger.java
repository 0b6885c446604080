/*
 * Contract for reading and writing an install ID and a boolean status flag;
 * SharedPreferencesInstallIdManager implements it.
 */
package jp.zenvanex.omotenashi.id;

public interface InstallIdManger {

    /**
     * インストールIDを読み書きする機能インタフェース
     * 
     * もてなしSDKで必要になる機能のみインターフェース化して、
     * Androidのバージョンやその他の機能でインストールIDの読み書きを柔軟にする。
     * 
     */

    public String read();
    public void write(String installId);
    public void writeStatus();
    public boolean getStatus();

}
