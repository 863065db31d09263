package com.sap.mobile.healthcare.model.impl.services.memos;

import com.sap.mobile.healthcare.foundation.DataEntry;
import com.sap.mobile.healthcare.model.EntityFactory;
import com.sap.mobile.healthcare.model.impl.base.entities.EMREntity;
import com.sap.mobile.healthcare.model.impl.utils.MappingStrategy;
import com.sap.mobile.healthcare.model.services.memos.Memo;

import java.util.Set;

/**
 * Default (EMR OData service based) implementation of the {@link Memo}
 * interface.
 */
public class EMRMemo extends EMREntity implements Memo {

	/** The ENTITY_TYPE of this entity. */
	public static final String				ENTITY_TYPE								= "MOBILE_EMR.Memo";

	/** The entity key for the ID (a unique identifier). */
	private static final String				K_ID									= "Id";

	/** The entity key for the corresponding text. */
	private static final String				K_TEXT									= "Text";

	/** The entity key indicating if this memo is deletable. */
	private static final String				K_IS_DELETE_ALLOWED						= "IsDeleteAllowed";

	/** The entity key indicating if this memo is updatable. */
	private static final String				K_IS_UPDATE_ALLOWED						= "IsUpdateAllowed";

	/**
	 * The {@link MappingStrategy} instance for mapping EMR Memo entities to DataEntry instances.
	 */
	public static final MappingStrategy<EMRMemo> MAPPING_STRATEGY = new MappingStrategy<EMRMemo>() {

		/** The serial version UID. */
		private static final long	serialVersionUID	= 5139298880620998273L;

		@SuppressWarnings("synthetic-access")
		@Override
		public EMRMemo map(final DataEntry entry) {
			final EMRMemo memo = new EMRMemo();

			memo.setId(entry.getString(K_ID));
			memo.setText(entry.getString(K_TEXT));
			// The flags are boxed Booleans, so a missing value in the entry can stay null instead
			// of becoming false.
			memo.setIsDeleteAllowed(entry.getBoolean(K_IS_DELETE_ALLOWED));
			memo.setIsUpdateAllowed(entry.getBoolean(K_IS_UPDATE_ALLOWED));

			// Associations are copied by key so that a later update or follow-up read can navigate
			// from this memo; without this the mapped memo would lose its links.
			final Set<String> associationKeys = entry.getAssociationKeys();
			for (final String key : associationKeys) {
				final DataEntry.Association assoc = entry.getAssociation(key);
				memo.setAssociation(key, assoc);
			}

			return memo;
		}

		@SuppressWarnings("synthetic-access")
		@Override
		public DataEntry map(final EMRMemo memo, final DataEntry.Factory factory) {
			// Creates the entry with the Memo entity type so the foundation layer can route and
			// cache it by that type.
			final DataEntry entry = factory.newDataEntry(ENTITY_TYPE);

			entry.setString(K_ID, memo.getId());
			entry.setString(K_TEXT, memo.getText());
			entry.setBoolean(K_IS_DELETE_ALLOWED, memo.isDeleteAllowed());
			entry.setBoolean(K_IS_UPDATE_ALLOWED, memo.isUpdateAllowed());

			// Mirrors the association loop in the reverse mapping so a memo round-trips with its
			// links intact.
			final Set<String> associationKeys = memo.getAssociationKeys();
			for (final String key : associationKeys) {
				final DataEntry.Association assoc = memo.getAssociation(key);
				entry.addAssociation(key, assoc);
			}

			return entry;
		}

		// Maps OData attribute names to the current property values. Only the four keys above are
		// supported; any other name throws, so adding a property requires a new branch here as
		// well as in both map methods.
		@Override
		public Object getEntityAttribute(
				final EMRMemo memo,
				final String oDataAttributeName) {
			Object value;

			if (K_ID.equals(oDataAttributeName)) {
				value = memo.getId();
			}
			else if (K_TEXT.equals(oDataAttributeName)) {
				value = memo.getText();
			}
			else if (K_IS_DELETE_ALLOWED.equals(oDataAttributeName)) {
				value = memo.isDeleteAllowed();
			}
			else if (K_IS_UPDATE_ALLOWED.equals(oDataAttributeName)) {
				value = memo.isUpdateAllowed();
			}
			else {
				// Unknown names are rejected instead of returning null, so a typo in an attribute
				// name cannot pass silently as a missing value.
				throw new IllegalArgumentException("Error! The OData Attribute name '" + oDataAttributeName
						+ "' cannot be mapped to an entity property.");
			}

			return value;
		}

	};

	/**
	 * @serial
	 */
	private static final long	serialVersionUID	= -7987733232193452904L;

	/**
	 * The unique identifier.
	 * <p>
	 * 0..1 required
	 */
	private String				id;

	/**
	 * The text.
	 * <p>
	 * 0..1 required
	 */
	private String				text;

	/**
	 * Indicates if this memo is updatable.
	 * <p>
	 * 0..1 required
	 */
	private Boolean				isUpdateAllowed;

	/**
	 * Indicates if this memo is deletable.
	 * <p>
	 * 0..1 required
	 */
	private Boolean				isDeleteAllowed;

	/**
	 * Gets the ID that uniquely identifies this memo.
	 * <p>
	 * 0..1 required
	 *
	 * @return the uniquely identifying ID
	 */
	@Override
	public String getId() {
		return id;
	}

	/**
	 * Gets the text.
	 * <p>
	 * 0..1 required
	 *
	 * @return the text
	 */
	@Override
	public String getText() {
		return text;
	}

	/**
	 * Indicates if this memo is updatable.
	 * <p>
	 * 0..1 required
	 *
	 * @return whether this memo can be updated
	 */
	@Override
	public Boolean isUpdateAllowed() {
		return isUpdateAllowed;
	}

	/**
	 * Indicates if this memo is deletable.
	 * <p>
	 * 0..1 required
	 *
	 * @return whether this memo can be deleted
	 */
	@Override
	public Boolean isDeleteAllowed() {
		return isDeleteAllowed;
	}

	/**
	 * Sets the value for indicating if this memo is updatable.
	 * <p>
	 * 0..1 required
	 * 
	 * @param updateAllowed
	 *            the value to set
	 */
	public void setIsUpdateAllowed(
			final Boolean updateAllowed) {
		this.isUpdateAllowed = updateAllowed;
	}

	/**
	 * Sets the value for indicating if this memo is deletable.
	 * <p>
	 * 0..1 required
	 * 
	 * @param deleteAllowed
	 *            the value to set
	 */
	public void setIsDeleteAllowed(
			final Boolean deleteAllowed) {
		this.isDeleteAllowed = deleteAllowed;
	}

	/**
	 * Sets the text.
	 * <p>
	 * 0..1 required
	 * 
	 * @param newText
	 *            the new text to set
	 */
	@Override
	public void setText(
			final String newText) {
		this.text = newText;
	}

	/**
	 * Sets the id.
	 * <p>
	 * 0..1 required
	 * 
	 * @param newId
	 *            the new id to set
	 */
	@Override
	public void setId(
			final String newId) {
		this.id = newId;
	}

	@Override
	public String toString() {
		// Debug output only; the flags are printed as "null" when they were never set.
		final StringBuilder b = new StringBuilder();

		b.append("Memo:\n");
		b.append("-- Id:              ").append(this.id).append("\n");
		b.append("-- Text:            ").append(this.text).append("\n");
		b.append("-- IsUpdateAllowed: ").append(this.isUpdateAllowed).append("\n");
		b.append("-- IsDeleteAllowed: ").append(this.isDeleteAllowed).append("\n");

		return b.toString();
	}

	/**
	 * Factory for creating new instances of the {@link Memo} interface.
	 * <p>
	 * This class is part of the internal model API and should not be
	 * used directly.
	 */
	public static final class Factory implements EntityFactory<Memo> {

		/**
		 * Creates a new instance of a {@link Memo}.
		 * 
		 * @return a new instance of a {@link Memo}, never null
		 */
		@Override
		public Memo newEntityInstance() {
			// Returns an empty memo with all fields null. Callers fill it in before passing it to
			// createMemo or updateMemo, which accept only EMRMemo instances.
			return new EMRMemo();
		}

	}

}
