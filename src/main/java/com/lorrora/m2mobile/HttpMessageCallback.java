/*
 * Receives a JSON result, or null, with the id of its request.
 */
package com.lorrora.m2mobile;

import org.json.JSONObject;

public interface HttpMessageCallback {
	public abstract void messageHandled(JSONObject object, int messageID);
}
