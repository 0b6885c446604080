package jp.co.soltavex.gang2.android;

/**
 * Holds the device name, model name and a message for one terminal.
 */
public class TerminalDto{
	public String deviceName;
	public String modelName;
	public String message;
}
