package com.sap.mobile.healthcare.suite.settingsimport;

import android.net.Uri;

import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * The fields of this class hold the configuration data imported over a Settings URL.
 * 
 */
public class SettingsImportUtility {

    public static final String URL_IMPORT_FORM = "com-sap-mobile-emr-v2://settings/";
    private static final String UTF_8 = "UTF-8";

    private static final SAPLogger logger = SAPLogger.getCategoryLogger(SettingsImportUtility.class);

    /**
     * String "backendurl". Used as key in Settings values HashMap. If you want to access the
     * imported backend URL string from a SettingsImportUtility object, this would be the method
     * call. <br>
     * getUrlParameterValue(BACKEND_URL).
     */
    public static final String BACKEND_URL = "backendurl";

    /**
     * The key to access the clientId parameter in the Settings URL. getUrlParameterValue(CLIENT_ID)
     * will return the value of the clientId in the Settings URL.
     */
    public static final String CLIENT_ID = "clientid";

    /**
     * The key to access the SSO URL parameter in the Settings URL.
     */
    public static final String SSO_URL = "ssourl";

    /**
     * The key to access the info page URL parameter in the Settings URL.
     */
    public static final String INFO_PAGE_URL = "infopageurl";

    /**
     * This hash map holds all values, and can be accessed using the class constants listed above,
     * e.g. BACKEND_URL or CLIENT_ID.
     */
    private HashMap<String, String> values;

    /**
     * Uses the URI handed to us via an Android Intent to read the settings parameters from the URI,
     * and make them available to the owner of the object to read via getter methods.
     * 
     * @param encodedSettingsUri - The encoded settings URI.
     * @throws MalformedSettingsUriException when the URI is no settings URI, or its parameters are
     *         malformed or wrongly encoded.
     */
    public SettingsImportUtility(Uri encodedSettingsUri) throws MalformedSettingsUriException {
        this.values = new HashMap<String, String>();
        // A null URI throws the unchecked IllegalArgumentException rather than
        // MalformedSettingsUriException, so callers catching only the checked exception must pass
        // a non-null URI.
        if (encodedSettingsUri == null) {
            throw new IllegalArgumentException("Error! Settings URI must not be null");
        }
        String host = encodedSettingsUri.getHost();
        // Only the host is compared, ignoring case. The scheme is not checked here.
        if ((host == null) || !host.equalsIgnoreCase("settings")) {
            throw new MalformedSettingsUriException("Error! This is not a settings URI. A settings URI has to have \""
                    + "setting\" as host part. This URI has: " + host);
        }

        parseSettingsURI(encodedSettingsUri);
    }

    /**
     * Retrieves the path segment content of the URI, and tries to parse the parameters.
     * 
     * @param encodedSettingsURI - A parsed URI frame of the Settings Import parameters.
     * @throws MalformedSettingsUriException In case an issue was found with the parameters, like
     *         e.g. unsupported encoding or no parameter names.
     */
    private void parseSettingsURI(Uri encodedSettingsURI) throws MalformedSettingsUriException {

        String encodedPath = encodedSettingsURI.getEncodedPath();
        if ((encodedPath == null) || encodedPath.trim().isEmpty()) {
            logger.warn("Warning! Path segment of settings URI is null or empty. There are no settings in the URI.");
            return;
        }

        // Strip a leading slash
        encodedPath = stripLeadingSlash(encodedPath);

        // Parse the params and decode them if necessary
        parseAndDecodeSettingsUriPath(encodedPath);
    }

    /**
     * Parses the Settings URI path segment and fills values hash map.
     * 
     * @param encodedPath must not be null.
     * @throws MalformedSettingsUriException in case of malformed parameters or wrong encoding.
     */
    private void parseAndDecodeSettingsUriPath(String encodedPath) throws MalformedSettingsUriException {
        // The split on "&" runs on the still-encoded path, and each value is decoded only
        // afterwards. An encoded "%26" or "%3D" inside a value therefore survives as part of that
        // value. StringTokenizer drops empty tokens, so "a=1&&b=2" and a trailing "&" are
        // accepted.
        StringTokenizer tokenizer = new StringTokenizer(encodedPath, "&");
        while (tokenizer.hasMoreTokens()) {
            String paramValuePair = tokenizer.nextToken();
            // The name is lowercased with Locale.ROOT so that "BackendURL=..." is stored under the
            // key "backendurl". getUrlParameterValue does not lowercase its argument, so lookups
            // must use the lowercase constants.
            String paramName = getParameterName(paramValuePair).toLowerCase(Locale.ROOT);
            String encodedParamValue = getEncodedValue(paramValuePair);

            // Trim apostrophes which were maybe added erroneously
            // via copy and paste.
            encodedParamValue = trimSingleQuotes(encodedParamValue);
            String decodedParamValue;
            try {
                decodedParamValue = decode(encodedParamValue);
            } catch (UnsupportedEncodingException e) {
                throw new MalformedSettingsUriException("Error! The encoding of the settings URI is not supported.", e);
            }
            // If a name appears twice, the later pair replaces the earlier one.
            values.put(paramName, decodedParamValue);
        }
    }

    /**
     * Helper method to strip away a single leading slash from a url path.
     * 
     * @param urlPath The path of the URL, leading slash maybe.
     * @return The URL path without leading slash, if there was one. If no leading slash was
     *         present, the return value will be equal to the input value.
     */
    private String stripLeadingSlash(String urlPath) {
        if (urlPath.startsWith("/")) {
            return urlPath.substring(1);
        }
        return urlPath;
    }

    /**
     * Helper method to trim away a single leading and a single trailing apostrophe. If the user
     * copies and pastes the URL from e.g. an email, apostrophes may be copied together with the
     * URL. This method removes them.
     * 
     * @param parameterValue A string with the value of a parameter, or a string like “'test'”, if
     *        this is copied and pasted, or even just a string with “'” called “'”. Usually without
     *        apostrophes.
     * @return The same string without a leading or trailing “'”, if it had one, or just the string
     *         itself, if there were no apostrophes.
     */
    private String trimSingleQuotes(String parameterValue) {
        String resultString = parameterValue;

        // "'abc'" becomes "abc". A lone "'" becomes "" because the leading check removes it and
        // the empty rest has no trailing quote.
        if (resultString.startsWith("'")) {
            resultString = resultString.substring(1);
        }
        if (resultString.endsWith("'")) {
            resultString = resultString.substring(0, resultString.length() - 1);
        }
        return resultString;
    }

    /**
     * Gets the value of a parameter from the path segment of a URL. The path is split up into the
     * whole Parameter_value_pairs, this is done outside. This method receives a
     * Parameter_value_pair like "clientid=0815-Who Cares" and returns the encoded value of the
     * parameter in the respective pair.
     * 
     * @param paramValuePair A string consisting of a parameter name and a parameter value.
     * @return The encoded value of the parameter, which may be empty.
     * @throws MalformedSettingsUriException with the message: "Error! Parameter-Value pair '"
     *         + paramValuePair + "' is malformed." if the parameter value pair has no parameter
     *         name or no “=” sign. If there are more than one “=” sign, just take the first one
     *         as the sign separating key and value, no compliance check goes on!
     */
    private String getEncodedValue(String paramValuePair) throws MalformedSettingsUriException {
        int indexOfFirstEqualsSign = paramValuePair.indexOf('=');
        // An index of 0 rejects "=x", which has no name, and -1 rejects "abc", which has no "=".
        // Splitting at the first "=" lets values contain "=", and "x=" yields an empty value.
        if (indexOfFirstEqualsSign <= 0) {
            throw new MalformedSettingsUriException("Error! Parameter-Value pair '" + paramValuePair
                    + "' is malformed.");
        }
        String encodedValue = paramValuePair.substring(indexOfFirstEqualsSign + 1);

        return encodedValue;
    }

    /**
     * Extracts and returns the parameter name from the parameter value pair.
     * 
     * @param paramValuePair The parameter value pair in the form of parName=parValue
     * @return The parameter name.
     * @throws MalformedSettingsUriException if there is no “=” as delimiter, or no name in front
     *         of the “=”
     */
    private String getParameterName(String paramValuePair) throws MalformedSettingsUriException {
        int indexOfFirstEqualsSign = paramValuePair.indexOf('=');
        if (indexOfFirstEqualsSign <= 0) {
            throw new MalformedSettingsUriException("Error! Parameter-Value pair '" + paramValuePair
                    + "' is malformed.");
        }
        String parameterName = paramValuePair.substring(0, indexOfFirstEqualsSign);
        if (parameterName.isEmpty()) {
            throw new MalformedSettingsUriException("No parameter name found in Parameter-Value pair "
                    + paramValuePair);
        }
        return parameterName;
    }

    /**
     * Returns value of a parameter from the Settings URI.
     * 
     * @param parameter The parameter name: BACKEND_URL, CLIENT_ID, SSO_URL or INFO_PAGE_URL.
     * @return The value of the parameter.
     */
    public String getUrlParameterValue(String parameter) {
        return values.get(parameter);
    }

    /**
     * Decodes a URL encoded value using UTF-8, converting "%xy" sequences, where x and y are
     * hexadecimal digits, and "+" signs into the respective characters.
     * 
     * @param urlPathToDecode The raw URL encoded value.
     * @return The decoded value.
     * @throws UnsupportedEncodingException
     */
    private String decode(String urlPathToDecode) throws UnsupportedEncodingException {
        // URLDecoder also turns "+" into a space, so a literal plus in a value must be sent as
        // "%2B".
        String decodedUrlPath = URLDecoder.decode(urlPathToDecode, UTF_8);
        return decodedUrlPath;
    }

    @Override
    public String toString() {
        return "SettingsImportUtility values: [" + values + "]";
    }

    /**
     * Helper method to find out if a given URL String is “secure”. For this the following has to
     * be the case:
     * <ol>
     * <li>The URL contains a host name and the protocol is https. example: https://www.sap.com/</li>
     * </ol>
     * If the given URL is not secure or null, this method will return false.
     * 
     * @param urlString The URL string (String representation of the URL), e.g. https://203.0.113.5
     * @return true, if this URL is considered secure, otherwise false.
     */
    public static boolean isURLSecure(String urlString) {
        boolean isSecure = false; // Safety first :)

        if ((urlString != null) && (urlString.trim().length() != 0)) {
            try {
                URL url = new URL(urlString);
                String host = url.getHost();
                if ((host != null) && (host.trim().length() != 0)) {
                    isSecure = url.getProtocol().equalsIgnoreCase("https");
                }
            } catch (MalformedURLException e) {
                logger.error("Error! URL String is malformed. URL String was: " + urlString, e);
                return false;
            }
        }
        return isSecure;
    }
}
