/*
 * Parses a colon-separated bridge URL into a function name, three integer callback IDs and a JSON
 * array of arguments. parseURL stores the URL in jsBridgeUrl, and each helper it calls consumes a
 * leading piece of that string. The helpers must therefore run in the order prefix, name, success
 * ID, arguments, error ID, cancelled ID. Only the arguments piece may itself contain colons,
 * because it ends at the first colon outside square brackets. The remainder lives in an instance
 * field, so one parser must not parse two URLs at the same time.
 */
package com.sap.mobile.healthcare.emr.ui.facets.webfacet.jsbridge;

import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONException;

public class JSBridgeURLParser {
	
	private static final String EMPTY_STRING = "";
	private static final String EMR_FUNCTION = "emr-function:";
	private static final String COLON = ":";
	
	private static final SAPLogger logger = SAPLogger
			.getCategoryLogger(JSBridgeURLParser.class);
	
	private String jsBridgeUrl;

	/**
	 * Parsed fields. A callback ID of 0 means no callback, and the argument array is null when the
	 * URL carries "null" or the arguments cannot be decoded.
	 */
	public static class Result {

		public String jsFunctionName;
		public int successCallbackId;
		public int errorCallbackId;
		public int cancelledCallbackId;
		public JSONArray jsFunctionArguments;
	}

	/**
	 * Example: "emr-function:save:3:[1,\"a:b\"]:4:5" yields name save, success 3, arguments
	 * [1,"a:b"], error 4 and cancelled 5. Pieces missing from the end come back as 0 for IDs.
	 */
	public Result parseURL(String url) {
		
		this.jsBridgeUrl = url;
		
		Result result = new Result();

		stripEMRFunctionPrefix();
		
		String functionName = getFunctionName();		
		int successCallback = getSuccessCallbackID();		
		JSONArray arguments = getJSONArguments();		
		int errorCallback = getErrorCallbackID();		
		int cancelledCallback = getCancelledCallbackID();
		
		
		result.jsFunctionName = functionName; 
		result.successCallbackId = successCallback;
		result.jsFunctionArguments = arguments;
		result.errorCallbackId = errorCallback;
		result.cancelledCallbackId = cancelledCallback;
		
		return result;
	}

	/**
	 * A URL without the prefix is left unchanged, so its first piece becomes the function name.
	 */
	private void stripEMRFunctionPrefix() {
		stripFromJSBridgeURL(EMR_FUNCTION);			
	}

	private String getFunctionName() {
		return this.nextToken();		
	}

	private int getSuccessCallbackID() {
		int successCallback = 0;
		try {
			successCallback = this.nextTokenAsInt();			
		} catch (NumberFormatException e) {			
			logger.warn("Warning! Success Callback ID is not an integer. Returning 0, i.e. no success callback will be called.");
		}
		return successCallback;			
	}
	
	private JSONArray getJSONArguments() {
		JSONArray functionArguments;
		try {
						
			int openingBracketsCounter = 0;
			int closingBracketsCounter = 0;
			int endIndexOfArguments = this.jsBridgeUrl.length() - 1;
			String argumentsString = this.jsBridgeUrl;
			
			// the arguments end at the first colon outside of any brackets
			for (int i = 0; i < this.jsBridgeUrl.length(); i++) {
				if (this.jsBridgeUrl.charAt(i) == '[') {
					openingBracketsCounter++;
				} else if (this.jsBridgeUrl.charAt(i) == ']') {
					closingBracketsCounter++;
				} else if (this.jsBridgeUrl.charAt(i) == ':' && ((openingBracketsCounter - closingBracketsCounter) == 0)) {
					endIndexOfArguments = i;
					argumentsString = this.jsBridgeUrl.substring(0, endIndexOfArguments);
					this.stripFromJSBridgeURL(argumentsString + COLON);
					break;
				}		
			}
			
			// No depth-zero colon was found, so the whole remainder is the arguments and is
			// consumed entirely.
			if (argumentsString.equals(this.jsBridgeUrl)) {
				stripFromJSBridgeURL(argumentsString);
			}
			
			// An empty remainder decodes to an empty string, which JSONArray rejects, so missing
			// arguments give null and an error log.
			String jsonArgumentsString = URLDecoder.decode(argumentsString, "UTF-8"); 
			
			if (jsonArgumentsString.equals("null")) {
				functionArguments = null;
			} else {
				functionArguments = new JSONArray(jsonArgumentsString);
			}
			
		} catch (UnsupportedEncodingException e) {
			functionArguments = null;
			logger.error("Error! Could not parse function arguments from JSON. Returning null.", e);
		} catch (JSONException e) {
			functionArguments = null;	
			logger.error("Error! Could not parse function arguments from JSON. Returning null.", e);
		} catch (IllegalArgumentException e) {
			functionArguments = null;
			logger.error("Error! Could not decode function arguments. Returning null.", e);
		}
		return functionArguments;
	}
	
	private int getCancelledCallbackID() {
		int cancelledCallback = 0;
		try {
			cancelledCallback = this.nextTokenAsInt();			
		} catch (NumberFormatException e) {			
			logger.warn("Warning! Cancelled Callback ID is not an integer. Returning 0, i.e. no cancel callback will be called.");
		}
		return cancelledCallback;			
	}


	private int getErrorCallbackID() {
		int errorCallback = 0;
		try {
			errorCallback = this.nextTokenAsInt();			
		} catch (NumberFormatException e) {			
			logger.warn("Warning! Error Callback ID is not an integer. Returning 0, i.e. no error callback will be called.");
		}
		return errorCallback;			
	}
	
	/**
	 * An empty token, as produced once the URL is used up, counts as 0 rather than failing the
	 * parse.
	 */
	private int nextTokenAsInt() throws NumberFormatException {
		String jsBridgeURLToken = this.nextToken();		
		int successCallback = 0;
		
		if (jsBridgeURLToken.isEmpty()) {
			successCallback = 0;
		} else {
			successCallback = Integer.parseInt(jsBridgeURLToken);
		}
		
		return successCallback;
	}
	
	/**
	 * Returns the text before the first colon and removes it together with the colon. With no
	 * colon left it returns the whole remainder and empties it, so later calls return "".
	 */
	private String nextToken() {
		String tokenName;
		int colonIndex = this.jsBridgeUrl.indexOf(':');
		boolean shouldExtractAllTextFromURL = (colonIndex < 0);
		 	
		if (shouldExtractAllTextFromURL) {
			tokenName = new String(this.jsBridgeUrl);
			this.jsBridgeUrl = EMPTY_STRING;
		} else {
			tokenName = this.jsBridgeUrl.substring(0, colonIndex);
			stripFromJSBridgeURL(tokenName + COLON);
		}
		
		return tokenName;
	}

	/**
	 * Removes the text only if it sits at the very start, so a mismatch leaves the URL untouched.
	 */
	private void stripFromJSBridgeURL(String stringToStrip) {
		if (this.jsBridgeUrl.startsWith(stringToStrip)) {
			this.jsBridgeUrl = this.jsBridgeUrl.substring(stringToStrip.length());
		}
	}

}
