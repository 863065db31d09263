/*
 * Serves configuration data from the foundation layer: facet configurations, per-patient web facet
 * configurations and image prefetch settings, application settings keyed by name, and the binary
 * content behind a setting or facet configuration. Each read builds a request with the foundation
 * request builder, either on a named collection or on an association taken from an entity. It
 * sends the request through the inherited foundationLayer and maps the returned entries with the
 * matching mapping strategy. Null response data yields null. Checked foundation exceptions become
 * ServiceExceptionImpl, while argument checks throw IllegalArgumentException.
 */
package com.sap.mobile.healthcare.model.impl.services.configuration;

import com.sap.mobile.healthcare.foundation.Blob;
import com.sap.mobile.healthcare.foundation.DataEntry;
import com.sap.mobile.healthcare.foundation.RequestBuilder;
import com.sap.mobile.healthcare.foundation.Response;
import com.sap.mobile.healthcare.foundation.exceptions.AuthenticationException;
import com.sap.mobile.healthcare.foundation.exceptions.BackendConnectionException;
import com.sap.mobile.healthcare.foundation.exceptions.CompatibilityControlUnsupportedException;
import com.sap.mobile.healthcare.foundation.exceptions.DataFormatException;
import com.sap.mobile.healthcare.foundation.exceptions.MappingException;
import com.sap.mobile.healthcare.foundation.exceptions.RequestBuilderException;
import com.sap.mobile.healthcare.foundation.requests.ReadEntriesRequest;
import com.sap.mobile.healthcare.foundation.requests.ReadRawRequest;
import com.sap.mobile.healthcare.model.base.entities.Binary;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.impl.EMRFoundationBasedService;
import com.sap.mobile.healthcare.model.impl.ServiceExceptionImpl;
import com.sap.mobile.healthcare.model.impl.base.entities.EMRBinary;
import com.sap.mobile.healthcare.model.impl.services.patients.EMRPatient;
import com.sap.mobile.healthcare.model.impl.services.timeintervals.EMRTimeInterval;
import com.sap.mobile.healthcare.model.impl.utils.EntryListMapper;
import com.sap.mobile.healthcare.model.impl.utils.FilterBuilder;
import com.sap.mobile.healthcare.model.impl.utils.URLExploder;
import com.sap.mobile.healthcare.model.services.configuration.ConfigurationService;
import com.sap.mobile.healthcare.model.services.configuration.FacetConfig;
import com.sap.mobile.healthcare.model.services.configuration.ImagePrefetchSetting;
import com.sap.mobile.healthcare.model.services.configuration.Setting;
import com.sap.mobile.healthcare.model.services.configuration.WebFacetConfig;
import com.sap.mobile.healthcare.model.services.patients.Patient;
import com.sap.mobile.healthcare.model.services.timeintervals.TimeInterval;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EMRConfigurationService extends EMRFoundationBasedService implements
		ConfigurationService {

	private static final long serialVersionUID = 1628702165483223483L;

	/**
	 * Property name that applicationSpecificSettingsAvailable checks for on the MOBILE_EMR.Setting
	 * entity type.
	 */
	private final static String K_APPLICATION_ID_PROPERTY = "Application";
	
	/**
	 * Names of top-level collections, read directly rather than through an entity's association.
	 */
	private final static String FACET_CONFIGS_COLLECTION = "FacetCollection";
	private final static String SETTINGS_COLLECTION = "SettingCollection";
	
	/**
	 * Names of associations on a patient entity; the per-patient reads follow them to reach that
	 * patient's configuration entries.
	 */
	private final static String K_WEB_FACETS_ASSOCIATION = "WebFacets";
	private final static String K_IMAGE_PREFETCH_ASSOCIATION = "ImagePrefetches";
	
	@Override
	public List<FacetConfig> getFacetConfigs() throws ServiceException {
		try {
			ReadEntriesRequest request = foundationLayer.getRequestBuilder().readEntries(FACET_CONFIGS_COLLECTION);
			Response<List<DataEntry>> response = foundationLayer.sendRequest(request);
			List<DataEntry> dataEntries = response.getData();
			if (dataEntries == null) {
				return null;
			} else {
				return EntryListMapper.map(dataEntries, EMRFacetConfig.MAPPING_STRATEGY);
			}
		} catch (BackendConnectionException e) {
			throw new ServiceExceptionImpl(e);
		} catch (MappingException e) {
			throw new ServiceExceptionImpl(e);
		} catch (RequestBuilderException e) {
			throw new ServiceExceptionImpl(e);
		} catch (DataFormatException e) {
			throw new ServiceExceptionImpl(e);
		} catch (AuthenticationException e) {
			throw new ServiceExceptionImpl(e);
		}
	}

	@Override
	public List<WebFacetConfig> getWebFacetConfigs(Patient p, TimeInterval ti) throws ServiceException {
		try {
			if (p == null) {
				throw new IllegalArgumentException("Error! Patient must not be null.");
			}
			if (!(p instanceof EMRPatient)) {
				throw new IllegalArgumentException("Error! Unsupported Patient implementation.");
			}
			EMRPatient patient = (EMRPatient) p;
			EMRTimeInterval timeInterval = (EMRTimeInterval) ti;
			DataEntry.Association followedAssociation = patient.getAssociation(K_WEB_FACETS_ASSOCIATION);
			RequestBuilder rb = foundationLayer.getRequestBuilder();
			final ReadEntriesRequest request;
			if (timeInterval == null) {
				request = rb.readEntries(followedAssociation);
			} else {
				String timeIntervalFilter = FilterBuilder.getTimeIntervalFilter(timeInterval);
				request = rb.readEntries(followedAssociation).filter(timeIntervalFilter);
			}
			Response<List<DataEntry>> response = foundationLayer.sendRequest(request);
			List<DataEntry> dataEntries = response.getData();
			if (dataEntries == null) {
				return null;
			} else {
				return EntryListMapper.map(dataEntries, EMRWebFacetConfig.MAPPING_STRATEGY);
			}
		}  catch (BackendConnectionException e) {
			throw new ServiceExceptionImpl(e);
		} catch (RequestBuilderException e) {
			throw new ServiceExceptionImpl(e);
		} catch (MappingException e) {
			throw new ServiceExceptionImpl(e);
		} catch (DataFormatException e) {
			throw new ServiceExceptionImpl(e);
		} catch (AuthenticationException e) {
			throw new ServiceExceptionImpl(e);
		}
	}

	@Override
	public Map<String, Setting> getSettings(String applicationIdentifier) throws ServiceException {
		try {
			RequestBuilder rb = foundationLayer.getRequestBuilder();
			final ReadEntriesRequest request;
			if (applicationIdentifier != null) {
				String applicationFilter = FilterBuilder.getApplicationFilter(applicationIdentifier);
				request = rb.readEntries(SETTINGS_COLLECTION).filter(applicationFilter);
			} else {
				request = rb.readEntries(SETTINGS_COLLECTION);
			}
			Response<List<DataEntry>> response = foundationLayer.sendRequest(request);
			List<DataEntry> dataEntries = response.getData();
			if (dataEntries == null) {
				return null;
			} else {
				List<Setting> settings = EntryListMapper.map(dataEntries, EMRSetting.MAPPING_STRATEGY);
				// Keys come from each setting's getKey. The map is sized from the list, and when
				// two settings share a key the one later in the list replaces the earlier; for
				// example, two entries keyed "A" leave only the second.
				HashMap<String, Setting> settingsMap = new HashMap<String, Setting>(settings.size());
				for (Setting setting : settings) {
					settingsMap.put(setting.getKey(), setting);
				}
				return settingsMap;
			}
		} catch (BackendConnectionException e) {
			throw new ServiceExceptionImpl(e);
		} catch (MappingException e) {
			throw new ServiceExceptionImpl(e);
		} catch (RequestBuilderException e) {
			throw new ServiceExceptionImpl(e);
		} catch (DataFormatException e) {
			throw new ServiceExceptionImpl(e);
		} catch (AuthenticationException e) {
			throw new ServiceExceptionImpl(e);
		}
	}

	@Override
	public Binary getBinaryData(Setting s) throws ServiceException {
		try {
			if (s == null) {
				throw new IllegalArgumentException("Error! Setting must not be null.");
			}
			if (!(s instanceof EMRSetting)) {
				throw new IllegalArgumentException("Error! Unsupported Setting implementation.");
			}
			EMRSetting setting = (EMRSetting) s;
			DataEntry.Association selfAssociation = setting.getAssociation("self");
			RequestBuilder rb = foundationLayer.getRequestBuilder();
			ReadRawRequest request = rb.readBinary(selfAssociation);
			Response<Blob> response = foundationLayer.sendRequest(request);
			Blob blob = response.getData();
			if (blob == null) {
				return null;
			} else {
				EMRBinary binaryData = new EMRBinary();
				binaryData.setData(blob.getBinaryData());
				binaryData.setMimeType(blob.getMimeType());
				return binaryData;
			}
		} catch (BackendConnectionException e) {
			throw new ServiceExceptionImpl(e);
		} catch (RequestBuilderException e) {
			throw new ServiceExceptionImpl(e);
		} catch (DataFormatException e) {
			throw new ServiceExceptionImpl(e);
		} catch (AuthenticationException e) {
			throw new ServiceExceptionImpl(e);
		}
	}

	@Override
	public Binary getBinaryData(FacetConfig c) throws ServiceException {
		try {
			if (c == null) {
				throw new IllegalArgumentException("Error! FacetConfig must not be null.");
			}
			if (!(c instanceof EMRFacetConfig)) {
				throw new IllegalArgumentException("Error! Unsupported FacetConfig implementation.");
			}
			EMRFacetConfig config = (EMRFacetConfig) c;
			DataEntry.Association selfAssociation = config.getAssociation("self");
			RequestBuilder rb = foundationLayer.getRequestBuilder();
			ReadRawRequest request = rb.readBinary(selfAssociation);
			Response<Blob> response = foundationLayer.sendRequest(request);
			Blob blob = response.getData();
			if (blob == null) {
				return null;
			} else {
				EMRBinary binary = new EMRBinary();
				binary.setData(blob.getBinaryData());
				binary.setMimeType(blob.getMimeType());
				return binary;
			}
		} catch (BackendConnectionException e) {
			throw new ServiceExceptionImpl(e);
		} catch (RequestBuilderException e) {
			throw new ServiceExceptionImpl(e);
		} catch (DataFormatException e) {
			throw new ServiceExceptionImpl(e);
		} catch (AuthenticationException e) {
			throw new ServiceExceptionImpl(e);
		}
	}

	@Override
	public List<ImagePrefetchSetting> getImagePrefetchSettings(Patient p, TimeInterval timeInterval) throws ServiceException {
		try {
			if (p == null) {
				throw new IllegalArgumentException("Error! Patient must not be null.");
			}
			if (!(p instanceof EMRPatient)) {
				throw new IllegalArgumentException("Error! Unsupported Patient implementation.");
			}
			EMRPatient patient = (EMRPatient) p;
			DataEntry.Association followedAssociation = patient.getAssociation(K_IMAGE_PREFETCH_ASSOCIATION);
			RequestBuilder rb = foundationLayer.getRequestBuilder();
			final ReadEntriesRequest request;
			if (timeInterval != null) {
				String timeIntervalFilter = FilterBuilder.getTimeIntervalFilter(timeInterval);
				request = rb.readEntries(followedAssociation).filter(timeIntervalFilter);
			} else {
				request = rb.readEntries(followedAssociation);
			}
			Response<List<DataEntry>> response = foundationLayer.sendRequest(request);
			List<DataEntry> dataEntries = response.getData();
			if (dataEntries == null) {
				return null;
			} else {
				return EntryListMapper.map(dataEntries, EMRImagePrefetchSetting.MAPPING_STRATEGY);
			}
		} catch (BackendConnectionException e) {
			throw new ServiceExceptionImpl(e);
		} catch (RequestBuilderException e) {
			throw new ServiceExceptionImpl(e);
		} catch (MappingException e) {
			throw new ServiceExceptionImpl(e);
		} catch (DataFormatException e) {
			throw new ServiceExceptionImpl(e);
		} catch (AuthenticationException e) {
			throw new ServiceExceptionImpl(e);
		}
	}

	@Override
	public List<ImagePrefetchSetting> getImagePrefetchSettings(Patient p) throws ServiceException {
		// A null interval means no filter, so all of the patient's image prefetch settings are
		// returned.
		return getImagePrefetchSettings(p, null);
	}

	@Override
	public boolean applicationSpecificSettingsAvailable() throws ServiceException {
		try {
			return foundationLayer.getCompatibilityControl().isPropertyAvailable("MOBILE_EMR.Setting", K_APPLICATION_ID_PROPERTY);
		} catch (CompatibilityControlUnsupportedException e) {
			throw new ServiceExceptionImpl("Cannot distinguish availability of requested functionality.", e);
		}
	}

	@Override
	public boolean mayNeedURLExpansion(WebFacetConfig config) throws ServiceException {
		return URLExploder.mayNeedExploding(config.getUrl());
	}

	@Override
	public String getExpandedURL(WebFacetConfig config, Patient patient, TimeInterval timeInterval) throws ServiceException {
		if (!(config instanceof EMRWebFacetConfig)) {
			throw new IllegalArgumentException("Error! Unsupported WebFacetConfig implementation.");
		}
		if (!(patient instanceof EMRPatient)) {
			throw new IllegalArgumentException("Error! Unsupported Patient implementation.");
		}
		if (timeInterval != null && !(timeInterval instanceof EMRTimeInterval)) {
			throw new IllegalArgumentException("Error! Unsupported TimeInterval implementation.");
		}
		return URLExploder.resolveWebFacetConfigUrl((EMRWebFacetConfig)config, (EMRPatient)patient, (EMRTimeInterval)timeInterval);
	}

}
