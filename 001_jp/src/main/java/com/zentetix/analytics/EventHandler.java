/*
 * Declares a callback that receives an event name and a map of string values.
 */
package com.zentetix.analytics;

import java.util.Map;

public interface EventHandler {
	void callback(String name, Map<String, String> value);
}
