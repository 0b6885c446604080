/*
 * Declares an empty class with no fields or methods.
 */
package jp.zenvanex.omotenashi.common;

public class RetryManager {

}
