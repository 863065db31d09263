package com.sap.mobile.healthcare.emr.ui.facets.webfacet.jsbridge;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.sap.mobile.healthcare.commons.utils.BitmapUtils;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Function handler for version 2.0.0 of the JS bridge API. The data needed by the JS functions is provided by an
 * implementation of {@link EMRJSBridgeHandlerv200NativeInterface}.
 */
@SuppressWarnings("nls")
public class EMRJSBridgeHandlerv200 extends JSBridgeFunctionHandler {

	private static final long serialVersionUID = 6560946639508140302L;

	private static final SAPLogger logger = SAPLogger.getCategoryLogger(EMRJSBridgeHandlerv200.class);

	private static final String JS_BRIDGE_API_VERSION = "v2.0.0";
	private static final String INIT_FUNCTION = "init";
	private static final String GET_ACTUAL_FACET_LIST_FUNCTION = "getActualFacetList";
	private static final String GET_CLIENT_ID_FUNCTION = "getClientId";
	private static final String GET_LOCALES_FUNCTION = "getLocales";
	private static final String SET_IS_RETAINED_FUNCTION = "setIsRetained";
	private static final String GET_IS_RETAINED_FUNCTION = "getIsRetained";
	private static final String SWITCH_TO_FACET_WITH_CONTEXT_FUNCTION = "switchToFacetWithContext";
	private static final String GET_CONTEXT_FOR_FACET_FUNCTION = "getContextForFacet";
	private static final String CREATE_CAM_PICTURE_FUNCTION = "createCamPicture";
	private static final String GET_HOST_URL_FUNCTION = "getHostUrl";

	/**
	 * The list returned to callers and advertised by init; supportsFunction checks incoming names
	 * against it, so a function added to the dispatch in executeFunction but not here is never
	 * reached.
	 */
	private static final List<String> availableAPI = new ArrayList<String>();

	static {
		// Order here is the order the names appear in the "api" array sent by init.
		availableAPI.add(INIT_FUNCTION);
		availableAPI.add(GET_ACTUAL_FACET_LIST_FUNCTION);
		availableAPI.add(SWITCH_TO_FACET_WITH_CONTEXT_FUNCTION);
		availableAPI.add(GET_CONTEXT_FOR_FACET_FUNCTION);
		availableAPI.add(GET_HOST_URL_FUNCTION);
		availableAPI.add(GET_CLIENT_ID_FUNCTION);
		availableAPI.add(GET_LOCALES_FUNCTION);
		availableAPI.add(SET_IS_RETAINED_FUNCTION);
		availableAPI.add(GET_IS_RETAINED_FUNCTION);
		availableAPI.add(CREATE_CAM_PICTURE_FUNCTION);
	}

	private EMRJSBridgeHandlerv200NativeInterface nativeInterface;

	/**
	 * Creates an instance of the function handler.
	 * 
	 * @param nativeInterface
	 *            An instance of a class implementing the respective native interface for this version of the JS
	 *            Bridge API.
	 */
	public EMRJSBridgeHandlerv200(EMRJSBridgeHandlerv200NativeInterface nativeInterface) {
		if (nativeInterface == null)
			throw new IllegalArgumentException("Native interface instance must not be null.");
		this.nativeInterface = nativeInterface;
	}

	@Override
	public List<String> getAvailableJavaScriptAPI() {
		return availableAPI;
	}

	@Override
	public void executeFunction(JSFunctionCall functionCall, JSBackchannel backchannel) {
		// Only names present in availableAPI arrive here, because JSBridge checks supportsFunction
		// first; the final else is reached only if the list and this dispatch disagree.
		String functionName = functionCall.getFunctionName();

		if (INIT_FUNCTION.equals(functionName)) {
			init(functionCall, backchannel);
		} else if (GET_ACTUAL_FACET_LIST_FUNCTION.equals(functionName)) {
			getActualFacetList(functionCall, backchannel);
		} else if (GET_CLIENT_ID_FUNCTION.equals(functionName)) {
			getClientId(functionCall, backchannel);
		} else if (SWITCH_TO_FACET_WITH_CONTEXT_FUNCTION.equals(functionName)) {
			switchFacetWithContext(functionCall, backchannel);
		} else if (SET_IS_RETAINED_FUNCTION.equals(functionName)) {
			setIsRetained(functionCall, backchannel);
		} else if (GET_IS_RETAINED_FUNCTION.equals(functionName)) {
			getIsRetained(functionCall, backchannel);
		} else if (GET_HOST_URL_FUNCTION.equals(functionName)) {
			getHostURL(functionCall, backchannel);
		} else if (GET_LOCALES_FUNCTION.equals(functionName)) {
			getLocales(functionCall, backchannel);
		} else if (GET_CONTEXT_FOR_FACET_FUNCTION.equals(functionName)) {
			getContextForFacet(functionCall, backchannel);
		} else if (CREATE_CAM_PICTURE_FUNCTION.equals(functionName)) {
			createCamPicture(functionCall, backchannel);
		} else {
			logger.error("Error! Received call to JS function " + functionName
					+ " but cannot handle that call.");
		}
	}

	/**
	 * "init" : Initial call to "exchange" API functions and version description. Returns information about the current
	 * version of the JS bridge and a list of the functions available on this JS bridge version, so the client can make
	 * sure it will only use functionality which is available on the JS bridge.<br>
	 * <br>
	 * JS API:<br>
	 * <br>
	 * init(String success_callback_function_name){version: String, api: Array&lt;String&gt;}
	 */
	private void init(JSFunctionCall functionCall, JSBackchannel backchannel) {
		try {
			JSONObject obj = new JSONObject();
			// A copy of the static list is wrapped so the JSON array does not share the list that
			// supportsFunction reads.
			obj.put("api", new JSONArray(new ArrayList<String>(availableAPI)));
			obj.put("version", JS_BRIDGE_API_VERSION);

			// Every result is wrapped in an outer array because the backchannel passes each array
			// member as a separate callback parameter; here the single parameter is the object
			// holding "api" and "version".
			JSONArray result = new JSONArray();
			result.put(obj);

			backchannel.onSuccess(result);
		} catch (JSONException e) {
			logger.error("Error! There was an exception while trying to process JSON.",
					e);
		}
	}

	/**
	 * "getActualFacetList" : Returns the IDs of the facets provided by the native interface as a list.<br>
	 * <br>
	 * JS API:<br>
	 * <br>
	 * getActualFacetList(String success_callback_function_name){facet_list: Array&lt;String&gt;}
	 */
	private void getActualFacetList(JSFunctionCall functionCall, JSBackchannel backchannel) {
		List<String> facetIdList = nativeInterface.getFacetList();

		JSONArray result = new JSONArray();
		// The facet IDs form one nested array, so JS receives a single list parameter rather than
		// one parameter per ID.
		result.put(new JSONArray(facetIdList));

		backchannel.onSuccess(result);
	}

	/**
	 * "getHostURL" : Gets the host url of the backend system. <br>
	 * <br>
	 * JS API:<br>
	 * <br>
	 * getHostURL(String success_callback_function_name){host_url: String}
	 */
	private void getHostURL(JSFunctionCall functionCall, JSBackchannel backchannel) {
		String hostUrl = nativeInterface.getHostURL();
		// A null URL is replaced by an empty string so the callback always receives a string
		// parameter.
		if (hostUrl == null) {
			logger.warn("Warning! The backend host URL returned by the native interface is null. Setting it to empty String.");
			hostUrl = "";
		}
		JSONArray result = new JSONArray();
		result.put(hostUrl);
		backchannel.onSuccess(result);
	}

	/**
	 * "getClientId" : Gets the client ID to be used to logon to the backend system. <br>
	 * <br>
	 * JS API:<br>
	 * <br>
	 * getClientId(String success_callback_function_name){client_id: String}
	 */
	private void getClientId(JSFunctionCall functionCall, JSBackchannel backchannel) {
		String clientId = nativeInterface.getClientId();
		// Same substitution as for the host URL: null becomes an empty string.
		if (clientId == null) {
			logger.warn("Warning! The client ID returned by the native interface is null. Setting it to empty String.");
			clientId = "";
		}

		JSONArray result = new JSONArray();
		result.put(clientId);
		backchannel.onSuccess(result);
	}

	/**
	 * "getLocales" : Gets the language code used in the app.<br>
	 * <br>
	 * JS API:<br>
	 * <br>
	 * getLocales(String success_callback_function_name){locale: String}
	 */
	private void getLocales(JSFunctionCall functionCall, JSBackchannel backchannel) {
		// Unlike host URL and client ID, a null language code is passed on as is.
		String languageCode = nativeInterface.getLanguageCode();

		JSONArray result = new JSONArray();
		result.put(languageCode);

		backchannel.onSuccess(result);
	}

	/**
	 * "getIsRetained" : Gets the isRetained status of the current facet. It can be set by calling the setIsRetained()
	 * function from JS.<br>
	 * <br>
	 * JS API:<br>
	 * <br>
	 * getIsRetained(String success_callback_function_name){is_retained: Boolean}
	 */
	private void getIsRetained(JSFunctionCall functionCall, JSBackchannel backchannel) {
		boolean isRetained = nativeInterface.isFacetRetained();

		JSONArray result = new JSONArray();
		result.put(isRetained);

		backchannel.onSuccess(result);
	}

	/**
	 * "switchToFacetWithContext" : Switches the current facet to the given facet, passing the JSON object given as
	 * second argument as context.<br>
	 * <br>
	 * JS API:<br>
	 * <br>
	 * switchToFacetWithContext(String target_facet_id, Object context){}
	 */
	private void switchFacetWithContext(JSFunctionCall functionCall, JSBackchannel backchannel) {
		JSONArray arguments = functionCall.getArguments();
		try {
			// Argument 0 is the target facet ID and argument 1 must be a JSON object; a missing or
			// mistyped argument throws JSONException, which is only logged, so no facet switch
			// happens and JS is not notified.
			String facetIdToSwitchTo = arguments.getString(0);
			// The context object is wrapped in an array because switchFacet and getContext
			// exchange context as a JSONArray.
			JSONArray context = new JSONArray();
			context.put(arguments.getJSONObject(1));
			nativeInterface.switchFacet(facetIdToSwitchTo, context);
		} catch (JSONException e) {
			logger.error("Error! There was an error trying to process JSON.", e);
		}
	}

	/**
	 * "setIsRetained" : Sets the is_retained status of the current facet.<br>
	 * <br>
	 * JS API:<br>
	 * <br>
	 * setIsRetained(Boolean is_retained){}
	 */
	private void setIsRetained(JSFunctionCall functionCall, JSBackchannel backchannel) {
		JSONArray arguments = functionCall.getArguments();
		try {
			// A missing or non-boolean argument is only logged; the retention flag stays
			// unchanged.
			boolean retain = arguments.getBoolean(0);
			nativeInterface.retainFacet(retain);
		} catch (JSONException e) {
			logger.error("Error! There was an error trying to process JSON.", e);
		}
	}

	/**
	 * "getContextForFacet" : Fetches the context stored for the current facet. <br>
	 * <br>
	 * JS API:<br>
	 * <br>
	 * getContextForFacet(String success_callback_function_name){context: Array}
	 */
	private void getContextForFacet(JSFunctionCall functionCall, JSBackchannel backchannel) {
		// The stored context array is sent directly as the callback parameters, with no extra
		// wrapping and no null check.
		JSONArray context = nativeInterface.getContext();
		backchannel.onSuccess(context);
	}

	/**
	 * "createCamPicture" : Let the user take a picture with the camera app, and receive it as a Base64 encoded String.
	 * Parameters: w[int], h[int], q[int]. "w" describes the requested width of the picture in pixels, "h" describes the
	 * requested height in pixels, and "q" describes the requested quality in percent. <br>
	 * <br>
	 * JS API:<br>
	 * <br>
	 * createCamPicture(int width_in_pixels, int height_in_pixels, int quality_in_percent, String
	 * success_callback_function_name){bitmap_image_Base64_encoded: String}
	 */
	private void createCamPicture(JSFunctionCall functionCall, JSBackchannel backchannel) {
		// The picture arrives later through the callback; the width, height and quality arguments
		// are only read once the picture exists, from the call held by the backchannel.
		nativeInterface.getCamPicture(new CamPictureCallbackImpl(backchannel));
	}

	/**
	 * Holds the backchannel of one createCamPicture call so the asynchronous picture or
	 * cancellation reaches the right JS callback.
	 */
	private class CamPictureCallbackImpl implements EMRJSBridgeHandlerv200NativeInterface.CamPictureCallback {

		private JSBackchannel backchannel;

		CamPictureCallbackImpl(JSBackchannel backchannel) {
			this.backchannel = backchannel;
		}

		@Override
		public void onPictureTaken(File takenPicture) {
			try {
				JSFunctionCall originalCall = backchannel.getFunctionCall();
				JSONArray arguments = originalCall.getArguments();
				// Arguments are positional: 0 width, 1 height, 2 JPEG quality. If any is missing,
				// the picture is not processed and JS gets no callback at all.
				int desiredPictureWidth = arguments.getInt(0);
				int desiredPictureHeight = arguments.getInt(1);
				int desiredPictureQuality = arguments.getInt(2);

				Bitmap resampledBitmap = resampleBitmap(takenPicture, desiredPictureWidth,
						desiredPictureHeight);
				// A null bitmap comes from a null or unreadable file; it is only logged, so JS
				// receives neither success nor error.
				if (resampledBitmap == null) {
					logger.error("Resampled Bitmap was null. Cannot return bitmap to JS.");
				} else {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					// The quality value goes straight to Bitmap.compress, which takes 0 to 100.
					resampledBitmap.compress(Bitmap.CompressFormat.JPEG, desiredPictureQuality, bos);
					String base64Bitmap = Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);

					JSONArray result = new JSONArray();
					result.put(base64Bitmap);
					backchannel.onSuccess(result);
				}
			} catch (JSONException e) {
				logger.error("Error! There was a problem parsing the arguments for picture size and quality from JSON. Cannot process picture taking request from JS.",
						e);
			}
		}

		@Override
		public void onCancelled() {
			logger.debug("User cancelled picture taking. Return cancel event to JavaScript.");
			// Cancellation is reported as a one-element array holding an empty string to the
			// cancelled callback.
			backchannel.onCancel("");
		}

	}


	/**
	 * Decodes the camera file at the requested size. A size of 0 or less means "use the original
	 * in that dimension"; both 0 means no scaling. The file is deleted after decoding in every
	 * branch.
	 */
	private Bitmap resampleBitmap(File original, int width, int height) {
		Bitmap bitmap = null;

		if (original == null) {
			logger.error("Error! Original bitmap file from camera is null. Cannot return resampled bitmap.");
		} else {
			try {
				// read the original image size
				FileInputStream fis = new FileInputStream(original);
				BitmapFactory.Options o = new BitmapFactory.Options();
				// Bounds-only decoding reads the image size without allocating pixel memory.
				o.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(fis, null, o);
				fis.close();

				int oWidth = o.outWidth;
				int oHeight = o.outHeight;

				// if the bitmaps sizes are equal there is no need to scale it
				if (oWidth == width && oHeight == height) {
					bitmap = decodeBitmapWithoutScaling(original);
				} else {
					// behavior if no size is specified by the JS
					if(width == 0 && height == 0) {
						bitmap = decodeBitmapWithoutScaling(original);
					} else {
						// just set missing size parameter to original size
						float originalWidth = oWidth;
						float originalHeight = oHeight;

						float sampleWidth;
						if(width <= 0) {
							sampleWidth = originalWidth;
						} else {
							sampleWidth = width;
						}

						float sampleHeight;
						if(height <= 0) {
							sampleHeight = originalHeight;
						} else {
							sampleHeight = height;
						}

						// The smaller requested dimension is the single size limit passed on, e.g.
						// width 800 and height 0 on a 1600x1200 picture gives min(800, 1200) =
						// 800.
						bitmap = BitmapUtils.decodeFile(original, null, (int) Math.min(sampleWidth, sampleHeight));

						// the camera file is no longer needed once decoded
						original.delete();
					}
				}

			} catch (FileNotFoundException e) {
				logger.error("Error! Could not read bitmap file. Cannot return picture to JS.",
						e);
			} catch (IOException e) {
				logger.error("Error! Could not read bitmap file. Cannot return picture to JS.",
						e);
			}
		}

		return bitmap;
	}


	/**
	 * Full-size decode used when no scaling is needed; deletes the source file afterwards, so it
	 * can be called only once per file.
	 */
	private Bitmap decodeBitmapWithoutScaling(File original) throws FileNotFoundException, IOException {
		FileInputStream fileInputStream = new FileInputStream(original);
		Bitmap returnBitmap = BitmapFactory.decodeStream(fileInputStream);
		fileInputStream.close();

		// the camera file is no longer needed once decoded
		original.delete();

		return returnBitmap;
	}

	/**
	 * Methods for interaction with native side. These have to be implemented by the Facet embedding the web view.
	 */
	public interface EMRJSBridgeHandlerv200NativeInterface {

		/**
		 * Returns the version number of the application used on the native side.
		 * 
		 * @return String containing the app version.
		 */
		public String getEMRAppVersion();

		/**
		 * Gets the list of facets available for the web facet embedding this JSBridge.
		 * 
		 * @return The list of facet IDs.
		 */
		public List<String> getFacetList();


		/**
		 * Get the host URL of the backend server.
		 * 
		 * @return The host URL.
		 */
		public String getHostURL();

		/**
		 * Gets the client ID that will be used for authentication to the backend.
		 * 
		 * @return The client ID as a String.
		 */
		public String getClientId();

		/**
		 * Returns the language code used in the app. Needed to populate the result of the JS function 'getLocales'.
		 * 
		 * @return The language code used in the app.
		 */
		public String getLanguageCode();

		/**
		 * Returns the retention flag stored for this facet, as last set by the Java Script function
		 * 'setIsRetained'.
		 * 
		 * @return the isRetained flag for this facet.
		 */
		public boolean isFacetRetained();

		/**
		 * Retrieves the current context stored for this facet.
		 * 
		 * @return the context as JSON.
		 */
		public JSONArray getContext();


		/**
		 * Sets the retained status of this facet. If this is set to <code>true</code>, the facet is to be retained on
		 * switching away from it, if it is <code>false</code> the facet is to be disposed on switching away.
		 * 
		 * @param retain
		 *            <code>true</code> to retain this facet
		 */
		public void retainFacet(boolean retain);


		/**
		 * Switches to the given facet using the given context.
		 * 
		 * @param facetToSwitchTo
		 *            the facet id to switch to.
		 * @param context
		 *            the context as JSON.
		 */
		public void switchFacet(String facetToSwitchTo, JSONArray context);


		/**
		 * Takes a picture using the camera app and reports the result to the given callback.
		 * 
		 * @param camPictureCallback
		 *            the callback receiving the picture file or the cancellation.
		 */
		public void getCamPicture(CamPictureCallback camPictureCallback);

		/**
		 * Callback for the result of taking a picture.
		 */
		public static interface CamPictureCallback {

			/**
			 * Called when a picture was taken and processed successfully.
			 * 
			 * @param file
			 *            The file of the picture taken.
			 */
			public void onPictureTaken(File file);

			/**
			 * Called when the picture taking process was cancelled.
			 */
			public void onCancelled();
		}
	}
}
