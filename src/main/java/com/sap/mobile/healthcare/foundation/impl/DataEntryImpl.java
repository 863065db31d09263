/*
 * Holds the property values and links of one OData entity. Values sit in one lazily created map
 * per Java type, keyed by property name, and associations sit in a map keyed by association name.
 * The nested factory builds entries and associations from a schema and service document. For
 * associations, it converts entries with ODataEntryConverter and copies rel, title, href and
 * target type from the link the OData factory creates. An association may carry a target entry or
 * inline entries matching its target type, and it can only be added to an entry whose type equals
 * its parent type.
 */
package com.sap.mobile.healthcare.foundation.impl;

import com.sap.mobile.healthcare.foundation.DataEntry;
import com.sap.mobile.healthcare.foundation.impl.odata.utils.ODataEntryConverter;
import com.sap.mobile.healthcare.odata.ODataEntry;
import com.sap.mobile.healthcare.odata.ODataEntryLink;
import com.sap.mobile.healthcare.odata.metadata.Schema;
import com.sap.mobile.healthcare.odata.metadata.ServiceDocument;
import com.sap.mobile.healthcare.odata.parser.ODataEntityFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Data Entry Implementation. This class acts as the Intermediate
 * Representation of a Data Entry that is to be sent to OData Servers.
 */
public class DataEntryImpl implements DataEntry {

	/**
	 * Fully qualified entity type name. addAssociation compares it with each association's parent
	 * type using exact, case-sensitive equals.
	 */
	private String entityType;
	/**
	 * Each typed map stays null until its first setter call, and the getters treat a null map as
	 * absent. The maps are independent: after setString("age", "x") and setInt("age", 3),
	 * getInt("age") returns 3 and getString("age") returns "x".
	 */
	private HashMap<String, String> stringMap;
	private HashMap<String, Integer> intMap;
	private HashMap<String, Boolean> booleanMap;
	private HashMap<String, Date> dateMap;
	/**
	 * Arrays are stored as given, not copied, so later changes the caller makes to a passed array
	 * show through getBytes.
	 */
	private HashMap<String, byte[]> byteArrayMap;

	private HashMap<String, Byte> byteMap;
	private HashMap<String, Double> doubleMap;
	private HashMap<String, Float> floatMap;
	private HashMap<String, Long> longMap;
	private HashMap<String, Short> shortMap;

	/**
	 * Keyed by the name passed to addAssociation; adding again under the same key replaces the
	 * earlier association.
	 */
	private HashMap<String, AssociationImpl> associations;

	private static final long serialVersionUID = 5025642488053137857L;

	/**
	 * Association Implementation
	 */
	public static class AssociationImpl implements Association {

		private static final long serialVersionUID = -3370361692079016787L;
		/**
		 * Must equal the entityType of any DataEntryImpl this association is added to, or
		 * addAssociation rejects it.
		 */
		private String parentEntityType;
		/**
		 * addInlineEntry compares each inline entry's entity type against this value.
		 */
		private String targetEntityType;
		private String rel;
		private String title;
		private String href;

		/**
		 * Set only through setTargetEntry, which the three-argument factory method calls; it stays
		 * null for associations made by the two-argument one.
		 */
		private DataEntryImpl targetEntry;

		/**
		 * Null until the first addInlineEntry; removeInlineEntries empties it but leaves it
		 * non-null.
		 */
		private List<DataEntry> inlineEntries;

		/**
		 * Public Constructor. Makes the mandatory properties of an OData
		 * Association explicit.
		 * 
		 * @param parentEntityType
		 *            Fully Qualified Entity Type of the parent Entity Type this
		 *            Association will be added to.
		 * @param targetEntityType
		 *            Fully Qualified Entity Type of the target Entity Type of
		 *            this Association
		 * @param oDataLinkRel
		 *            rel attribute of the ODataLink of this Association
		 * @param oDataLinkTitle
		 *            title attribute of the ODataLink of this Association
		 * @param oDataLinkHref
		 *            href attribute of the ODataLink of this Association
		 */
		public AssociationImpl(String parentEntityType, String targetEntityType, String oDataLinkRel,
				String oDataLinkTitle, String oDataLinkHref) {
			this.parentEntityType = parentEntityType;
			this.targetEntityType = targetEntityType;
			this.rel = oDataLinkRel;
			this.title = oDataLinkTitle;
			this.href = oDataLinkHref;
		}

		/**
		 * Returns the parent Entity Type this Association will be added to.
		 */
		public String getParentEntityType() {
			return this.parentEntityType;
		}

		public String getTargeEntityType() {
			return this.targetEntityType;
		}

		public String getRel() {
			return this.rel;
		}

		public String getTitle() {
			return this.title;
		}

		public String getHref() {
			return this.href;
		}

		public void setTargetEntry(DataEntryImpl entry) {

			this.targetEntry = entry;
		}

		public DataEntryImpl getTargetEntry() {

			return this.targetEntry;
		}

		@Override
		public boolean hasInlineEntries() {
			// False both before any inline entry was added and after removeInlineEntries cleared
			// the list.
			return (this.inlineEntries != null && this.inlineEntries.size() > 0);
		}

		@Override
		public List<DataEntry> getInlineEntries() {
			// Returns null before the first add, but an empty read-only view after
			// removeInlineEntries. The view reflects later adds, and writes through it throw
			// UnsupportedOperationException.
			return this.inlineEntries == null ? null : Collections.unmodifiableList(this.inlineEntries);
		}

		@Override
		public boolean addInlineEntry(DataEntry entry) {

			if (entry == null) {
				throw new IllegalArgumentException("DataEntry must not be null.");
			}

			if (!(entry instanceof DataEntryImpl)) {
				throw new IllegalArgumentException("Unsupported DataEntry implementation.");
			}

			DataEntryImpl entryImpl = (DataEntryImpl) entry;

			final String entryImplType = entryImpl.getEntityType();
			// Exact string equality of fully qualified names, so an entry of type "Svc.Patient" is
			// refused by an association whose target is "Svc.Observation".
			boolean entryTypesMatch = targetEntityType.equals(entryImplType);

			if (!entryTypesMatch) {
				throw new IllegalArgumentException("DataEntry type does not match target entity type of this association.");
			}

			if (this.inlineEntries == null) {
				this.inlineEntries = new ArrayList<>();
			}
			// ArrayList.add always returns true, so this method either returns true or throws;
			// adding the same entry twice keeps both copies.
			return this.inlineEntries.add(entry);
		}

		@Override
		public void removeInlineEntries() {

			if (this.inlineEntries != null) {
				// Clearing rather than nulling makes getInlineEntries return an empty list instead
				// of null afterwards.
				this.inlineEntries.clear();
			}
		}

		@Override
		public String toString() {

			// Prints href, rel, title, target type and the inline flag, one per line; the parent
			// type and target entry are not included.
			StringBuilder b = new StringBuilder();
			b.append("Association:\n");
			b.append("-- href:               ").append(this.href).append("\n");
			b.append("-- rel:                ").append(this.rel).append("\n");
			b.append("-- title:              ").append(this.title).append("\n");
			b.append("-- Target Entity Type: ").append(this.targetEntityType).append("\n");
			b.append("-- hasInlineEntries:   ").append(this.hasInlineEntries()).append("\n");
			return b.toString();

		}

	}

	/**
	 * Data Entry Factory Implementation
	 */
	public static class DataEntryFactory implements Factory {

		/**
		 * Used by all three factory methods to build the ODataEntry and ODataEntryLink objects
		 * from which types and link attributes are read.
		 */
		private ODataEntityFactory oDataEntityFactory;
		/**
		 * Kept together with the service document because ODataEntryConverter needs both to turn a
		 * DataEntryImpl into an ODataEntry.
		 */
		private Schema schema;
		private ServiceDocument serviceDocument;

		public DataEntryFactory(Schema schema, ServiceDocument svcDoc) {
			this.oDataEntityFactory = new ODataEntityFactory(schema, svcDoc);
			this.schema = schema;
			this.serviceDocument = svcDoc;
		}

		@Override
		public DataEntry newDataEntry(final String modelType) {
			ODataEntry entry = oDataEntityFactory.newODataEntry(modelType);
			// Only the fully qualified name of the created entry's type is kept, so the new
			// DataEntryImpl starts with no values and no associations.
			return new DataEntryImpl (entry.getEntityType().getFullyQualifiedName());
		}

		/**
		 * Returns a new Association without a target entry and adds it to
		 * the given DataEntry.
		 */
		@Override
		public Association newAssociation(final String associationName, DataEntry e) {

			if (associationName == null) {
				throw new IllegalArgumentException("Association name must not be null.");
			}

			if (e == null) {
				throw new IllegalArgumentException("DataEntry instance must not be null.");
			}

			if (!(e instanceof DataEntryImpl)) {
				throw new IllegalArgumentException("Unsupported DataEntry implementation.");
			}

			final DataEntryImpl entry = (DataEntryImpl) e;

			// 1) Convert the DataEntry to ODataEntry so we can leverage
			// existing ODataEntity* classes
			// 2) Create a new ODataEntryLink from the Association name
			// 3) Populate an Association instance with the attributes of the
			// ODataEntryLink
			// 4) Add the Association to the parent entry.

			ODataEntry oDataEntry = ODataEntryConverter.convert(entry, schema, serviceDocument);

			// The link's attributes are read below and stored as strings, so later changes to the
			// entry do not alter the returned association.
			ODataEntryLink link = oDataEntityFactory.newODataEntryLink(associationName, oDataEntry);

			// Using the entry's own type as parent type means the addAssociation call below always
			// passes its type check.
			final String parentEntityType = entry.getEntityType();

			final String targetEntityType = link.getTargetType().getFullyQualifiedName();

			final String rel = link.getRel();

			final String title = link.getTitle();

			final String href = link.getHref();

			AssociationImpl associationImpl = new AssociationImpl(parentEntityType, targetEntityType, rel, title, href);

			// Take the new associationImpl and add it to the parent entry
			entry.addAssociation(associationName, associationImpl);
			// This is the same instance now stored under associationName, so later setTargetEntry
			// or addInlineEntry calls on it are visible through entry.getAssociation.
			return associationImpl;

		}

		/**
		 * Returns a new Association between the source DataEntry and the
		 * target DataEntry.
		 */
		@Override
		public Association newAssociation(String associationName, DataEntry src, DataEntry trgt) {

			if (associationName == null) {
				throw new IllegalArgumentException("Association name must not be null.");
			}

			if (src == null) {
				throw new IllegalArgumentException("DataEntry (source) instance must not be null.");
			}

			if (!(src instanceof DataEntryImpl)) {
				throw new IllegalArgumentException("Unsupported (source) DataEntry implementation.");
			}

			if (trgt == null) {
				throw new IllegalArgumentException("DataEntry (target) instance must not be null.");
			}

			if (!(trgt instanceof DataEntryImpl)) {
				throw new IllegalArgumentException("Unsupported (target) DataEntry implementation.");
			}

			// DataEntryImpl instances
			final DataEntryImpl source = (DataEntryImpl) src;
			final DataEntryImpl target = (DataEntryImpl) trgt;

			// ODataEntry instances
			ODataEntry sourceEntry = ODataEntryConverter.convert(source, schema, serviceDocument);
			// Both sides are converted so the OData factory can build the link from source and
			// target together.
			ODataEntry targetEntry = ODataEntryConverter.convert(target, schema, serviceDocument);

			ODataEntryLink link = oDataEntityFactory.newODataEntryLink(associationName, sourceEntry, targetEntry);

			final String parentEntityType = source.getEntityType();
			// The target type comes from the link the factory built, not from
			// target.getEntityType().
			final String targetEntityType = link.getTargetType().getFullyQualifiedName();
			final String rel = link.getRel();
			final String title = link.getTitle();
			final String href = link.getHref();

			AssociationImpl associationImpl = new AssociationImpl(parentEntityType, targetEntityType, rel, title,
					href);
			// Set the target entry of the Association
			associationImpl.setTargetEntry(target);
			// The source entry is left unchanged. Storing the association on it takes a separate
			// addAssociation call, which accepts it because its parent type is the source's type.
			return associationImpl;

		}

	}

	/**
	 * Public Constructor.
	 * 
	 * @param entityType
	 *            Fully Qualified Entity Type of this DataEntry
	 */
	public DataEntryImpl(String entityType) {
		// The type cannot be changed afterwards; every association added must carry this same name
		// as its parent type.
		this.entityType = entityType;
	}

	@Override
	public void setInt(String key, Integer i) {

		// Setters reject a null key but accept a null value, which is stored as a mapping; the
		// matching getter then returns null, just as for a missing key.
		if (key == null) {
			throw new IllegalArgumentException("Error! Key may not be null.");
		}

		if (this.intMap == null) {
			this.intMap = new HashMap<String, Integer>();
		}

		this.intMap.put(key, i);
	}

	@Override
	public void setBoolean(String key, Boolean b) {

		if (key == null) {
			throw new IllegalArgumentException("Error! Key may not be null.");
		}

		if (this.booleanMap == null) {
			this.booleanMap = new HashMap<String, Boolean>();
		}

		this.booleanMap.put(key, b);
	}

	@Override
	public void setString(String key, String s) {

		if (key == null) {
			throw new IllegalArgumentException("Error! Key may not be null.");
		}

		if (this.stringMap == null) {
			this.stringMap = new HashMap<String, String>();
		}

		this.stringMap.put(key, s);
	}

	@Override
	public void setBytes(String key, byte[] bytes) {

		if (key == null) {
			throw new IllegalArgumentException("Error! Key may not be null.");
		}

		if (this.byteArrayMap == null) {
			this.byteArrayMap = new HashMap<String, byte[]>();
		}

		this.byteArrayMap.put(key, bytes);
	}

	@Override
	public void setDate(String key, Date date) {

		if (key == null) {
			throw new IllegalArgumentException("Error! Key may not be null.");
		}

		if (this.dateMap == null) {
			this.dateMap = new HashMap<String, Date>();
		}

		this.dateMap.put(key, date);
	}

	@Override
	public void setByte(String key, Byte b) {

		if (key == null) {
			throw new IllegalArgumentException("Error! Key may not be null.");
		}

		if (this.byteMap == null) {
			this.byteMap = new HashMap<String, Byte>();
		}

		this.byteMap.put(key, b);
	}

	@Override
	public void setShort(String key, Short s) {

		if (key == null) {
			throw new IllegalArgumentException("Error! Key may not be null.");
		}

		if (this.shortMap == null) {
			this.shortMap = new HashMap<String, Short>();
		}

		this.shortMap.put(key, s);
	}

	@Override
	public void setLong(String key, Long l) {

		if (key == null) {
			throw new IllegalArgumentException("Error! Key may not be null.");
		}

		if (this.longMap == null) {
			this.longMap = new HashMap<String, Long>();
		}

		this.longMap.put(key, l);
	}

	@Override
	public void setFloat(String key, Float f) {

		if (key == null) {
			throw new IllegalArgumentException("Error! Key may not be null.");
		}

		if (this.floatMap == null) {
			this.floatMap = new HashMap<String, Float>();
		}

		this.floatMap.put(key, f);
	}

	@Override
	public void setDouble(String key, Double d) {

		if (key == null) {
			throw new IllegalArgumentException("Error! Key may not be null.");
		}

		if (this.doubleMap == null) {
			this.doubleMap = new HashMap<String, Double>();
		}

		this.doubleMap.put(key, d);
	}

	@Override
	public Integer getInt(String key) {

		if (key == null) {
			throw new IllegalArgumentException("Error! Key may not be null.");
		}
		// Returns null in three cases: no int was ever set, this key was never set, or null was
		// stored for it. The other typed getters behave the same for their own maps.
		return this.intMap == null ? null : this.intMap.get(key);
	}

	@Override
	public Boolean getBoolean(String key) {

		if (key == null) {
			throw new IllegalArgumentException("Error! Key may not be null.");
		}
		return this.booleanMap == null ? null : this.booleanMap.get(key);
	}

	@Override
	public String getString(String key) {

		if (key == null) {
			throw new IllegalArgumentException("Error! Key may not be null.");
		}
		return this.stringMap == null ? null : this.stringMap.get(key);
	}

	@Override
	public Date getDate(String key) {

		if (key == null) {
			throw new IllegalArgumentException("Error! Key may not be null.");
		}
		return this.dateMap == null ? null : this.dateMap.get(key);
	}

	@Override
	public byte[] getBytes(String key) {

		if (key == null) {
			throw new IllegalArgumentException("Error! Key may not be null.");
		}
		return this.byteArrayMap == null ? null : this.byteArrayMap.get(key);
	}

	@Override
	public Byte getByte(String key) {

		if (key == null) {
			throw new IllegalArgumentException("Error! Key may not be null.");
		}
		return this.byteMap == null ? null : this.byteMap.get(key);
	}

	@Override
	public Short getShort(String key) {

		if (key == null) {
			throw new IllegalArgumentException("Error! Key may not be null.");
		}
		return this.shortMap == null ? null : this.shortMap.get(key);
	}

	@Override
	public Long getLong(String key) {

		if (key == null) {
			throw new IllegalArgumentException("Error! Key may not be null.");
		}
		return this.longMap == null ? null : this.longMap.get(key);
	}

	@Override
	public Float getFloat(String key) {

		if (key == null) {
			throw new IllegalArgumentException("Error! Key may not be null.");
		}
		return this.floatMap == null ? null : this.floatMap.get(key);
	}

	@Override
	public Double getDouble(String key) {

		if (key == null) {
			throw new IllegalArgumentException("Error! Key may not be null.");
		}
		return this.doubleMap == null ? null : this.doubleMap.get(key);
	}

	@Override
	public Association getAssociation(String key) {

		if (key == null) {
			throw new IllegalArgumentException("Error! Key may not be null.");
		}

		return this.associations == null ? null : this.associations.get(key);
	}

	@Override
	public Set<String> getAssociationKeys() {
		// With no associations, a fresh empty HashSet is returned that is unconnected to this
		// entry. Otherwise the map's live keySet view is returned, so removing a key through it
		// also removes that association.
		return this.associations == null ? new HashSet<String>() : this.associations.keySet();
	}

	@Override
	public void addAssociation(String key, Association association) {

		if (key == null) {
			throw new IllegalArgumentException("Association key may not be null.");
		}

		// A null association also fails this instanceof test, so it is rejected here with the same
		// message.
		if (!(association instanceof AssociationImpl)) {
			throw new IllegalArgumentException("Wrong Association implementation.");
		}

		AssociationImpl associationImpl = (AssociationImpl) association;

		final String associationParentEntityType = associationImpl.getParentEntityType();
		// Exact comparison, so an association made for type "Svc.Patient" cannot be added to an
		// entry of type "Svc.Encounter".
		final boolean parentEntityTypesMatch = associationParentEntityType.equals(entityType);

		if (!parentEntityTypesMatch) {
			throw new IllegalArgumentException(
					"Cannot add Association to this DataEntry. This Assocation does not belong to this DataEntry type.");
		}

		if (this.associations == null) {
			this.associations = new HashMap<String, AssociationImpl>();
		}
		this.associations.put(key, associationImpl);
	}

	@Override
	public Association removeAssociation(String key) {
		// Unlike the other lookups, a null key is not rejected. Since addAssociation never stores
		// a null key, HashMap.remove then simply returns null.
		return this.associations == null ? null : this.associations.remove(key);
	}

	public String getEntityType() {
		return entityType;
	}
}
