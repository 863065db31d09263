/*
 * Service contract for app configuration: per-application key/value settings, facet layout
 * configs, patient-specific web facets and image prefetch rules. Binary payloads for settings and
 * facets are fetched by separate getBinaryData calls, apart from their metadata entities.
 */
package com.sap.mobile.healthcare.model.services.configuration;

import com.sap.mobile.healthcare.model.Service;
import com.sap.mobile.healthcare.model.base.entities.Binary;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.services.patients.Patient;
import com.sap.mobile.healthcare.model.services.timeintervals.TimeInterval;

import java.util.List;
import java.util.Map;

public interface ConfigurationService extends Service
{


    /**
     * Availability check that callers can make before asking getSettings for the settings of one
     * application id, returned as a map keyed by string.
     */
    public boolean applicationSpecificSettingsAvailable() throws ServiceException;
    public Map<String, Setting> getSettings(final String applicationId) throws ServiceException;
    public Binary getBinaryData(final Setting setting) throws ServiceException;

    public List<FacetConfig> getFacetConfigs() throws ServiceException;
    public Binary getBinaryData(final FacetConfig facetConfig) throws ServiceException;

    /**
     * Web facets depend on patient and interval; mayNeedURLExpansion reports whether
     * getExpandedURL should be called with that same patient and interval to build the final URL.
     */
    public List<WebFacetConfig> getWebFacetConfigs(final Patient patient, final TimeInterval timeInterval) throws ServiceException;
    public boolean mayNeedURLExpansion(final WebFacetConfig webFacetConfig) throws ServiceException;
    public String getExpandedURL(final WebFacetConfig webFacetConfig,
                                 final Patient patient,
                                 final TimeInterval timeInterval) throws ServiceException;

    /**
     * Prefetch rules per patient, with an overload that also takes a TimeInterval.
     */
    public List<ImagePrefetchSetting> getImagePrefetchSettings(final Patient patient) throws ServiceException;

    public List<ImagePrefetchSetting> getImagePrefetchSettings(final Patient patient,
                                                               final TimeInterval timeInterval) throws ServiceException;


}
