/*
 * Holds a feed of OData entries that share one entity type, along with the feed's id, title and
 * links. Entries come in through addEntry or addEntries, which both call addODataEntry with checks
 * on. Each entry accepted that way is a non-null ODataEntryImpl whose entity type has the same
 * fully qualified name as the collection's entriesType. Calling addODataEntry with checks off
 * bypasses these rules. The getters return the internal lists themselves, so callers that modify
 * them change the collection directly.
 */
package com.sap.mobile.healthcare.odata.impl;

import com.sap.mobile.healthcare.odata.ODataCollection;
import com.sap.mobile.healthcare.odata.ODataEntry;
import com.sap.mobile.healthcare.odata.ODataLink;
import com.sap.mobile.healthcare.odata.metadata.EntityType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Default implementation of an OData collection.
 *
 */
public class ODataCollectionImpl implements ODataCollection {

	private static final long        serialVersionUID = -56866076502543606L;

	final private static String      NEWLINE = "\n";

	private               String     id;
	private               String     title;
	private               EntityType entriesType;

	/**
	 * Insertion order is kept, and the same entry may appear more than once because no duplicate
	 * check is made.
	 */
	final private List<ODataEntry> oDataEntries = new ArrayList<ODataEntry>();
	final private List<ODataLink>  oDataLinks   = new ArrayList<ODataLink>();

	/**
	 * Constructor
	 * 
	 * @param entriesTypeHint  Type of entries to be added to this collection.
	 */	
	public ODataCollectionImpl(EntityType entriesTypeHint) {
		// Id and title stay null until set through the setters.
		this.entriesType = entriesTypeHint;
	}
	
	public ODataCollectionImpl(String id, String title, EntityType entriesType) {
		this.id          = id;
		this.title       = title;
		this.entriesType = entriesType;
	}

	@Override
	public List<ODataEntry> getEntries() {
		// Returns the live backing list, not a copy, so entries added through it skip the type
		// checks in addODataEntry.
		return oDataEntries;
	}

	@Override
	public boolean addEntry(ODataEntry oDataEntry) {
		return addODataEntry(oDataEntry, true);
	}

	@Override
	public boolean addEntries(Collection<ODataEntry> entries) {
		if (entries == null) {
			throw new IllegalArgumentException("Entries collection must not be null.");
		}
		// Becomes true as soon as any one add reports success and never returns to false, while an
		// empty collection yields false. An entry that fails validation throws partway through,
		// and the entries before it stay added.
		boolean collectionChanged = false;
		for (ODataEntry entry : entries) {
			boolean success = addEntry(entry);
			if (collectionChanged || success) {
				collectionChanged = true;
			} else {
				collectionChanged = false;
			}
		}
		return collectionChanged;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public List<ODataLink> getLinks() {
		return oDataLinks;
	}
	
	/**
	 * With checkSanity false the entry is appended as is, even if null or of another
	 * implementation. With it true, invalid entries throw IllegalArgumentException instead of
	 * returning false, so a false result can only come from the list itself.
	 */
	public boolean addODataEntry(ODataEntry oDataEntry, boolean checkSanity) {
		boolean add;
		if(!checkSanity) {
			// Add ODataEntry without checks
			add = oDataEntries.add(oDataEntry);
		} else {
			// Add ODataEntry with check
			if (oDataEntry == null) {
				throw new IllegalArgumentException("ODataEntry instance must not be null.");
			}
			if (!(oDataEntry instanceof ODataEntryImpl)) {
				throw new IllegalArgumentException("Unsupported ODataEntry implementation.");
			}
			EntityType entryType = oDataEntry.getEntityType();
			if (entryType == null) {
				throw new IllegalArgumentException("ODataEntry instance's entity type must not be null.");
			}
			// Types are matched by fully qualified name rather than by object identity, so two
			// separately built EntityType objects describing the same type both pass. The check
			// reads entriesType, so the collection's type must be set before any checked add.
			boolean entityTypesMatch = entryType.getFullyQualifiedName().equals(entriesType.getFullyQualifiedName());
			if (!entityTypesMatch) {
				throw new IllegalArgumentException("Entity type of specified entry does not match entry type of this collection.");
			}
			add = oDataEntries.add(oDataEntry);
		}
		return add;
	}

	public boolean addLink(ODataLink link) {
		return oDataLinks.add(link);
	}
	
	@Override
	public EntityType getEntriesType() {
		return entriesType;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setEntriesType(EntityType entriesType) {
		this.entriesType = entriesType;
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("OData Collection:").append(NEWLINE);
		b.append("-- Id:         ").append(id).append(NEWLINE);
		b.append("-- Title:      ").append(title).append(NEWLINE);
		// Reads the type's name, so entriesType must be set before printing.
		b.append("-- Entry Type: ").append(entriesType.getName()).append(NEWLINE);
		b.append("-- Links: ").append(NEWLINE);
		for (ODataLink link : oDataLinks) {
			b.append(link.toString()).append(NEWLINE);
		}
		b.append("-- Entries: ").append(NEWLINE);
		for (ODataEntry entry : oDataEntries) {
			b.append(entry.toString()).append(NEWLINE);
		}
		return b.toString();
	}
}
