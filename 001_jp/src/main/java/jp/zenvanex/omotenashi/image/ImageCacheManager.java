package jp.zenvanex.omotenashi.image;

import android.graphics.Bitmap;

import java.io.InputStream;

/**
 * The cache is keyed by the image URL string. save, exsists and the read methods must get the same
 * string, because the file implementation names each entry from a hash of it.
 */
public interface ImageCacheManager {

    /**
     * イメージキャッシュの保存を試みる
     * 
     * @param info
     *            アドレス
     * @param inputstream
     *            保存するデータ
     * @return 結果
     */
    public boolean save(String info, InputStream inputstream);

    /**
     * キャッシュの読み出し（InputStream）
     * 
     * @param info
     *            アドレス
     * @return 結果
     */
    public InputStream read(String info);

    /**
     * キャッシュの読み出し（Bitmap）
     * 
     * @param info
     *            アドレス
     * @return 結果
     */
    public Bitmap readAsBitmap(String info);

    /**
     * 指定したURLがキャッシュ済みかどうか取得する
     * 
     * @param url
     *            キー
     * @return 結果
     */
    public boolean exsists(String url);

    /**
     * キャッシュ領域を全削除する
     */
    public void flush();

    /**
     * キャッシュ領域を必要に応じてGCする
     */
    public void gc();
}
