/*
 * Stand-in for the billing helper's purchase (see IabHelper): only the product id.
 */
package com.sollavex.iab;

public class Purchase {

	/**
	 * Keeps none of the library's order or token data.
	 */
	private final String sku;

	Purchase(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
