/*
 * The four kinds of component a refactoring can target; their names become exception labels.
 */
package com.zallador.cloudstreams.ctk.dev.api.refactor;

public enum RefactorType {
	PROVIDER,
	CONNECTOR,
	SERVICE,
	DOCUMENT_MODEL
}
