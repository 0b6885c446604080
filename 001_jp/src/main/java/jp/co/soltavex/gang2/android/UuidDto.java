/*
 * A serializable record of UUID, UDID, status and related fields, with a toString that joins the
 * field values.
 */
package jp.co.soltavex.gang2.android;

import java.io.Serializable;

public class UuidDto implements Serializable{
	private static final long serialVersionUID = -6068921611998443806L;
	public String key;
	public int id;
	public int code;
	public String uuId;
	public String udId;
	public String hint;
	public int status;
	public String message;
	public String renewDateStr;
	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		// The "code:" label prints id, not code. The fields after it are appended with no
		// separators, so id 5 and status 1 start the text as "code:5,1", and null fields print as
		// "null".
		sb.append("code:"+id+",");
		sb.append(status);
		sb.append(udId);
		sb.append(hint);
		sb.append(uuId);
		sb.append(renewDateStr);
		sb.append(message);
		sb.append(code);
		return sb.toString();
	}
}
