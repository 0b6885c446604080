package jp.co.soltavex.gang2.android;

public class ImageDataDto{
	public String dataName;
	public String md5;
	public String filePath;
	public String urlScheme;
	public String message;
	
	public String getFileUrl(){
		return urlScheme +"://"+filePath+"/"+dataName;
	}
}
