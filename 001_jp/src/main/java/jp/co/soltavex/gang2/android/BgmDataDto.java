package jp.co.soltavex.gang2.android;

public class BgmDataDto{
	public String dataName;
	public String md5;
	public String filePath;
	public String urlScheme;
	public String message;
	
	/**
	 * Null fields are concatenated as the text "null"; nothing is checked.
	 */
	public String getFileUrl(){
		// パターンは画像DTOと同じように
			return urlScheme +"://"+filePath+"/"+dataName;
	}
}
