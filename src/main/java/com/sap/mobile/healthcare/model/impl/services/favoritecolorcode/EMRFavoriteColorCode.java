/*
 * Maps color code records between the backend's DataEntry form and a typed entity with an id,
 * code, label and update flag. MAPPING_STRATEGY converts in both directions and copies each
 * association. It also resolves a backend property name to its getter. EMRFavoriteColorCodeService
 * reads these entities through the inbound map. It writes them back through the outbound map after
 * a caller changes the label.
 */
package com.sap.mobile.healthcare.model.impl.services.favoritecolorcode;

import com.sap.mobile.healthcare.foundation.DataEntry;
import com.sap.mobile.healthcare.model.impl.base.entities.EMREntity;
import com.sap.mobile.healthcare.model.impl.utils.MappingStrategy;
import com.sap.mobile.healthcare.model.services.favoritecolorcode.FavoriteColorCode;

import java.util.Set;

/**
 * Implementation of {@link FavoriteColorCode}.
 */
public class EMRFavoriteColorCode extends EMREntity implements FavoriteColorCode {

    /** Serial Version UID. */
    private static final long serialVersionUID = 2317804100688013462L;

    /** OData Entity Type Name. */
    public static final String ENTITY_TYPE = "MOBILE_EMR.FavoriteColorCodeType";

    /** OData Property Keys. */
    private static final String K_ID = "Id";
    /**
     * getEntityAttribute compares these keys and K_ID with String.equals. Names that differ in
     * case, such as "label", fall through to the IllegalArgumentException branch.
     */
    private static final String K_CODE = "Code";
    private static final String K_LABEL = "Label";
    private static final String K_IS_UPDATE_ALLOWED = "IsUpdateAllowed";

    /**
     * The mapping strategy implementation for mapping OData DataEntries to entity
     * objects and vice versa.
     */
    public static final MappingStrategy<EMRFavoriteColorCode> MAPPING_STRATEGY = new MappingStrategy<EMRFavoriteColorCode>() {

        // The anonymous strategy class declares its own serialVersionUID.
        private static final long serialVersionUID = -516060964149956643L;

        @Override
        public EMRFavoriteColorCode map(DataEntry entry) {
            EMRFavoriteColorCode fav = new EMRFavoriteColorCode();

            fav.setId(entry.getString(K_ID));
            fav.setCode(entry.getString(K_CODE));
            fav.setLabel(entry.getString(K_LABEL));
            // The update flag is read with getBoolean, unlike the three string properties.
            fav.setUpdate(entry.getBoolean(K_IS_UPDATE_ALLOWED));

            final Set<String> associationKeys = entry.getAssociationKeys();
            for (String key : associationKeys) {
                final DataEntry.Association assoc = entry.getAssociation(key);
                fav.setAssociation(key, assoc);
            }

            return fav;
        }

        @Override
        public DataEntry map(EMRFavoriteColorCode fav, DataEntry.Factory factory) {
            // The new entry is typed as ENTITY_TYPE. The service passes this same name to
            // invalidateCache after an update.
            DataEntry entry = factory.newDataEntry(ENTITY_TYPE);

            entry.setString(K_ID, fav.getId());
            entry.setString(K_CODE, fav.getCode());
            entry.setString(K_LABEL, fav.getLabel());
            // The flag is written back with setBoolean, so a round trip keeps its boolean type.
            entry.setBoolean(K_IS_UPDATE_ALLOWED, fav.isUpdateAllowed());

            final Set<String> associationKeys = fav.getAssociationKeys();
            for (String key : associationKeys) {
                final DataEntry.Association assoc = fav.getAssociation(key);
                entry.addAssociation(key, assoc);
            }
            return entry;
        }

        @Override
        public Object getEntityAttribute(EMRFavoriteColorCode fav,
                String oDataAttributeName) {
            final Object value;
            // Example: "IsUpdateAllowed" returns the boxed Boolean from isUpdateAllowed(), and
            // "Code" returns the code string. Any other name throws.
            if (K_ID.equals(oDataAttributeName)) {
                value = fav.getId();
            } else if (K_CODE.equals(oDataAttributeName)) {
                value = fav.getCode();
            } else if (K_LABEL.equals(oDataAttributeName)) {
                value = fav.getLabel();
            } else if (K_IS_UPDATE_ALLOWED.equals(oDataAttributeName)) {
                value = fav.isUpdateAllowed();
            } else {
                throw new IllegalArgumentException("Error! The OData Attribute name '"
                        + oDataAttributeName + "' cannot be mapped to an entity property.");
            }
            return value;
        }
    };

    /** ID. */
    private String id;

    /** Code. */
    private String code;

    /** Label. */
    private String label;

    /** Whether this color code can be updated. */
    private Boolean isUpdateAllowed;

    @Override
    public String getId() {
        return this.id;
    }

    /**
     * Sets whether this color code can be updated.
     * @param isUpdateEnabled whether updates are allowed
     */
    protected void setUpdate(Boolean isUpdateEnabled) {
        // The field is a boxed Boolean and may hold null. isUpdateAllowed() returns it unchanged,
        // and toString prints it as "null".
        this.isUpdateAllowed = isUpdateEnabled;
    }

    @Override
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Sets the code.
     * @param code the new code
     */
    protected void setCode(String code) {
        this.code = code;
    }

    /**
     * Sets the id.
     * @param id the new id
     */
    protected void setId(String id) {
        this.id = id;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getLabel() {
        return this.label;
    }

    @Override
    public Boolean isUpdateAllowed() {
        return this.isUpdateAllowed;
    }

    @Override
    public String toString() {
        // Unset fields print as "null". Each line ends with a newline, including the last.
        StringBuilder b = new StringBuilder();
        b.append("FavoriteColorCode:\n");
        b.append("-- Id:              ").append(this.id).append("\n");
        b.append("-- Code:            ").append(this.code).append("\n");
        b.append("-- Label:           ").append(this.label).append("\n");
        b.append("-- isUpdateAllowed: ").append(this.isUpdateAllowed).append("\n");
        return b.toString();
    }
}
