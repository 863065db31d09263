/*
 * Parses the same bridge URL layout as a plain split on every colon. Piece zero is skipped, pieces
 * one to five fill the function name, success ID, arguments, error ID and cancelled ID, and any
 * later pieces are ignored. A URL with fewer than two pieces gives null instead of a result.
 * Pieces absent from the end leave the IDs at 0 and the arguments null.
 */
package com.sap.mobile.healthcare.emr.ui.facets.webfacet.jsbridge;

import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONException;

public class SimpleJSBridgeURLParser {
	
	private static final SAPLogger logger = SAPLogger
			.getCategoryLogger(SimpleJSBridgeURLParser.class);
	
	private static final String COLON = ":";

	public static class Result {

		public String jsFunctionName;
		public int successCallbackId;
		public int errorCallbackId;
		public int cancelledCallbackId;
		public JSONArray jsFunctionArguments;
	}

	public Result parseURL(String url) {
		
		String[] parts = url.split(COLON);
		
		if (parts.length < 2) {
			logger.error("Error! Malformed JSBridge URL. URL must have at least a prefix and function name.");
			return null;
		} else {
			
			Result result = new Result();
			
			// Example: "emr-function:save:7:%5B1%5D:8:9" gives name save, success 7, arguments [1]
			// after URL-decoding, error 8 and cancelled 9.
			for (int i = 1; i < parts.length; i++) {			
				if (i == 1) result.jsFunctionName = parts[i];			
				if (i == 2) result.successCallbackId = parseCallbackId(parts[i]);			
				if (i == 3) result.jsFunctionArguments = parseJSONArguments(parts[i]);			
				if (i == 4) result.errorCallbackId = parseCallbackId(parts[i]);			
				if (i == 5) result.cancelledCallbackId = parseCallbackId(parts[i]);
			}
			
			return result;
		}
	}

	private JSONArray parseJSONArguments(String jsonArgumentsString) {
		JSONArray functionArguments;
		try {
			String jsonDecodedArgumentsString = URLDecoder.decode(jsonArgumentsString, "UTF-8"); 
			
			// The literal text null stands for no arguments and is not parsed as JSON.
			if (jsonDecodedArgumentsString.equals("null")) {
				functionArguments = null;
			} else {
				functionArguments = new JSONArray(jsonDecodedArgumentsString);
			}
			
		} catch (UnsupportedEncodingException e) {
			functionArguments = null;
			logger.error("Error! Unsupported Encoding of JS Bridge URL function arguments. Returning null as arguments.", e);
		} catch (JSONException e) {
			functionArguments = null;	
			logger.error("Error! JSONException detected parsing JS Bridge URL function arguments. Returning null as arguments.", e);
		} catch (IllegalArgumentException e) {
			functionArguments = null;
			logger.error("Error! Invalid escape in JS Bridge URL function arguments. Returning null as arguments.", e);
		}
		return functionArguments;
	}
	
	private int parseCallbackId(String callbackIdAsStr) {
		int successCallback = 0;
		try {
			// An empty or non-numeric piece is logged and read as 0.
			successCallback = Integer.parseInt(callbackIdAsStr);			
		} catch (NumberFormatException e) {			
			logger.error("Error! NumberFormatException while parsing callback ID: " + callbackIdAsStr,e);
		}
		return successCallback;
	}

}
