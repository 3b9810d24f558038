/* Stand-in for the host integration server's API: one line of a deployer report. */
package com.webmethods.deployer.common.acdl;

public class AcdlReportMessage {
	public enum MessageType { SUCCESS, UPDATE, DELETE, MESSAGE, WARNING, ERROR }

	private final MessageType type;
	private final String message;
	private final String assetName;
	private final String assetType;

	public AcdlReportMessage(MessageType type, String message, String assetName, String assetType) {
		this.type = type;
		this.message = message;
		this.assetName = assetName;
		this.assetType = assetType;
	}

	public MessageType getType() { return type; }
	public String getMessage() { return message; }
	public String getAssetName() { return assetName; }
	public String getAssetType() { return assetType; }

	public String toString() { return type + " [" + assetType + "] " + assetName + ": " + message; }
}
