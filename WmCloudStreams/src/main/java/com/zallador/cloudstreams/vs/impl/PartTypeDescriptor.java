package com.zallador.cloudstreams.vs.impl;

import com.zallador.cloudstreams.client.common.InternalType;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;

/**
 * Multipart requests have an internal identifier in the contract, which is not understood by the user
 * This enum provides a list of enum constants, which comprise of an internal 'type', and its corresponding meaningful display name, localizable to the user/developer's preferences
 *
 */
public enum PartTypeDescriptor {

	TEXT(InternalType.TEXT, "0301.0081"),
	FILE(InternalType.FILE, "0301.0082"),
	DOCUMENT(InternalType.DOCUMENT, "0301.0083");


	private InternalType type;
	private String displayName;

	PartTypeDescriptor(InternalType type, String displayNameCode) {
		this.type = type;
		// The display name is resolved once, when the enum class is first initialized. Later
		// changes to the message resources are not seen.
		this.displayName = ICloudStreamsLogger.MSG_TRANSLATION_RES.newMessage(displayNameCode, null).getMessage();
	}

	public String type() {
		return type.toString();
	}

	public String displayName() {
		return displayName;
	}

}
