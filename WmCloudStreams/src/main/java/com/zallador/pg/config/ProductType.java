package com.zallador.pg.config;

/**
 * The product a gateway service or the running package belongs to.
 */
public enum ProductType {
	/** CloudStreams. */
	CLS("CloudStreams"),
	/** The stand-alone mediator gateway. */
	SMG("Mediator");

	private final String productName;

	ProductType(String productName) {
		this.productName = productName;
	}

	public String getProductName() {
		return productName;
	}
}
