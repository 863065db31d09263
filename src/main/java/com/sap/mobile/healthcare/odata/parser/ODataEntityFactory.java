package com.sap.mobile.healthcare.odata.parser;

import com.sap.mobile.healthcare.odata.ODataCollection;
import com.sap.mobile.healthcare.odata.ODataEntry;
import com.sap.mobile.healthcare.odata.ODataEntryLink;
import com.sap.mobile.healthcare.odata.impl.ODataCollectionImpl;
import com.sap.mobile.healthcare.odata.impl.ODataEntryImpl;
import com.sap.mobile.healthcare.odata.impl.ODataLinkImpl;
import com.sap.mobile.healthcare.odata.metadata.Cardinality;
import com.sap.mobile.healthcare.odata.metadata.EdmType;
import com.sap.mobile.healthcare.odata.metadata.EntityContainer;
import com.sap.mobile.healthcare.odata.metadata.EntitySet;
import com.sap.mobile.healthcare.odata.metadata.EntityType;
import com.sap.mobile.healthcare.odata.metadata.EntityTypeProperty;
import com.sap.mobile.healthcare.odata.metadata.NavigationProperty;
import com.sap.mobile.healthcare.odata.metadata.Schema;
import com.sap.mobile.healthcare.odata.metadata.ServiceDocument;
import com.sap.mobile.healthcare.odata.parser.utils.ODataKeyPredicateFactory;
import com.sap.mobile.healthcare.odata.properties.ODataProperty;
import com.sap.mobile.healthcare.odata.properties.impl.AbstractODataPropertyImpl;
import com.sap.mobile.healthcare.odata.properties.impl.ODataBinaryPropertyImpl;
import com.sap.mobile.healthcare.odata.properties.impl.ODataBooleanPropertyImpl;
import com.sap.mobile.healthcare.odata.properties.impl.ODataBytePropertyImpl;
import com.sap.mobile.healthcare.odata.properties.impl.ODataDateTimeOffsetPropertyImpl;
import com.sap.mobile.healthcare.odata.properties.impl.ODataDateTimePropertyImpl;
import com.sap.mobile.healthcare.odata.properties.impl.ODataDecimalPropertyImpl;
import com.sap.mobile.healthcare.odata.properties.impl.ODataDoublePropertyImpl;
import com.sap.mobile.healthcare.odata.properties.impl.ODataGUIDPropertyImpl;
import com.sap.mobile.healthcare.odata.properties.impl.ODataInt16PropertyImpl;
import com.sap.mobile.healthcare.odata.properties.impl.ODataInt32PropertyImpl;
import com.sap.mobile.healthcare.odata.properties.impl.ODataInt64PropertyImpl;
import com.sap.mobile.healthcare.odata.properties.impl.ODataSBytePropertyImpl;
import com.sap.mobile.healthcare.odata.properties.impl.ODataSinglePropertyImpl;
import com.sap.mobile.healthcare.odata.properties.impl.ODataStringPropertyImpl;
import com.sap.mobile.healthcare.odata.properties.impl.ODataTimePropertyImpl;

import java.util.Collection;

public class ODataEntityFactory {

	// ///////////////////////////////////////////////////////////////////////////////////////////////
	// Constants.
	// ///////////////////////////////////////////////////////////////////////////////////////////////

	private static final String REL_PREFIX = "http://schemas.microsoft.com/ado/2007/08/dataservices/related/";
	/**
	 * Chosen per target cardinality: feed for to-many roles, entry otherwise.
	 */
	private static final String CONTENT_TYPE_FEED = "application/atom+xml;type=feed";
	private static final String CONTENT_TYPE_ENTRY = "application/atom+xml;type=entry";
	private static final String COMMA = ", ";
	private static final String EQUALS = "=";
	private static final String SLASH = "/";
	private static final String BRACKET_OPEN = "(";
	private static final String BRACKET_CLOSE = ")";

	// ///////////////////////////////////////////////////////////////////////////////////////////////
	// Variables.
	// ///////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * The {@link Schema} instance for the parser to utilize.
	 */
	private Schema schema;

	/**
	 * The {@link ServiceDocument} instance for the parser to utilize.
	 */
	private ServiceDocument serviceDocument;

	// ///////////////////////////////////////////////////////////////////////////////////////////////
	// Constructors.
	// ///////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Creates a new {@link ODataEntityFactory} instance.
	 * 
	 * 
	 * @param schema
	 *            The {@link Schema} instance to utilize.
	 * @param serviceDocument
	 *            The {@link ServiceDocument} instance to utilize.
	 * 
	 * @throws IllegalArgumentException
	 *             One of the arguments is <code>NULL</code>.
	 */
	public ODataEntityFactory(Schema schema, ServiceDocument serviceDocument) {
		// Both references are required up front because every factory method later dereferences
		// them without further checks.
		if (schema == null)
			throw new IllegalArgumentException("Schema must not be null.");
		if (serviceDocument == null)
			throw new IllegalArgumentException(
					"Service document must not be null.");

		this.schema = schema;
		this.serviceDocument = serviceDocument;
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////
	// Public Interface.
	// ///////////////////////////////////////////////////////////////////////////////////////////////

	// ///////////////////////////////////////////////////////////////////////////////////////////////
	// OData Collection.
	// ///////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Creates a new {@link ODataCollection} instance based on the passed in
	 * information.<br>
	 * Looks up the collection's default entity container automatically, aka the
	 * entity container with the <em>isDefaultEntityContainer</em> flag set to
	 * "true".<br>
	 * Metadata information is utilized to derive information concerning the
	 * passed in OData collection name.
	 * 
	 * 
	 * @param collectionName
	 *            The OData collection's name in the entity container.
	 * 
	 * @return A new {@link ODataCollection} instance based on the passed in
	 *         information (never return <code>NULL</code>).
	 * 
	 * @throws IllegalArgumentException
	 *             {@link #createODataCollection(String, String)}
	 */
	public ODataCollection newODataCollection(String collectionName) {
		return createODataCollection(null, collectionName);
	}

	/**
	 * Creates a new {@link ODataCollection} instance based on the passed in
	 * information.<br>
	 * Leverages the passed in entity container name for locating the collection
	 * information in the parser's schema instance.<br>
	 * Utilizes information from the parser's {@link ServiceDocument} instance (
	 * {@link ServiceDocument#getXmlBase()}).
	 * 
	 * 
	 * @param entityContainerName
	 *            The name of the entity container in which to find the
	 *            collection metadata information (must not be
	 *            <code>NULL</code>).
	 * @param collectionName
	 *            The OData collection's name in the entity container.
	 * 
	 * @return A new {@link ODataCollection} instance based on the passed in
	 *         information (never return <code>NULL</code>).
	 * 
	 * @throws IllegalArgumentException
	 *             {@link #createODataCollection(String, String)}
	 */
	public ODataCollection newODataCollection(String entityContainerName,
			String collectionName) {
		if (entityContainerName == null)
			throw new IllegalArgumentException(
					"Entity container name must not be null.");

		return createODataCollection(entityContainerName, collectionName);
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////
	// Generic OData objects.
	// ///////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Creates a new {@link ODataEntry} instance based on the passed in
	 * information, using the parser's schema instance to locate entity type
	 * information.<br>
	 * Automatically initializes the entry's entity type as well as the entry's
	 * title.<br>
	 * You are encouraged to configure additional properties (such as the
	 * entry's ID) for the returned entry instance.
	 * 
	 * 
	 * @param fullyQualifiedEntityTypeName
	 *            The fully qualified name of the entity type (must not be
	 *            <code>NULL</code> and point to a valid entity type in the
	 *            schema metadata).
	 * 
	 * @return The newly created {@link ODataEntry} instance base on the passed
	 *         in information (never returns <code>NULL</code>).
	 * 
	 * @throws IllegalArgumentException
	 *             The entity type name is <code>NULL</code> or no metadata
	 *             was found for it.
	 */
	public ODataEntry newODataEntry(String fullyQualifiedEntityTypeName) {
		if (fullyQualifiedEntityTypeName == null)
			throw new IllegalArgumentException(
					"Entity type must not be null.");

		EntityType entityType = schema
				.getEntityType(fullyQualifiedEntityTypeName);

		if (entityType == null) {
			throw new IllegalArgumentException("No metadata found for given "
					+ "entity type '" + fullyQualifiedEntityTypeName + "'. "
					+ "Make sure the type exists and is fully qualified.");
		}

		ODataEntryImpl entry = new ODataEntryImpl();
		entry.setEntityType(entityType);
		entry.setTitle(entityType.getFullyQualifiedName());

		return entry;
	}

	/**
	 * Creates a new {@link ODataEntry} instance based on the passed in
	 * information, using the parser's schema instance to locate entity type
	 * information.<br>
	 * Automatically initializes the entry's entity type as well as the entry's
	 * title.<br>
	 * You are encouraged to configure additional properties (such as the
	 * entry's ID) for the returned entry instance.<br>
	 * Will also automatically add link objects for all existing entity type
	 * navigation properties if <em>autoCreateLinks</em> is set to
	 * <code>TRUE</code>.
	 * 
	 * 
	 * @param fullyQualifiedEntityTypeName
	 *            The fully qualified name of the entity type (must not be
	 *            <code>NULL</code> and point to a valid entity type in the
	 *            schema metadata).
	 * @param autoCreateLinks
	 *            Whether or not to automatically create links for all existing
	 *            navigation properties.
	 * 
	 * @return The newly created {@link ODataEntry} instance base on the passed
	 *         in information (never returns <code>NULL</code>).
	 * 
	 * @throws IllegalArgumentException
	 *             {@link #newODataEntry(String)}
	 */
	public ODataEntry newODataEntry(String fullyQualifiedEntityTypeName,
			boolean autoCreateLinks) {
		// The cast relies on the single-argument overload always returning an ODataEntryImpl,
		// which it does because it builds one directly.
		ODataEntryImpl entryImpl = (ODataEntryImpl) newODataEntry(fullyQualifiedEntityTypeName);

		if (autoCreateLinks) {
			EntityType entityType = entryImpl.getEntityType();
			Collection<NavigationProperty> navigationProperties = entityType
					.getNavigationProperties();

			// An entity type without navigation properties, whether null or empty, simply gets no
			// links and is not an error.
			if (navigationProperties != null && !navigationProperties.isEmpty()) {
				for (NavigationProperty navigationProperty : navigationProperties) {
					newODataEntryLink(navigationProperty, entryImpl);
				}
			}
		}

		return entryImpl;
	}

	/**
	 * Creates a new {@link ODataEntry} instance based on the passed in
	 * information, using the parser's schema instance to locate entity type
	 * information.<br>
	 * Automatically initializes the entry's entity type as well as the entry's
	 * title.<br>
	 * You are encouraged to configure additional properties (such as the
	 * entry's ID) for the returned entry instance.<br>
	 * Will also automatically add link objects for all existing entity type
	 * navigation properties if <em>autoCreateLinks</em> is set to
	 * <code>TRUE</code>.<br>
	 * Will also automatically add property objects for all entity type
	 * properties if <em>autoCreateProperties</em> is set to <code>TRUE</code>.
	 * 
	 * 
	 * @param fullyQualifiedEntityTypeName
	 *            The fully qualified name of the entity type (must not be
	 *            <code>NULL</code> and point to a valid entity type in the
	 *            schema metadata).
	 * @param autoCreateLinks
	 *            Whether or not to automatically create links for all existing
	 *            navigation properties.
	 * @param autoCreateProperties
	 *            Whether or not to automatically create bindings for all
	 *            existing properties.
	 * 
	 * @return The newly created {@link ODataEntry} instance base on the passed
	 *         in information (never returns <code>NULL</code>).
	 * 
	 * @throws IllegalArgumentException
	 *             {@link #newODataEntry(String)}
	 */
	public ODataEntry newODataEntry(String fullyQualifiedEntityTypeName,
			boolean autoCreateLinks, boolean autoCreateProperties) {
		ODataEntryImpl entryImpl = (ODataEntryImpl) newODataEntry(fullyQualifiedEntityTypeName,
				autoCreateLinks);

		// The properties are read before the flag is checked, so a null property collection only
		// fails when autoCreateProperties is true.
		EntityType entityType = entryImpl.getEntityType();
		Collection<EntityTypeProperty> propertiesMetadata = entityType
				.getProperties();
		if (autoCreateProperties) {
			for (EntityTypeProperty propertyMetadata : propertiesMetadata) {
				// createProperty returns null for data types outside its switch, and that null is
				// passed to addProperty unchanged.
				ODataProperty prop = createProperty(propertyMetadata);
				entryImpl.addProperty(prop);
			}
		}

		return entryImpl;
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////
	// Generic OData properties.
	// ///////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Creates a new {@link ODataProperty} instance based on the passed in
	 * information, using the parser's schema instance to locate property
	 * information.<br>
	 * All values are set to <code>NULL</code>, you will have to set the
	 * property value by yourself after creating the instance.<br>
	 * 
	 * 
	 * @param propertyName
	 *            The name of the property (must not be <code>NULL</code> and
	 *            point to a valid property in the schema metadata).
	 * @param parentEntry
	 *            The parent entry to which this property is to be added (must
	 *            not be <code>NULL</code>; its entity type is used to look up
	 *            the property metadata).
	 * 
	 * @return The newly created {@link ODataProperty} instance base on the
	 *         passed in information.
	 * 
	 * @throws IllegalArgumentException
	 *             One or more arguments are <code>NULL</code>, or no property
	 *             metadata was found.
	 */
	public ODataProperty newProperty(String propertyName, ODataEntry parentEntry) {
		if (parentEntry == null)
			throw new IllegalArgumentException(
					"ODataEntry instance must not be null.");
		// Only ODataEntryImpl exposes addProperty, so other ODataEntry implementations are
		// rejected before any metadata lookup.
		if (!(parentEntry instanceof ODataEntryImpl))
			throw new IllegalArgumentException(
					"Unsupported ODataEntry implementation.");

		if (propertyName == null)
			throw new IllegalArgumentException("Property name must not be null.");

		EntityType entityType = parentEntry.getEntityType();
		EntityTypeProperty propertyMetadata = entityType
				.getProperty(propertyName);
		if (propertyMetadata == null) {
			throw new IllegalArgumentException("No property metadata found "
					+ "for given property name. Make sure property name is "
					+ "correct and property exists for given entry type.");
		}

		// This may be null for an unsupported data type; it is still added to the parent and
		// returned.
		ODataProperty createdProperty = createProperty(propertyMetadata);

		ODataEntryImpl parentEntryImpl = (ODataEntryImpl) parentEntry;
		parentEntryImpl.addProperty(createdProperty);

		return createdProperty;
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////
	// OData Links.
	// ///////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Creates a new {@link ODataEntryLink} instance for the parent entry based
	 * on the passed in information.<br>
	 * Will lookup the correct <em>href</em> property based on the passed in
	 * navigation property and parent entry.
	 * 
	 * 
	 * @param navigationPropertyName
	 *            The name of the navigation property for which to create the
	 *            link metadata (must not be <code>NULL</code> and point to a
	 *            valid navigation property in the schema metadata).
	 * @param parentEntry
	 *            The entry this link is inherent to (must not be
	 *            <code>NULL</code> and support navigation property with given
	 *            name; used to lookup "href" value).
	 * 
	 * @return The newly created {@link ODataEntryLink} instance base on the
	 *         passed in information (never returns <code>NULL</code>).
	 * 
	 * @throws IllegalArgumentException
	 *             One or more arguments are <code>NULL</code>.
	 */
	public ODataEntryLink newODataEntryLink(
			String navigationPropertyName, ODataEntry parentEntry) {

		if (navigationPropertyName == null)
			throw new IllegalArgumentException("Navigation property name "
					+ "must not be null.");
		if (parentEntry == null)
			throw new IllegalArgumentException("OData entry instance "
					+ "must not be null.");
		if (!(parentEntry instanceof ODataEntryImpl))
			throw new IllegalArgumentException(
					"Unsupported ODataEntry implementation.");

		EntityType parentEntityType = parentEntry.getEntityType();
		// Checked here because the navigation property lookup below would otherwise fail with a
		// NullPointerException rather than a clear message.
		if (parentEntityType == null) {
			throw new IllegalArgumentException("Entry instance's "
					+ "entity type must not be null.");
		}

		NavigationProperty navProp = parentEntityType
				.getNavigationProperty(navigationPropertyName);
		if (navProp == null) {
			throw new IllegalArgumentException("No navigation property "
					+ "(metadata) found for given entry type and "
					+ "navigation property name.");
		}

		ODataEntryImpl parentEntryImpl = (ODataEntryImpl) parentEntry;
		// The private overload also adds the link to the parent entry, so this public method both
		// creates and attaches the link.
		ODataLinkImpl entryLink = (ODataLinkImpl) newODataEntryLink(
				navProp, parentEntryImpl);

		return entryLink;
	}

	/**
	 * Creates a new {@link ODataEntryLink} instance for the parent entry based
	 * on the passed in information.<br>
	 * Will lookup the correct <em>href</em> property based on the passed in
	 * navigation property and parent entry.<br>
	 * Automatically appends the new object to the parent entry's links object.
	 * 
	 * 
	 * @param navigationProperty
	 *            The navigation property for which to create a new link (must
	 *            not be <code>NULL</code>).
	 * @param parentEntry
	 *            The parent entry for which to create a new link (must not be
	 *            <code>NULL</code>).
	 * 
	 * @return A new {@link ODataEntryLink} object for the given navigation
	 *         property.
	 */
	private ODataEntryLink newODataEntryLink(
			NavigationProperty navigationProperty, ODataEntry parentEntry) {
		ODataLinkImpl link = new ODataLinkImpl();
		link.setNavigationProperty(navigationProperty);

		String navPropName = navigationProperty.getName();

		// The rel is the fixed related-link namespace followed by the bare navigation property
		// name, for example REL_PREFIX + "Orders".
		String rel = REL_PREFIX + navPropName;
		link.setRel(rel);

		link.setTitle(navPropName);

		// A to-many target role yields a feed content type; every other cardinality, including a
		// null one, falls through to the entry content type.
		Cardinality cardinality = navigationProperty.getToRole().getCardinality();
		if (cardinality == Cardinality.MANY) {
			link.setContentType(CONTENT_TYPE_FEED);
		} else {
			link.setContentType(CONTENT_TYPE_ENTRY);
		}

		// look for corresponding ODataProperty instance in parent entry
		// based on entity type's key properties

		String keyPredicate = ODataKeyPredicateFactory
				.getKeyPredicate(parentEntry);

		EntitySet sourceEntitySet = navigationProperty.getFromRoleEntitySet();
		String sourceCollectionName = sourceEntitySet.getName();

		StringBuilder hrefBuilder = new StringBuilder();
		// The href is relative to the service root, built as source set name, parent key
		// predicate, slash, property name; with set "Shippers", predicate "(ShipperID=1)" and
		// property "Orders" it reads "Shippers(ShipperID=1)/Orders".
		hrefBuilder.append(sourceCollectionName).append(keyPredicate)
				.append("/").append(navPropName);
		String href = hrefBuilder.toString();
		link.setHref(href);

		// The link is appended to the parent here, so every caller of this helper, including
		// auto-created links, leaves the parent holding the new link.
		ODataEntryImpl parentEntryImpl = (ODataEntryImpl) parentEntry;
		parentEntryImpl.addLink(link);

		return link;
	}

	/**
	 * Creates a new link object between <em>source</em> and <em>target</em>
	 * ODataEntry instances based on the passed in navigation property
	 * information.<br>
	 * This method will throw an exception if the navigation property indicates
	 * a relationship that is to-many in direction.
	 * 
	 * 
	 * @param navigationPropertyName
	 *            The name of the navigation property for which create a link.
	 * @param source
	 *            Source object for which to create link (and to which link
	 *            object is added).
	 * @param target
	 *            Target object for which to create link.
	 * 
	 * @return The newly created {@link ODataEntryLink} instance base on the
	 *         passed in information (never returns <code>NULL</code>).
	 * 
	 * @throws IllegalArgumentException
	 *             One or more arguments are <code>NULL</code>.
	 */
	public ODataEntryLink newODataEntryLink(
			String navigationPropertyName, ODataEntry source,
			ODataEntry target) {
		if (navigationPropertyName == null)
			throw new IllegalArgumentException("Navigation property name "
					+ "must not be null.");
		if (source == null)
			throw new IllegalArgumentException("Source ODataEntry instance "
					+ "must not be null.");
		if (target == null)
			throw new IllegalArgumentException("Target ODataEntry instance "
					+ "must not be null.");
		if (!(source instanceof ODataEntryImpl))
			throw new IllegalArgumentException(
					"Unsupported ODataEntry implementation (source parameter).");
		if (!(target instanceof ODataEntryImpl))
			throw new IllegalArgumentException(
					"Unsupported ODataEntry implementation (target parameter).");

		EntityType sourceEntryEntityType = source.getEntityType();
		NavigationProperty navProp = sourceEntryEntityType
				.getNavigationProperty(navigationPropertyName);
		if (navProp == null) {
			throw new IllegalArgumentException("No navigation property "
					+ "(metadata) information found for given navigation "
					+ "property name and source entry. Make sure the name "
					+ "is correct and the navigation property exists for the "
					+ "given entry type.");
		}

		// verify cardinality constraints
		Cardinality targetCardinality = navProp.getToRole().getCardinality();
		// A source-to-target link names exactly one target entry, so only to-one roles can be
		// expressed this way.
		if (targetCardinality == Cardinality.MANY) {
			throw new IllegalArgumentException("Navigation property is a "
					+ "to-many relationship. Creating a link between source "
					+ "and target entry is only supported for to-one "
					+ "relationships.");
		}

		// ensure navigation property's target collection type matches
		// the entity type of the target parameter
		// (polymorphism currently not supported)
		EntitySet targetEntitySet = navProp.getToRoleEntitySet();
		EntityType targetCollectionEntityType = targetEntitySet.getEntityType();
		EntityType targetEntryEntityType = target.getEntityType();

		// Types are compared by fully qualified name and must match exactly; a target whose type
		// derives from the set's type is rejected.
		boolean entityTypesMatch = targetCollectionEntityType
				.getFullyQualifiedName().equals(
						targetEntryEntityType.getFullyQualifiedName());
		if (!(entityTypesMatch)) {
			throw new IllegalArgumentException("Metadata indicates that "
					+ "the target entry's entity type is not supported by the "
					+ "target collection of the navigation property. If you "
					+ "believe this is an error, please note that polymorphism "
					+ "is currently not supported.");
		}

		ODataLinkImpl link = new ODataLinkImpl();
		link.setNavigationProperty(navProp);

		String navPropName = navProp.getName();

		String rel = REL_PREFIX + navPropName;

		link.setTitle(navPropName);
		link.setRel(rel);
		// The content type is always entry here, since to-many roles were rejected above.
		link.setContentType(CONTENT_TYPE_ENTRY);

		String targetCollectionName = targetEntitySet.getName();
		String keyPredicate = ODataKeyPredicateFactory
				.getKeyPredicate(target);

		// the href points directly at the target entry, for example:
		//
		// <link href="OrderDetails(OrderID=1,ProductID=1)/Order" ... />
		// becomes
		// "Orders(OrderID=1)"
		//
		// <link href="OrderDetails(OrderID=1,ProductID=1)/Product" ... />
		// becomes
		// "Products(ProductID=1)"
		//
		// <link href="Products(ProductID=1)/OrderDetails" ... />
		// becomes
		// "OrderDetails(OrderID=1,ProductID=1)"
		//
		// <link href="Shippers(ShipperID=1)/Orders" ... />
		// becomes
		// "Orders(OrderID=1)"
		//
		String href = targetCollectionName + keyPredicate;
		link.setHref(href);

		ODataEntryImpl sourceImpl = (ODataEntryImpl) source;
		// The link is added only to the source; the target entry is left unchanged.
		sourceImpl.addLink(link);

		return link;
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////
	// Utility Methods.
	// ///////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Creates a new {@link ODataCollection} instance based on the passed in
	 * information.<br>
	 * The entity container name may be <code>NULL</code>; in that case, the
	 * default entity container is used (aka the one with
	 * <em>isDefaultEntityContainer</em> set to "true").
	 * 
	 * 
	 * @param entityContainerName
	 *            The name of the entity container in which to find the
	 *            collection metadata information (may be <code>NULL</code>).
	 * @param collectionName
	 *            The OData collection's name in the entity container.
	 * 
	 * @return A new {@link ODataCollection} instance based on the passed in
	 *         information (never return <code>NULL</code>).
	 * 
	 * @throws IllegalArgumentException
	 *             No entity containers found at all, no default entity
	 *             container found (no entity container set as default),
	 *             specified entity container not found, entity set not found in
	 *             specified entity container.
	 */
	private ODataCollection createODataCollection(
			String entityContainerName, String collectionName) {
		if (collectionName == null)
			throw new IllegalArgumentException("Entity set name must not "
					+ "be null.");

		Collection<EntityContainer> entityContainers = schema
				.getEntityContainers();
		if (entityContainers == null || entityContainers.isEmpty()) {
			throw new IllegalArgumentException("No entity containers found. "
					+ "Most likely this is a metadata problem. Check your "
					+ "schema document.");
		}

		// A null container name selects the default container; the public single-argument overload
		// relies on this, while the two-argument overload rejects null first.
		boolean useDefaultEntityContainer = (entityContainerName == null);
		EntityContainer entityContainer = null;

		if (useDefaultEntityContainer) {
			for (EntityContainer tmpEntityContainer : entityContainers) {
				// If several containers are marked default, the first one found in iteration order
				// wins.
				if (tmpEntityContainer.isDefaultEntityContainer()) {
					entityContainer = tmpEntityContainer;
					break;
				}
			}

			if (entityContainer == null) {
				throw new IllegalArgumentException("Could not find default "
						+ "entity container. Probably this is a metadata "
						+ "problem. Check your schema document or explicitly "
						+ "specify entity container to look up entity set in.");
			}
		} else {
			for (EntityContainer tmpEntityContainer : entityContainers) {
				// Container names are compared case-sensitively with equals; a container with a
				// null name would cause a NullPointerException here.
				if (tmpEntityContainer.getName().equals(entityContainerName)) {
					entityContainer = tmpEntityContainer;
					break;
				}
			}

			if (entityContainer == null) {
				throw new IllegalArgumentException("Could not find specified "
						+ "entity container. Make sure the entity container "
						+ "exists and that the name is correct.");
			}
		}

		EntitySet collectionMetadata = entityContainer
				.getEntitySet(collectionName);
		if (collectionMetadata == null) {
			throw new IllegalArgumentException("Cannot find specified "
					+ "entity set in selected entity container");
		}

		EntityType collectionEntityType = collectionMetadata.getEntityType();
		String collectionTitle = collectionMetadata.getName();
		String collectionId = serviceDocument.getXmlBase() + collectionTitle;

		ODataCollectionImpl collection = new ODataCollectionImpl(
				collectionEntityType);
		collection.setId(collectionId);
		collection.setTitle(collectionTitle);

		return collection;
	}

	/**
	 * Creates an {@link ODataProperty} instance of the correct type, based on
	 * the property's type observed in the metadata definition.<br>
	 * All values are set to <code>NULL</code>, you will have to set the
	 * property value by yourself after creating the instance.<br>
	 * 
	 * 
	 * @param propertyMetadata
	 *            {@link EntityTypeProperty} instance that provides information
	 *            about the given property.
	 * 
	 * @return An {@link ODataProperty} instance of the correct type, composed
	 *         based on the property's type observed in the metadata definition
	 *         (<code>NULL</code> for unsupported types).
	 * 
	 */
	private ODataProperty createProperty(
			EntityTypeProperty propertyMetadata) {
		EdmType propertyType = propertyMetadata.getDataType();
		AbstractODataPropertyImpl createdProperty = null;

		// A null data type makes this switch throw a NullPointerException, because switching on an
		// enum dereferences it.
		switch (propertyType) {
		case BINARY:
			createdProperty = new ODataBinaryPropertyImpl(propertyMetadata);
			break;
		case BOOLEAN:
			createdProperty = new ODataBooleanPropertyImpl(propertyMetadata);
			break;
		case BYTE:
			createdProperty = new ODataBytePropertyImpl(propertyMetadata);
			break;
		case DATETIME:
			createdProperty = new ODataDateTimePropertyImpl(propertyMetadata);
			break;
		case DATETIMEOFFSET:
			createdProperty = new ODataDateTimeOffsetPropertyImpl(
					propertyMetadata);
			break;
		case DECIMAL:
			createdProperty = new ODataDecimalPropertyImpl(propertyMetadata);
			break;
		case DOUBLE:
			createdProperty = new ODataDoublePropertyImpl(propertyMetadata);
			break;
		case GUID:
			createdProperty = new ODataGUIDPropertyImpl(propertyMetadata);
			break;
		case INT16:
			createdProperty = new ODataInt16PropertyImpl(propertyMetadata);
			break;
		case INT32:
			createdProperty = new ODataInt32PropertyImpl(propertyMetadata);
			break;
		case INT64:
			createdProperty = new ODataInt64PropertyImpl(propertyMetadata);
			break;
		case SBYTE:
			createdProperty = new ODataSBytePropertyImpl(propertyMetadata);
			break;
		case SINGLE:
			createdProperty = new ODataSinglePropertyImpl(propertyMetadata);
			break;
		case STRING:
			createdProperty = new ODataStringPropertyImpl(propertyMetadata);
			break;
		case TIME:
			createdProperty = new ODataTimePropertyImpl(propertyMetadata);
			break;
		// Edm types not listed above yield null rather than an exception, so callers must tolerate
		// a null property.
		default:
			createdProperty = null;
			break;
		}

		return createdProperty;
	}
}
