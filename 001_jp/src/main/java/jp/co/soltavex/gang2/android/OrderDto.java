/*
 * Holds one purchase order: its product, order id, signature data and completion flag.
 */
package jp.co.soltavex.gang2.android;

public class OrderDto {
	public int id;
	public String productId;
	public String orderId;
	public String signature;
	public String signedData;
	public int completionFlg;
}
