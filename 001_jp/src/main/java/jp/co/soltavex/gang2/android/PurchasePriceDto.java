package jp.co.soltavex.gang2.android;

/**
 * Pairs a product id with its price, which is kept as a string.
 */
public class PurchasePriceDto {
	public String productId;
	public String price;
}
