package com.sap.mobile.healthcare.facets.framework;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.sap.mobile.healthcare.commons.preferences.Preferences;
import com.sap.mobile.healthcare.commons.preferences.UserPreferences;
import com.sap.mobile.healthcare.commons.utils.BitmapUtils;
import com.sap.mobile.healthcare.model.base.entities.Binary;
import com.sap.mobile.healthcare.model.base.entities.User;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.services.configuration.ConfigurationService;
import com.sap.mobile.healthcare.model.services.configuration.FacetConfig;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * Facet Configuration Manager. Manages all facet configurations for the facet
 * framework. Exposes operations which allow reading and writing of facet
 * configurations. Facet configurations are a merged view of local and remote
 * facet configurations. Where local facet configurations are those configured in
 * the code base of this app and the remote configurations live in the server.
 * <p>
 * Merge rules:
 * <ul>
 * <li>Every attribute of a remote configuration overrides the local
 * configuration, if it is set.</li>
 * <li>Local configurations which don't have a server configuration appear in
 * the merged result only if they are part of the default facet
 * configurations.</li>
 * <li>Remote configurations which have no local counterpart are added to the
 * merged result.</li>
 * <li>If local facet configuration changes are allowed, the locally stored
 * order is applied; otherwise the remote positions are used.</li>
 * </ul>
 * 
 * The locally stored facet order can be reset.
 */
@SuppressWarnings("javadoc")
class FacetConfigManager implements Serializable {
	
	/**
	 * Returns a fresh copy on every call, so callers may reorder or edit the list without touching
	 * the manager's state. Before a load the result is an empty list, never null.
	 */
	public List<FacetDescriptor> getFacetConfigs() {
		return facetConfigs == null ? new ArrayList<FacetDescriptor>() : new ArrayList<FacetDescriptor>(facetConfigs);
	}

	/**
	 * The list is copied, so later changes to the caller's list do not leak in. This is the list
	 * that storeLocalFacetConfigOrder persists.
	 */
	public void setFacetConfigs(final List<FacetDescriptor> facetConfigs) {
		if (facetConfigs == null) {
			throw new IllegalArgumentException("Error! Facet Configs must not be null.");
		}

		this.facetConfigs = new ArrayList<FacetDescriptor>(facetConfigs);
	}

	/**
	 * Deletes any previously store facet config order for the given user.
	 */
	public void resetLocalFacetConfigOrder() {
		// Passing null makes storeFacetConfigOrder remove the preference key rather than write an
		// empty order.
		storeFacetConfigOrder(this.user, null);
	}

	/**
	 * Serial Version UID
	 */
	private static final long serialVersionUID = 8205772415860288436L;

	/**
	 * Class Logger
	 */
	private static final SAPLogger logger = SAPLogger.getCategoryLogger(FacetConfigManager.class);

	/**
	 * Configuration Service
	 */
	private ConfigurationService configService;

	/**
	 * Android Context
	 */
	private Context androidContext;

	/**
	 * User instance.
	 */
	private User user;

	/**
	 * Preferences
	 */
	private Preferences preferences;

	/**
	 * Default facet configurations.
	 */
	private List<FacetDescriptor> defaultFacetConfigs;

	/**
	 * This is the dictionary representation of the default facet configurations
	 * list.
	 */
	private final Map<String, FacetDescriptor> defaultFacetConfigsMap;

	/**
	 * Current facet configurations.
	 */
	private List<FacetDescriptor> facetConfigs;

	/**
	 * Key for storing the facet configurations order.
	 */
	private static final String PREFERENCES_FACET_CONFIG_ORDER = "preferences_facet_config_order";

	/**
	 * Allow flag which indicates if the app is allowed to persist the facets'
	 * order.
	 */
	private boolean allowLocalFacetConfigChanges;
	


	/**
	 * Facet Configuration Manager constructor.
	 * 
	 * @param user
	 *            currently logged in user. This parameter must not be
	 *            <code>null</code>.
	 * @param configService
	 *            Configuration Service for accessing the server for fetching
	 *            facet configurations. This parameter must not be
	 *            <code>null</code>.
	 * @param androidContext
	 *            Android context. This parameter must not be <code>null</code>.
	 * @param defaultFacetConfigs
	 *            default facet configurations. If this parameter is
	 *            <code>null</code>, an empty list of default configurations
	 *            is used.
	 * @param allowLocalFacetConfigChanges indicates whether the facet order
	 *            may be stored locally or not.
	 * @param preferences
	 *            Preferences. This parameter must not be <code>null</code>.
	 */
	public FacetConfigManager(final User user, final ConfigurationService configService, 
			final Context androidContext, 
			final List<FacetDescriptor> defaultFacetConfigs, 
			final Preferences preferences,
			final boolean allowLocalFacetConfigChanges) {
		if (user == null) {
			throw new IllegalArgumentException("Error! User must not be null.");
		}
		
		if (configService == null) {
			throw new IllegalArgumentException("Error! Configuration Service must not be null.");
		}
		
		if (androidContext == null) {
			throw new IllegalArgumentException("Error! Context must not be null.");
		}
		
		if (preferences == null) {
			throw new IllegalArgumentException("Error! Preferences must not be null.");
		}
		
		this.configService = configService;
		this.androidContext = androidContext;
		this.user = user;
		this.allowLocalFacetConfigChanges = allowLocalFacetConfigChanges;
		// Kept by reference: the default list is later sorted in place, filtered in place and used
		// as the current list, so the caller's list can change.
		this.defaultFacetConfigs = defaultFacetConfigs;
		this.preferences = preferences;
		
		if (this.defaultFacetConfigs == null) {
			this.defaultFacetConfigs = new ArrayList<FacetDescriptor>();
		}
		
		// Built once from the defaults; facets whose case-insensitive id is null are left out of
		// the map, so they never count as defaults during merging.
		this.defaultFacetConfigsMap = this.convertToMap(this.defaultFacetConfigs);

		logger.debug("Facet Config Manager created!");
	}

	/**
	 * Loads the facet configurations from remote server and local
	 * configuration.
	 * 
	 */
	public void loadFacetConfigs() {
		logger.debug("Loading Facet Configs...");

		try {
			// If the load throws, facetConfigs keeps whatever it held before, and the null check
			// below applies only when nothing was ever loaded.
			this.facetConfigs = loadAndMergeFacetConfigs(this.user);
			logger.debug("Facet Configs loaded and merged!");
		} catch (final ServiceException e) {
			/*
			 * Something went wrong when retrieving the facet configs from the server. We have to fall back to the 
			 * default facet configurations here for the application to be able to start.
			 */
			logger.error("Error! Could not retrieve facet configs. Falling back to default facet configurations.", e);			
		} 
		
		// Falls back to the default list itself, not a copy, so getFacetConfigs still copies but
		// later in-place operations here act on the defaults.
		if (this.facetConfigs == null) {
			this.facetConfigs = this.defaultFacetConfigs;
		}
	}

	/**
	 * Loads the remote facet configurations and merges them with the locally
	 * stored facet order and the default facet configurations.
	 * 
	 * @param user user.
	 * @return merged and sorted facet configurations.
	 * @throws ServiceException
	 *             if something goes wrong while reading facet configurations.
	 */
	private List<FacetDescriptor> loadAndMergeFacetConfigs(final User user) throws ServiceException {
		final List<FacetDescriptor> remoteFacetConfigs = loadRemoteFacetConfigs();
		final List<String> storedFacetConfigOrder = loadLocalFacetConfigOrder();
		List<FacetDescriptor> localFacetConfigs = getStoredLocalFacetConfigs(this.defaultFacetConfigs,
				remoteFacetConfigs, storedFacetConfigOrder);
		final List<FacetDescriptor> currentFacetConfigs;

		// Four cases, decided by whether a stored order resolved to any facets and whether the
		// server sent any. A stored order exists only when local changes are allowed.
		if (localFacetConfigs != null && !localFacetConfigs.isEmpty()) {
			if (remoteFacetConfigs != null && !remoteFacetConfigs.isEmpty()) {
				// The first merge folds default attributes into the stored-order facets. Because
				// the first argument is the default list itself, the identity check in the merge
				// picks the default rules and the remote position. The second merge then layers
				// the server's values on top.
				localFacetConfigs = mergeLocalFacetConfigsWithRemoteFacetConfigs(this.defaultFacetConfigs, localFacetConfigs);
				currentFacetConfigs = mergeLocalFacetConfigsWithRemoteFacetConfigs(localFacetConfigs,
						remoteFacetConfigs);
				// Disabled facets are dropped only after the merge, because the disabled flag
				// comes from the remote configuration.
				removeInactiveConfigsFromList(currentFacetConfigs);
				sortFacetListInPlace(currentFacetConfigs);
			} else {
				// Without remote data no facet is pruned for being disabled; every stored facet
				// that is also a default is kept.
				localFacetConfigs = mergeLocalFacetConfigsWithRemoteFacetConfigs(this.defaultFacetConfigs, localFacetConfigs);
				currentFacetConfigs = localFacetConfigs;
				sortFacetListInPlace(currentFacetConfigs);
			}
		} else if (remoteFacetConfigs != null && !remoteFacetConfigs.isEmpty()) {
			currentFacetConfigs = mergeLocalFacetConfigsWithRemoteFacetConfigs(this.defaultFacetConfigs, remoteFacetConfigs);
			removeInactiveConfigsFromList(currentFacetConfigs);
			sortFacetListInPlace(currentFacetConfigs);
		} else {
			/*
			 * Neither a stored order nor remote configurations: use the default configurations.
			 */
			currentFacetConfigs = this.defaultFacetConfigs;
			// This filters and sorts the default list in place, so disabled defaults are removed
			// from defaultFacetConfigs itself and later lookups in it lose them.
			removeInactiveConfigsFromList(currentFacetConfigs);
			sortFacetListInPlace(currentFacetConfigs);
		}

		return currentFacetConfigs;
	}

	/**
	 * Sorts the facet list. Operates in-place.
	 *  
	 * @param facetConfigs facet configurations.
	 */
	private void sortFacetListInPlace(final List<FacetDescriptor> facetConfigs) {
		Collections.sort(facetConfigs, new Comparator<FacetDescriptor>() {
			@Override
			public int compare(final FacetDescriptor lhs, final FacetDescriptor rhs) {
				// Compares ints explicitly rather than subtracting, which avoids overflow. Null
				// positions sort as 0 through getPosition. Collections.sort is stable, so equal
				// positions keep their merge order.
				return lhs.getPosition().intValue() < rhs.getPosition().intValue() ? -1 : lhs.getPosition().intValue() > rhs.getPosition().intValue() ? 1 : 0;
			}
		});
	}
	
	/**
	 * Removes all inactive configurations from the currentFacetConfigs list. Operates in-place.
	 * 
	 * @param currentFacetConfigs the list
	 */
	private void removeInactiveConfigsFromList(final List<FacetDescriptor> currentFacetConfigs) {
		final Iterator<FacetDescriptor> it = currentFacetConfigs.iterator();
		while (it.hasNext()) {
			final FacetDescriptor config = it.next();
			if (config.isFacetDisabled()) {
				it.remove();
			}
		}
	}

	/**
	 * Merges given local facet configurations with given remote facet configurations using defined merge rules.
	 * 
	 * @param localFacetConfigs local facet configurations.
	 * @param remoteFacetConfigs remote facet configurations.
	 * @return merged configurations.
	 */
	private List<FacetDescriptor> mergeLocalFacetConfigsWithRemoteFacetConfigs(
			final List<FacetDescriptor> localFacetConfigs,
			final List<FacetDescriptor> remoteFacetConfigs) {
		// A working map that the loop empties; whatever is left afterwards is a remote-only facet
		// and is appended.
		final Map<String, FacetDescriptor> remoteFacetConfigurations = this
				.convertToMap(remoteFacetConfigs);

		
		final List<FacetDescriptor> mergedFacetConfigs = new ArrayList<FacetDescriptor>();
		
		for (final FacetDescriptor localConfig : localFacetConfigs) {
			final FacetDescriptor matchingRemoteFacetConfig = this
					.findMatchForConfigInMap(localConfig,
							remoteFacetConfigurations);

			if (matchingRemoteFacetConfig == null) {
				/*
				 * HandleLocalFacetConfigWithoutRemoteConfig, which is the case
				 * when we have a facet config which is not on the server, but
				 * is present in the local store. Depending on the case, we have
				 * to either add it or prune it.
				 */
				final FacetDescriptor matchingDefaultConfig = this
						.findMatchForConfigInMap(localConfig,
								this.defaultFacetConfigsMap);

				// A local facet with no server match survives only if it is also a default facet.
				// Stored-only facets that are not defaults are dropped.
				if (matchingDefaultConfig != null) {
					/*
					 * When the facet configuration is also part of the default
					 * facet configurations, then we just add it, no matter if
					 * local facet configuration changes are allowed or not.
					 */
					mergedFacetConfigs.add(localConfig);
				}
			} else {
				/*
				 * Merge and add facet config where there's a facet config on
				 * both sides. Default facet configs always follow the remote
				 * configured order, whereas local facet configs follow the
				 * local configured order.
				 */
				
				final FacetDescriptor mergedConfig;
				// Reference comparison on purpose: only the manager's own default list triggers
				// the default rules, not an equal copy.
				if (localFacetConfigs == this.defaultFacetConfigs) {
					mergedConfig = mergeDefaultFacetConfigWithRemoteFacetConfig(localConfig, matchingRemoteFacetConfig);
				} else {
					mergedConfig = mergeLocalFacetConfigWithRemoteFacetConfig(localConfig, matchingRemoteFacetConfig);
				}
				
				mergedFacetConfigs.add(mergedConfig);

				/*
				 * Removing remote configuration from dictionary.
				 */
				remoteFacetConfigurations.remove(matchingRemoteFacetConfig
						.getCaseInsensitiveId());
			}
		}

		/*
		 * Merge remaining remote configurations.
		 */
		final Iterator<FacetDescriptor> remoteConfigsEnumerator = remoteFacetConfigurations
				.values().iterator();

		while (remoteConfigsEnumerator.hasNext()) {
			final FacetDescriptor remainingRemoteConfig = remoteConfigsEnumerator
					.next();

			// Remote-only facets are added unchanged, in HashMap iteration order, which is
			// unspecified. Their final order comes from the later position sort.
			mergedFacetConfigs.add(remainingRemoteConfig);
		}

		

		return mergedFacetConfigs;
	}

	/**
	 * Merges a local facet configuration with a remote facet configuration. This implements
	 * the merge rules for local facet configurations. 
	 * 
	 * @param localConfig local facet configuration.
	 * @param remoteConfig remote facet configuration.
	 * @return merged facet configuration.
	 */
	private FacetDescriptor mergeLocalFacetConfigWithRemoteFacetConfig(
			final FacetDescriptor localConfig,
			final FacetDescriptor remoteConfig) {
		/*
		 * Merging Local and Remote configuration. We take a copy of the local facet configuration and overwrite 
		 * whatever is set from the server.
		 */
		final FacetDescriptor mergedConfig = new FacetDescriptor(localConfig);

		if (remoteConfig.getId() != null) {
			mergedConfig.setId(remoteConfig.getId());
		}

		if (remoteConfig.getName() != null) {
			mergedConfig.setName(remoteConfig.getName());
		}

		if (remoteConfig.getLabel() != null) {
			mergedConfig.setLabel(remoteConfig.getLabel());
		}

		if (remoteConfig.getIcon() != null) {
			mergedConfig.setIcon(remoteConfig.getIcon());
		}

		if (remoteConfig.getFacetType() != null) {
			mergedConfig.setFacetType(remoteConfig.getFacetType());
		}

		/*
		 * Overwrite local configurations according to the rules
		 */
		if (this.allowLocalFacetConfigChanges) {
			 mergedConfig.setPosition(localConfig.getPosition());
		} else {
			mergedConfig.setPosition(remoteConfig.getPosition());
		}
		
		// Unlike the fields above, these four are always taken from the remote config, even when
		// null, so a null remote flag replaces the local one.
		mergedConfig.setPreviewPosition(remoteConfig.getPreviewPosition());
		mergedConfig.setHasIcon(remoteConfig.hasIcon());
		mergedConfig.setFacetDisabled(remoteConfig.isFacetDisabled());
		mergedConfig.setPreviewDisabled(remoteConfig.isPreviewDisabled());

		return mergedConfig;
	}
	
	/**
	 * Merges a default facet configuration with a remote facet configuration. This implements
	 * the merge rules for default facet configurations.
	 * 
	 * @param defaultConfig the default facet configuration. 
	 * @param remoteConfig the remote facet configuration.
	 * @return merged facet configuration.
	 */
	private FacetDescriptor mergeDefaultFacetConfigWithRemoteFacetConfig(
			final FacetDescriptor defaultConfig,
			final FacetDescriptor remoteConfig) {
		/*
		 * Merge as if it was a local configuration
		 */
		final FacetDescriptor mergedConfig = mergeLocalFacetConfigWithRemoteFacetConfig(defaultConfig, remoteConfig);
		
		/*
		 * Always use the remote position for default configurations.
		 */
		mergedConfig.setPosition(remoteConfig.getPosition());
		return mergedConfig;
	}

	/**
	 * Converts facet config list to dictionary representation with Key =
	 * case insensitive facet id and value = facet configuration.
	 * 
	 * @param facetConfigList
	 *            List which will be converted
	 * @return Facet Configuration List in dictionary form
	 */
	private Map<String, FacetDescriptor> convertToMap(
			final List<FacetDescriptor> facetConfigList) {
		// Later entries replace earlier ones whose ids differ only in case or surrounding
		// whitespace. A descriptor with a null id throws in getCaseInsensitiveId before the null
		// check is reached.
		final Map<String, FacetDescriptor> dictionary = new HashMap<String, FacetDescriptor>(
				facetConfigList.size());

		for (final FacetDescriptor config : facetConfigList) {
			final String configId = config.getCaseInsensitiveId();

			if (configId != null) {
				dictionary.put(configId, config);
			} else {
				logger.warn("Warning! Config Id is null. Not adding to dictionary. Consider resetting user preferences."); //$NON-NLS-1$
			}
		}

		return dictionary;
	}

	/**
	 * Finds a facet configuration match for given plain list configuraton in
	 * given facet configuration map.
	 * 
	 * @param config
	 *            configuration to find match for.
	 * @param configMap
	 *            map to search for match.
	 * @return <code>null</code> if no match is found. Else an instance of a
	 *         facet configuration object.
	 */
	private FacetDescriptor findMatchForConfigInMap(
			final FacetDescriptor config,
			final Map<String, FacetDescriptor> configMap) {
		// Matching is by the trimmed, lowercased id, so "Labs " and "labs" count as the same
		// facet.
		final FacetDescriptor matchingConfig = configMap.get(config
				.getCaseInsensitiveId());

		return matchingConfig;
	}

	/**
	 * Loads all configurations from the server and converts them into facet descriptors.
	 * 
	 * @return list with loaded facet configurations, or <code>null</code> if the server provides none.
	 * @throws ServiceException
	 *             if something goes wrong while reading facet configurations.
	 */
	private List<FacetDescriptor> loadRemoteFacetConfigs()
			throws ServiceException {
		final List<FacetConfig> facetConfigs = this.configService
				.getFacetConfigs();

		final List<FacetDescriptor> clientFacetConfigs;

		// An empty server list is reported as null, so callers handle "none" in one way.
		if (facetConfigs != null && !facetConfigs.isEmpty()) {
			clientFacetConfigs = new ArrayList<FacetDescriptor>();
		} else {
			clientFacetConfigs = null;
		}

		if (clientFacetConfigs != null) {
			for (final FacetConfig facetConfig : facetConfigs) {
				/*
				 * Populate Client Facet Config with parsed configuration
				 * information.
				 */
				final FacetDescriptor clientFacetConfig = new FacetDescriptor(
						facetConfig);

				/*
				 * Icons are only loaded for enabled facets.
				 */
				if (!facetConfig.isFacetDisabled()) {
					if (facetConfig.hasIcon()) {

						try {
							final Binary iconData = this.configService
									.getBinaryData(facetConfig);

							if (iconData != null) {
								final Bitmap icon = BitmapUtils
										.binaryToBitmap(iconData);

								if (icon != null) {
									clientFacetConfig.setIcon(icon);
								} else {
									logger.warn("Facet Icon Data Conversion unsuccessful! Icon is null. Falling back to default icon for native facets."); //$NON-NLS-1$
									assignDefaultIcon(clientFacetConfig);
								}
							} else {
								logger.warn("Facet Icon data could not be retrieved! Icon Data is null. Falling back to default icon for native facets."); //$NON-NLS-1$
								assignDefaultIcon(clientFacetConfig);
							}
						} catch (final ServiceException e) {
							logger.warn("Error! No icon could be loaded for facet from server."); //$NON-NLS-1$
						}
					} else {
						assignDefaultIcon(clientFacetConfig);
					}
				}

				clientFacetConfigs.add(clientFacetConfig);
			}
		}

		return clientFacetConfigs;
	}

	/**
	 * Assigns the default icon from the local list. This method does not
	 * perform any checks, it assumes that if the icon was not assigned, we
	 * should check the list and assign the icon directly from it.
	 * <p>
	 * This method assumes that there has been no remote icon set previously.
	 * 
	 * @param clientFacetConfig
	 *            client facet configuration.
	 */
	private void assignDefaultIcon(final FacetDescriptor clientFacetConfig) {
		// Facets of type UNKNOWN are handled like native ones. The id lookup uses exact equals,
		// not the case-insensitive id, so a native facet whose id differs only in case gets no
		// default icon.
		if (clientFacetConfig.getFacetTypeQualified() != FacetDescriptor.FacetType.WEB) {
			/*
			 * When configuration has no icon and we have a native facet, we must assign it the 
			 * default icon as defined in the default local facet configuration list
			 */
			for (final FacetDescriptor defaultConfig : this.defaultFacetConfigs) {
				/*
				 * In order to determine if it is the same facet, we only
				 * compare the facet ids.
				 */
				if (clientFacetConfig.getId().equals(defaultConfig.getId())) {
					clientFacetConfig.setIcon(defaultConfig.getIcon());
					break;
				}
			}
		} else {
			logger.warn("Warning! Found configured web facet without image. Assigning default web facet icon.");
			/*
			 * When configuration has no icon and we have a web facet, we assign
			 * a generic web facet image.
			 */
			clientFacetConfig.setIcon(BitmapFactory.decodeResource(
					this.androidContext.getResources(),
					R.drawable.tabbar_web));
		}
	}

	public void storeLocalFacetConfigOrder() {
		logger.debug("Storing facet config order.");

		// Saves the current list as it is, including any caller edits made through
		// setFacetConfigs.
		if (this.allowLocalFacetConfigChanges) {
			this.storeFacetConfigOrder(this.user, this.facetConfigs);
		} else {
			logger.warn("Warning! Ignoring call to store local facet configuration orders, since the middleware does not allow it.");
		}
	}

	/**
	 * Loads local facet configuration orders for the given user.
	 * 
	 * @return ordered list with identifiers identifying facets's positions.
	 */
	private List<String> loadLocalFacetConfigOrder() {
		if (logger.isLoggable(Level.FINE)) {
			logger.debug("Loading local facet configuration orders. AllowLocalFacetConfigChanges is: " + this.allowLocalFacetConfigChanges); //$NON-NLS-1$	
		}

		// When local changes are not allowed, any stored order is ignored, so the merge falls back
		// to remote and default data.
		return this.allowLocalFacetConfigChanges ? loadFacetConfigOrder(this.user) : null;
	}

	/**
	 * Gets local facet configurations for the stored facet order, looked up in the
	 * default and remote facet configurations.
	 * 
	 * @param defaultFacetConfigs default facet configurations. May be <code>null</code> in which case no default facet configs are considered.
	 * 
	 * @param currentFacetConfigs remote facet configurations.
	 * 
	 * @param storedFacetConfigOrder order of the facet configurations.
	 * 
	 * @return local facet configurations.
	 */
	private List<FacetDescriptor> getStoredLocalFacetConfigs(final List<FacetDescriptor> defaultFacetConfigs, final List<FacetDescriptor> currentFacetConfigs, final List<String> storedFacetConfigOrder) {
		final List<FacetDescriptor> storedFacetConfigs;

		/*
		 * We only do this when there's already a set of local facet
		 * configurations
		 */
		if (storedFacetConfigOrder != null && !storedFacetConfigOrder.isEmpty()) {
			final Map<String, FacetDescriptor> defaultConfigs;
			
			if (defaultFacetConfigs != null) {
				defaultConfigs = this.convertToMap(defaultFacetConfigs);
			} else {
				defaultConfigs = new HashMap<String, FacetDescriptor>();
			}
			
			final Map<String, FacetDescriptor> remoteConfigs;
			
			if (currentFacetConfigs != null) {
				remoteConfigs = this.convertToMap(currentFacetConfigs);
			} else {
				remoteConfigs = new HashMap<String, FacetDescriptor>();
			}
			
			storedFacetConfigs = new ArrayList<FacetDescriptor>();
			Integer position = 0;

			// Positions are renumbered 0, 1, 2, … in stored order, skipping ids that are no longer
			// known. For example, a stored order "a,x,b" with x unknown gives a=0 and b=1.
			// Defaults are checked before remote configs.
			for (final String facetId : storedFacetConfigOrder) {
				/*
				 * Try to find facet either in the default facet configurations or in the remote configurations.
				 * If not found in either of them, this means that the facet is not relevant anymore and has to be discarded.
				 */
				final FacetDescriptor matchingDefaultFacet = defaultConfigs.get(facetId);
				final FacetDescriptor matchingRemoteFacet = remoteConfigs.get(facetId);

				if (matchingDefaultFacet != null) {
					
					// This mutates the shared default (or remote) descriptor instead of a copy, so
					// its position changes in the default list too.
					matchingDefaultFacet.setPosition(position);
					storedFacetConfigs.add(matchingDefaultFacet);
					position++;
					
				} else if (matchingRemoteFacet != null) {
					
					matchingRemoteFacet.setPosition(position);
					storedFacetConfigs.add(matchingRemoteFacet);
					position++;
				}

			}
		} else {
			logger.debug("Stored Facet Config Order List is null. This may mean that none were set or reading them is not allowed by the middleware."); //$NON-NLS-1$

			storedFacetConfigs = null;
		}

		return storedFacetConfigs;
	}
	
	/**
	 * Stores given ordered list of facet configurations which identifies each
	 * facet configuration's position.
	 * 
	 * @param user
	 *            user.
	 * @param facetConfigs
	 *            facet configurations. If this object is <code>null</code> the
	 *            facet order for the given user will be reset.
	 */
	private void storeFacetConfigOrder(
			final User user,
			final List<FacetDescriptor> facetConfigs) {
		final UserPreferences userPreferences = this.preferences.getUserPreferences(user);

		if (facetConfigs != null) {
			final List<String> facetIDs = new ArrayList<String>(
					facetConfigs.size());

			for (final FacetDescriptor facetConfig : facetConfigs) {
				// Stores normalized ids, which match the lowercased map keys used when loading.
				facetIDs.add(facetConfig.getCaseInsensitiveId());
			}

			final String facetOrderString = this.convertToString(facetIDs);
			userPreferences.putString(PREFERENCES_FACET_CONFIG_ORDER,
					facetOrderString);
		} else {
			logger.info("Resetting Facet Order User Preferences."); //$NON-NLS-1$

			userPreferences.remove(PREFERENCES_FACET_CONFIG_ORDER);
		}
	}

	/**
	 * Gets saved facet ordering for <code>user</code> as <code>String</code>
	 * list.
	 * 
	 * @param user
	 *            user
	 * @return ordered list with identifiers identifying facets's positions.
	 */
	private List<String> loadFacetConfigOrder(final User user) {
		final UserPreferences userPreferences = this.preferences.getUserPreferences(user);
		// Returns null when no order was stored, which tells the caller that no stored order
		// exists.
		final String facetOrderString = userPreferences.getString(PREFERENCES_FACET_CONFIG_ORDER, null);
		final List<String> facetIDs;

		if (facetOrderString != null) {
			facetIDs = this.convertToList(facetOrderString);
		} else {
			facetIDs = null;
		}

		return facetIDs;
	}

	/**
	 * Converts a {@link List} of {@link String}s into a string which aggregates
	 * all strings in the given list portioned by commas ","
	 * 
	 * @param facetIDs
	 *            facet IDs.
	 * @return string representing the given facet IDs list.
	 */
	private String convertToString(final List<String> facetIDs) {
		final Iterator<String> it = facetIDs.iterator();
		final StringBuilder builder = new StringBuilder();
		// Ids that contain a comma would split wrongly when read back.
		final String comma = ","; //$NON-NLS-1$

		while (it.hasNext()) {
			final String facetId = it.next();

			builder.append(facetId);

			if (it.hasNext()) {
				builder.append(comma);
			}
		}

		return builder.toString();
	}

	/**
	 * Converts a {@link String} containing facet IDs separated by commas into
	 * list representation.
	 * 
	 * @param facetOrderString
	 *            facet ordering string as used in
	 *            {@link #loadFacetConfigOrder(User)}
	 * @return list
	 */
	private List<String> convertToList(final String facetOrderString) {
		// An empty stored string gives one empty token, which matches no facet and is skipped.
		final String[] tokens = facetOrderString.split(","); //$NON-NLS-1$
		final List<String> values = new ArrayList<String>(tokens.length);

		for (final String token : tokens) {
			values.add(token);
		}

		return values;
	}

}
