/*
 * Stand-in for the in-app billing helper, which talks to the app store; billing is not rebuilt here.
 * It answers unpaid: setup succeeds, the inventory holds no purchase and a purchase flow fails.
 * Only a test's own call to setOwnedSkuForTest makes a purchase owned.
 */
package com.sollavex.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public class IabHelper {

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	private static String ownedSku = null;

	/** For tests only: the store then treats this product as bought; null makes all unpaid again. */
	public static void setOwnedSkuForTest(String sku) {
		ownedSku = sku;
	}

	public IabHelper(Context context, String base64PublicKey) {
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		// Calls back at once on the caller's thread, without binding to the store service as the
		// library does.
		listener.onIabSetupFinished(new IabResult(true));
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
			QueryInventoryFinishedListener listener) {
		listener.onQueryInventoryFinished(new IabResult(true), new Inventory(ownedSku));
	}

	public void flagEndAsync() {
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener) {
		// Answers at once with no store screen, so handleActivityResult never has a result to
		// take.
		if (sku.equals(ownedSku)) {
			listener.onIabPurchaseFinished(new IabResult(true), new Purchase(sku));
		} else {
			listener.onIabPurchaseFinished(new IabResult(false), null);
		}
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
	}
}
