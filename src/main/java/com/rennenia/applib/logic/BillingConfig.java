package com.rennenia.applib.logic;

/**
 * Billing settings of the host app: the key that purchase signatures are checked against and the
 * SKU of the "remove ads" product.
 */
public interface BillingConfig {

	/**
	 * This is a Base64 X.509 RSA key. When it is empty or null, no purchase verifies.
	 */
	public String getPublicKey();

	public String getAdBlockSKU();

}
