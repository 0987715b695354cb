/*
 * Stand-in for the billing helper's inventory (see IabHelper): holds at most the one product a test made owned.
 */
package com.sollavex.iab;

public class Inventory {

	/**
	 * Holds at most one product, where the library's holds many.
	 */
	private final String ownedSku;

	Inventory(String ownedSku) {
		this.ownedSku = ownedSku;
	}

	public boolean hasPurchase(String sku) {
		return sku.equals(ownedSku);
	}
}
