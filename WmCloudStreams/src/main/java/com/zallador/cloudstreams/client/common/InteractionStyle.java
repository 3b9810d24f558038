/*
 * Names the interaction styles, each tied to a text form that toString returns. fromString matches
 * that text ignoring case and returns null for unknown or null input.
 */
package com.zallador.cloudstreams.client.common;

public enum InteractionStyle {
	BUSINESS_OBJECT("businessObject"),
	MULTI_BUSINESS_OBJECT("multiBusinessObject"),
	MULTI_INTERACTION("multiInteraction");
	private String style = null;

	private InteractionStyle(String style) {
		this.style = style;
	}

	@Override
	public String toString() {
		return style;
	}

	public static InteractionStyle fromString(String text) {
		for (InteractionStyle b : InteractionStyle.values()) {
			if (b.style.equalsIgnoreCase(text)) {
				return b;
			}
		}
		return null;
	}
}
