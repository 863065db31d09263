package com.sap.mobile.healthcare.emr.ui.facets.webfacet.jsbridge;

import android.webkit.WebView;

import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.io.Serializable;
import java.util.logging.Level;

import org.json.JSONArray;

/**
 * This class can be used to implement a JS bridge from the web facet to the native interface.
 * <p>
 * To implement a JS bridge pass a function handler in the constructor of this class.
 */
@SuppressWarnings("nls")
public class JSBridge implements Serializable {

	private static final long serialVersionUID = 448851845946701606L;

	private static final SAPLogger logger = SAPLogger.getCategoryLogger(JSBridge.class);

	/**
	 * JS-side function that receives all callback results as (callbackId, resultArray).
	 */
	private static final String EMR_FUNCTION_RETURN_RESULT = "SAPjios.resultForCallback";
	/**
	 * URLs starting with this prefix are bridge calls; the check is case-sensitive and url must
	 * not be null.
	 */
	private static final String EMR_FUNCTION_URL_PREFIX = "emr-function:";

	private JSBridgeFunctionHandler functionHandler;

	/**
	 * Creates an instance of the bridge and implements the JS Bridge API implemented with the given function handler.
	 * 
	 * @param functionHandler
	 *            A set of functions implemented by the UI layer that can be used to access the underlying logic.
	 */
	public JSBridge(JSBridgeFunctionHandler functionHandler) {
		if (functionHandler == null)
			throw new IllegalArgumentException("Function Handler instance must not be null.");
		this.functionHandler = functionHandler;
	}

	public boolean isJSBridgeUrl(String url) {
		return url.startsWith(EMR_FUNCTION_URL_PREFIX);
	}

	/**
	 * Handles the call from JavaScript.
	 * 
	 * @param jsBridgeURL
	 *            The URL of the JS Bridge call issued by JavaScript.
	 * @param webView
	 *            The web view invoking the JS Bridge call from JavaScript.
	 */
	public void handleCall(String jsBridgeURL, WebView webView) {
		JSFunctionCallImpl functionCall = parseJSFunctionCall(jsBridgeURL);
		if (functionCall == null) {
			logger.error("Error! Could not parse function call from JS bridge URL. Cannot call function. See error log.");
		} else {
			// Unsupported names are logged and dropped; no callback reaches JS.
			if (!functionHandler.supportsFunction(functionCall)) {
				logger.warn("Warning! Received Java Script call to function '" + functionCall.getFunctionName()
						+ "' but this function is not supported by current JSBridge function handler.");
			} else {
				// A new backchannel per call binds results to this call's callback IDs and web
				// view.
				JSBackchannelImpl backchannel = new JSBackchannelImpl(webView, functionCall);
				functionHandler.executeFunction(functionCall, backchannel);
			}
		}
	}

	/**
	 * Parses the function call as it was made from JavaScript via the URL string.
	 * 
	 * @param jsBridgeURL
	 *            The URL passed by Java Script containing the function to call, its callback IDs and its parameters.
	 * @return a JSFunctionCall instance containing function call information.
	 */
	private JSFunctionCallImpl parseJSFunctionCall(String jsBridgeURL) {
		if (logger.isLoggable(Level.FINE))
			logger.debug("JSBridge URL from JS: " + jsBridgeURL);

		SimpleJSBridgeURLParser parser = new SimpleJSBridgeURLParser();
		SimpleJSBridgeURLParser.Result parseResult = parser.parseURL(jsBridgeURL);
		String functionName = parseResult.jsFunctionName;
		int successCallbackFunctionId = parseResult.successCallbackId;
		JSONArray arguments = parseResult.jsFunctionArguments;
		int errorCallbackFunctionId = parseResult.errorCallbackId;
		int cancelledCallbackFunctionId = parseResult.cancelledCallbackId;


		return new JSFunctionCallImpl(functionName, successCallbackFunctionId, arguments, errorCallbackFunctionId,
				cancelledCallbackFunctionId);
	}

	private final class JSBackchannelImpl implements JSBridgeFunctionHandler.JSBackchannel {

		private static final String JAVASCRIPT_PREFIX = "javascript:";
		private static final String BRACKET_OPEN = "(";
		private static final String BRACKET_CLOSE = ")";
		private static final String COMMA = ",";
		private WebView webView;
		private JSFunctionCallImpl originalFunctionCall;

		public JSBackchannelImpl(WebView webView, JSFunctionCallImpl originalFunctionCall) {
			if (webView == null)
				throw new IllegalArgumentException("Web View instance must not be null.");
			if (originalFunctionCall == null)
				throw new IllegalArgumentException("Original function call instance must not be null.");
			this.webView = webView;
			this.originalFunctionCall = originalFunctionCall;
		}

		@Override
		public boolean onSuccess(JSONArray result) {
			boolean functionResultDelivered;

			// Calls without a positive success callback ID get no delivery of any kind, including
			// cancel and error.
			if (!originalFunctionCall.expectsResult()) {
				if (logger.isLoggable(Level.FINE))
					logger.debug("The function " + originalFunctionCall.getFunctionName()
							+ " does not expect a result. Not delivering it.");
				functionResultDelivered = false;
			} else {
				int callbackFunctionId = originalFunctionCall.getSuccessCallbackFunctionId();
				String callbackUrl = buildCallbackUrl(callbackFunctionId, result);
				webView.loadUrl(callbackUrl);
				functionResultDelivered = true;
			}

			return functionResultDelivered;
		}

		@Override
		public JSBridgeFunctionHandler.JSFunctionCall getFunctionCall() {
			return originalFunctionCall;
		}

		private String buildCallbackUrl(int callbackFunctionId, JSONArray result) {
			// A null result is written as the literal text null, e.g. callback ID 3 gives
			// "javascript:SAPjios.resultForCallback(3,null)".
			String resultString = null;
			if (result != null) {
				resultString = result.toString();
			}

			StringBuilder callbackUrl = new StringBuilder();
			// The result array is inserted as a JS literal, e.g. ID 5 with ["abc"] gives
			// "javascript:SAPjios.resultForCallback(5,[\"abc\"])".
			callbackUrl.append(JAVASCRIPT_PREFIX).append(EMR_FUNCTION_RETURN_RESULT).append(BRACKET_OPEN)
					.append(callbackFunctionId).append(COMMA).append(resultString).append(BRACKET_CLOSE);
			return callbackUrl.toString();
		}

		@Override
		public boolean onCancel(JSONArray result) {
			boolean cancelDelivered;

			if (!originalFunctionCall.expectsResult()) {
				if (logger.isLoggable(Level.FINE))
					logger.debug("The function " + originalFunctionCall.getFunctionName()
							+ " does not expect a result. Not delivering it.");
				cancelDelivered = false;
			} else {
				// Delivered only when a success callback exists, even though the cancelled
				// callback ID is the one used.
				int callbackFunctionId = originalFunctionCall.getCancelledCallbackFunctionId();
				String callbackUrl = buildCallbackUrl(callbackFunctionId, result);
				webView.loadUrl(callbackUrl);
				cancelDelivered = true;
			}

			return cancelDelivered;
		}

		@Override
		public boolean onCancel(String result) {
			JSONArray resultArray = new JSONArray();
			resultArray.put(result);

			return onCancel(resultArray);
		}

		@Override
		public boolean onError(JSONArray result) {
			boolean errorDelivered;

			if (!originalFunctionCall.expectsResult()) {
				if (logger.isLoggable(Level.FINE))
					logger.debug("The function " + originalFunctionCall.getFunctionName()
							+ " does not expect a result. Not delivering it.");
				errorDelivered = false;
			} else {
				int callbackFunctionId = originalFunctionCall.getErrorCallbackFunctionId();
				String callbackUrl = buildCallbackUrl(callbackFunctionId, result);
				webView.loadUrl(callbackUrl);
				errorDelivered = true;
			}

			return errorDelivered;
		}

		@Override
		public boolean onError(String result) {
			JSONArray resultArray = new JSONArray();
			resultArray.put(result);

			return onError(resultArray);
		}
	}

	/**
	 * Implementation of a structure containing a function call issued on the JavaScript side.
	 * <p>
	 * This implementation holds the information of the Java Script call and makes it retrievable via its getter
	 * methods.
	 */
	private final class JSFunctionCallImpl implements JSBridgeFunctionHandler.JSFunctionCall {

		private String functionName;
		private int successCallbackFunctionId;
		private int errorCallbackFunctionId;
		private int cancelledCallbackFunctionId;
		private JSONArray arguments;

		public JSFunctionCallImpl(String functionName, int successCallbackFunctionId, JSONArray arguments,
				int errorCallbackFunctionId, int cancelledCallbackFunctionId) {
			this.functionName = functionName;
			this.successCallbackFunctionId = successCallbackFunctionId;
			this.errorCallbackFunctionId = errorCallbackFunctionId;
			this.cancelledCallbackFunctionId = cancelledCallbackFunctionId;
			this.arguments = arguments;
		}

		@Override
		public String getFunctionName() {
			return functionName;
		}

		@Override
		public JSONArray getArguments() {
			return arguments;
		}

		public int getSuccessCallbackFunctionId() {
			return successCallbackFunctionId;
		}

		public int getErrorCallbackFunctionId() {
			return errorCallbackFunctionId;
		}

		public int getCancelledCallbackFunctionId() {
			return cancelledCallbackFunctionId;
		}

		@Override
		public boolean expectsResult() {
			// An ID of 0 or less means the caller registered no success callback.
			return successCallbackFunctionId > 0;
		}
	}
}
