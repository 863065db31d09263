package com.sap.mobile.healthcare.model.impl.utils;

import com.sap.mobile.healthcare.foundation.exceptions.MappingException;
import com.sap.mobile.healthcare.model.impl.services.configuration.EMRWebFacetConfig;
import com.sap.mobile.healthcare.model.impl.services.patients.EMRPatient;
import com.sap.mobile.healthcare.model.impl.services.timeintervals.EMRTimeInterval;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Contains functions to help to "explode" URL defined in Web Facet in <code>EMRWebFacetConfig</code>
 * instances.
 */
public class URLExploder {
    private static final SAPLogger logger = SAPLogger.getCategoryLogger(URLExploder.class);

    /**
     * SimpleDateFormat is not thread safe, and this shared instance is used by every resolution
     * without synchronization.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");

    /**
     * Empty text used when an attribute is null, so the placeholder is removed from the URL
     * instead of aborting resolution.
     */
    private static final String NULL = "";

    /**
     * Only a cheap pre-check: true means a resolution attempt may be worthwhile, not that the URL
     * holds a valid token.
     */
    public static boolean mayNeedExploding(final String url) {
        return url == null ? false : url.contains("$EMR");
    }

    /**
     * Resolves an URL defined in a web facet configuration by replacing placeholder entries with actual values from the
     * the provided entities. In case any step of the resolution process fails, the unresolved URL will be provided.
     * 
     * @param config
     *            Web Facet configuration object holding the unresolved placeholder URL.
     * @param patient
     *            Patient entity to take values for resolution from, if needed. May be <code>null</code>, in which case
     *            patient wildcards will NOT be resolved.
     * @param timeInterval
     *            Time Interval entity to take values for resolution from, if needed. May be <code>null</code>, in which
     *            case time interval wildcards will NOT be resolved.
     * @return the resolved URL, or the unresolved URL, if resolution would fail at any step.
     */
    public static String resolveWebFacetConfigUrl(final EMRWebFacetConfig config, final EMRPatient patient,
            final EMRTimeInterval timeInterval) {
        // Get URL to resolve
        String url = config.getUrl();

        // Extract placeholder tokens
        List<String> replacementTokens = tokenizeUrl(url);

        // Tokens resolve in order, and any failure returns the original URL with no tokens
        // replaced.
        if (!replacementTokens.isEmpty()) {
            for (String token : replacementTokens) {
                // Resolve each token
                String resolvedToken = resolveToken(token, patient, timeInterval);

                if (resolvedToken == null) {
                    // Resolution for one token failed completely --> Return unresolved URL
                    logger.error("Error! The resolved token was null. Most likely the URL contains malformed variable placeholders for EMR entities.");
                    logger.error("Not resolving URL.");

                    // url already holds the tokens resolved before this one; the configured URL is
                    // the unresolved one.
                    return config.getUrl();
                }

                // Replaces every occurrence of this placeholder at once, so repeated tokens are
                // each resolved again with the same result.
                url = url.replace("$" + token + "$", resolvedToken);
            }
        }

        return url;
    }

    /**
     * Resolves a single token by a) determining its type and which entity object it refers to and b) actually using the
     * passed EMR entity objects to determine its value.
     * 
     * If the token-entity is null, the token is not resolved & null returned.
     * If the resolved value of the token is null, a null-String is returned.
     * 
     * @param token
     *            Token text to be resolved.
     * @param patient
     *            Patient entity to take values for resolution from, if needed. May be <code>null</code>, in which case
     *            patient wildcards will NOT be resolved.
     * @param timeInterval
     *            Time Interval entity to take values for resolution from, if needed. May be <code>null</code>, in which
     *            case time interval wildcards will NOT be resolved.
     * @return the resolved token text, or <code>null</code> in case the resolution would fail.
     */
    private static String resolveToken(final String token, final EMRPatient patient, final EMRTimeInterval timeInterval) {
        // Stays null on every failure path, which the caller treats as abort; only a successful
        // lookup sets it.
        String resolved = null;

        // Token structure: [EntityType].[EntityAttributeName]
        StringTokenizer tokenizer = new StringTokenizer(token, ".");

        // Exactly one dot is required, e.g. EMRPatient.Id; empty parts are skipped by
        // StringTokenizer, so "EMRPatient..Id" also counts as two.
        if (tokenizer.countTokens() != 2) {
            logger.error("Error! Found malformed token in URL. Most likely a variable placeholder for EMR entities is malformed.");
            logger.error("Resolution of URL aborted.");
        } else {
            String prefix = tokenizer.nextToken();
            String value = tokenizer.nextToken();

            if ("EMRPatient".equals(prefix)) {
                if (patient == null) {
                    logger.warn("Patient is null. Cannot resolve patient wildcard in URL.");
                } else {
                    try {
                        Object o = EMRPatient.MAPPING_STRATEGY.getEntityAttribute(patient, value);

                        if (o == null) {
                            logger.warn("Warning! Attribute value " + value
                                    + " of patient is null. Returning null-String token.");
                            resolved = NULL;
                        } else if (o instanceof Date) {
                            Date d = (Date) o;
                            // Dates render as yyyy/MM/dd, with the time of day dropped.
                            resolved = dateFormat.format(d);
                        } else {
                            resolved = o.toString();
                        }
                    } catch (IllegalArgumentException e) {
                        logger.error(
                                "Error! Exception occured trying to map oData attribute from URL placeholder.", e);
                        logger.error("Resolution of URL aborted.");
                    } catch (MappingException e) {
                        logger.error(
                                "Error! Exception occured trying to map oData attribute from URL placeholder.", e);
                        logger.error("Resolution of URL aborted.");
                    }
                }
            } else if ("EMRTimeInterval".equals(prefix)) {
                if (timeInterval == null) {
                    logger.warn("Time Interval is null. Cannot resolve time interval wildcard in URL.");
                } else {
                    try {
                        Object o = EMRTimeInterval.MAPPING_STRATEGY.getEntityAttribute(timeInterval, value);

                        if (o == null) {
                            logger.warn("Warning! Attribute value " + value
                                    + " of time interval is null. Returning null-String token.");
                            resolved = NULL;
                        } else if (o instanceof Date) {
                            Date d = (Date) o;
                            resolved = dateFormat.format(d);
                        } else {
                            resolved = o.toString();
                        }
                    } catch (IllegalArgumentException e) {
                        logger.error(
                                "Error! Exception occured trying to map oData attribute from URL placeholder.", e);
                        logger.error("Resolution of URL aborted.");
                    } catch (MappingException e) {
                        logger.error(
                                "Error! Exception occured trying to map oData attribute from URL placeholder.", e);
                        logger.error("Resolution of URL aborted.");
                    }
                }
            } else {
                logger.error("Error! Found unsupported placeholder for EMR entity attribute in URL.");
                logger.error("Resolution of URL aborted.");
            }
        }

        return resolved;
    }

    /**
     * Tokenizes the URL by separating out replacement tokens (defined between two $) into an ordered list.
     * 
     * Returns an empty list if no replacement tokens are found, if the URL is null or empty, or if the URL is not
     * properly formed (i.e. only one $ is found for a begin-end tag).
     * 
     * @param url
     *            URL to tokenize.
     * @return List containing the URL replacement token contents, or an empty list in case the URL is empty, malformed,
     *         or contains no tokens.
     */
    private static List<String> tokenizeUrl(final String url) {
        List<String> tokens = new ArrayList<String>();

        if (url == null || url.length() <= 0) {
            logger.error("Error! URL null or empty. Cannot tokenize URL. Returning empty token list.");
        } else {
            int begin = 0;
            int end;

            // Dollar signs pair strictly from left to right, so $A$x$B$ yields A and B and the x
            // between them is skipped.
            while ((begin = url.indexOf('$', begin)) >= 0) {
                end = url.indexOf('$', begin + 1);

                // No closing sign gives end = -1; any unpaired sign discards every token found, so
                // the URL is returned unchanged.
                if (begin >= end) {
                    logger.error("Error! Found no matching end tag ($) for EMR entity attribute placeholder in URL. URL malformed. Returning empty token list.");
                    tokens = new ArrayList<String>();
                    break;
                }

                tokens.add(url.substring(begin + 1, end));
                begin = end + 1;
            }
        }

        return tokens;
    }
}
