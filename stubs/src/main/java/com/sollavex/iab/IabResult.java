/*
 * Stand-in for the billing helper's result type (see IabHelper): success or failure only.
 */
package com.sollavex.iab;

public class IabResult {

	/**
	 * Unlike the library's result, this keeps no response code or message.
	 */
	private final boolean success;

	IabResult(boolean success) {
		this.success = success;
	}

	public boolean isSuccess() {
		return success;
	}

	public boolean isFailure() {
		return !success;
	}
}
