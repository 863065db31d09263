package com.sap.mobile.healthcare.emr.ui.facets.webfacet.jsbridge;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;

/**
 * Interface to the functions that are supported by the UI Web View. To create a specific function handler
 * implementation this class needs to be extended. Besides {@link #supportsFunction(JSFunctionCall)} and
 * {@link #executeFunction(JSFunctionCall, JSBackchannel)}, an implementation lists the names of the JavaScript
 * functions it supports in {@link #getAvailableJavaScriptAPI()}.
 * 
 * Note that all function names are case-sensitive!
 */
public abstract class JSBridgeFunctionHandler implements Serializable {

	private static final long serialVersionUID = 997228238497452762L;

	/**
	 * @return Checks whether the function call passed to this instance is supported by this function handler.
	 */
	public boolean supportsFunction(JSFunctionCall functionCall) {
		// Membership test by exact string equality; a null function name matches only if the list
		// contains null.
		List<String> availableApi = getAvailableJavaScriptAPI();
		String functionName = functionCall.getFunctionName();
		return (availableApi.contains(functionName));
	}


	/**
	 * Lists the available JavaScript Bridge API. Note that all function names are case sensitive.
	 * 
	 * @return a list of strings with the names of the functions, as returned by
	 *         {@link JSFunctionCall#getFunctionName()}.
	 */
	public abstract List<String> getAvailableJavaScriptAPI();


	/**
	 * Executes the function on the native side.
	 * 
	 * @param functionCall
	 *            {@link JSFunctionCall} instance containing the identifiers of the Java Script function and its
	 *            callbacks.
	 * @param backchannel
	 *            {@link JSBackchannel} instance to handle return values and success of operation.
	 */
	public abstract void executeFunction(JSFunctionCall functionCall, JSBackchannel backchannel);


	/**
	 * Interface for a function call of a JavaScript method to Java.
	 */
	public interface JSFunctionCall {

		String getFunctionName();

		JSONArray getArguments();

		/**
		 * @return <code>true</code> iff the method expects a return value (and therefore executing methods have to
		 *         return a value for this method to the JavaScript code), <code>false</code> iff the method does not
		 *         expect a return value.
		 */
		boolean expectsResult();
	}

	/**
	 * The backchannel is responsible for sending a result from the native layer to the JavaScript layer.
	 * <p>
	 * Return parameters are passed as JSON array.
	 * <p>
	 * Function names and their arguments are case sensitive!
	 */
	public static interface JSBackchannel {

		/**
		 * Sends the result data to the JavaScript function. This may be called asynchronously. The result is only
		 * delivered if the JS method expects a result.
		 * 
		 * @param result
		 *            value array, each member of the array specifying an individual return parameter.
		 * 
		 * @return <code>true</code> if result was sent, <code>false</code> if not.
		 */
		boolean onSuccess(JSONArray result);

		/**
		 * Cancels the method delivering control to the respective onCancel callback method of JavaScript.
		 * 
		 * @param cancelParams
		 *            parameters of the cancel operation.
		 * @return <code>true</code> if result was sent, <code>false</code> if not.
		 */
		boolean onCancel(JSONArray cancelParams);

		/**
		 * Cancels the method delivering control to the respective onCancel callback method of JavaScript.
		 * 
		 * @param cancelParams
		 *            parameters of the cancel operation.
		 * @return <code>true</code> if result was sent, <code>false</code> if not.
		 */
		boolean onCancel(String cancelParams);

		/**
		 * Notifies the JS function of an error happened on the native side.
		 * 
		 * @param errorParams
		 *            parameters of the error.
		 * @return <code>true</code> if result was sent, <code>false</code> if not.
		 */
		boolean onError(JSONArray errorParams);

		/**
		 * Notifies the JS function of an error happened on the native side.
		 * 
		 * @param errorParams
		 *            parameters of the error.
		 * @return <code>true</code> if result was sent, <code>false</code> if not.
		 */
		boolean onError(String errorParams);

		/**
		 * @return Returns the original JS function call information for which this backchannel was created.
		 */
		JSFunctionCall getFunctionCall();
	}
}
