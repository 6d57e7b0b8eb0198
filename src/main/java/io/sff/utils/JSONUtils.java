/*
 * Checks whether text parses as a JSON object or array and parses it, returning null instead of
 * throwing when it does not.
 */
package io.sff.utils;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils{
	public static String LOGTAG = "JSONUtils";

  public JSONUtils(){

  }

	/**
	 * Parses once only to test the text; any exception from parsing yields false.
	 */
	public static boolean isJSONObject(String objectToCheck){
		boolean result = false;
		try{
			new JSONObject(objectToCheck);
			result = true;
		}
		catch (Exception e){ }
		return result;
	}

	public static boolean isJSONArray(String objectToCheck){
		boolean result = false;
		try{
			new JSONArray(objectToCheck);
			result = true;
		}
		catch (Exception e){ }
		return result;
	}

	public static boolean isJSON(String objectToCheck){
		// The object check runs first: "{}" passes there, while "[]" fails it and passes only the
		// array check.
		return isJSONObject(objectToCheck) || isJSONArray(objectToCheck);
	}

	/**
	 * Parses the text twice, once in the check and once to build the result; text that is not an
	 * object, for example "[1,2]", returns null.
	 */
	public static JSONObject getJSONObject(String object){
		JSONObject result = null;
		try{
			if(JSONUtils.isJSONObject(object)){
				result = new JSONObject(object);
			}
		}
		catch (JSONException e){
			Log.v(JSONUtils.LOGTAG, Guard.g(e.getLocalizedMessage()));
		}
		return result;
	}

	public static JSONArray getJSONArray(String object){
		JSONArray result = null;
		try{
			if(JSONUtils.isJSONArray(object)){
				result = new JSONArray(object);
			}
		}
		catch (JSONException e){
			Log.v(JSONUtils.LOGTAG, Guard.g(e.getLocalizedMessage()));
		}
		return result;
	}
}
