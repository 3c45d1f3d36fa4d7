/*
 * Fills JSON request bodies with the shared Source and SoftwareVersion fields plus the fields each
 * request needs. Each ticket helper calls the one-argument base method first, then adds its own
 * keys. JSONObject.put replaces a key that is already present, so calling these helpers twice on
 * one object does not duplicate fields.
 */
package com.lorrora.m2mobile;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonHandler
{
	/**
	 * Same as the overload below, but also adds RequestedDataSets.
	 */
	public static void addBaseParameters(JSONObject jObjPost, int requestedDataSets) throws JSONException
	{
		jObjPost.put("RequestedDataSets", requestedDataSets);
		jObjPost.put("Source", "2");
		jObjPost.put("SoftwareVersion", "1.0");
	}
	
	public static void addBaseParameters(JSONObject jObjPost) throws JSONException
	{
		jObjPost.put("Source", "2");
		jObjPost.put("SoftwareVersion", "1.0");
	}
	
	public static void addGetTicketWithGuidParameters(JSONObject jObjPost, QrItem item) throws JSONException
	{
		addBaseParameters(jObjPost);
		
		jObjPost.put("UserID", item.mUserId);
		jObjPost.put("Customer", item.mCustomer);
		jObjPost.put("Guid", item.mGuid);
	}
	
	public static void addGetTicketParameters(JSONObject jObjPost, String username, String password, String customer) throws JSONException
	{
		addBaseParameters(jObjPost);
		
		jObjPost.put("Username", username);
		jObjPost.put("Password", password);
		jObjPost.put("Customer", customer);
	}
	
	public static void addTestTicketParameters(JSONObject jObjPost, String username, String customer, String ticket) throws JSONException
	{
		addBaseParameters(jObjPost);
		
		jObjPost.put("Username", username);
		jObjPost.put("Customer", customer);
		jObjPost.put("Ticket", ticket);
	}
}
