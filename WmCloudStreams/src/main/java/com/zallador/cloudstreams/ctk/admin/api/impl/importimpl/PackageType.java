/*
 * Two package kinds, dev and published, each holding its own label.
 */
package com.zallador.cloudstreams.ctk.admin.api.impl.importimpl;

public enum PackageType{

	dev("dev"),	published("published");

	String type;

	PackageType(String type) {
		this.type = type;
	}
}
