/*
 * Models one image group as a bean of nullable properties and converts it to and from DataEntry
 * records keyed by OData attribute names. The static MAPPING_STRATEGY has three jobs. It reads an
 * entry into a new group through the setters, passing each association over by key. It writes a
 * group back into an entry created for ENTITY_TYPE. It resolves single properties by OData name,
 * throwing IllegalArgumentException for names it does not recognise. Factory produces blank
 * instances through the EntityFactory contract, with every field null until a setter runs, and
 * toString also lists the associations held in the inherited associations map.
 */
package com.sap.mobile.healthcare.model.impl.services.images;

import com.sap.mobile.healthcare.foundation.DataEntry;
import com.sap.mobile.healthcare.model.EntityFactory;
import com.sap.mobile.healthcare.model.impl.base.entities.EMREntity;
import com.sap.mobile.healthcare.model.impl.utils.MappingStrategy;
import com.sap.mobile.healthcare.model.services.images.ImageGroup;

import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * Instances of this class represent image groups as delivered by the server-side.
 *
 */
public class EMRImageGroup extends EMREntity implements ImageGroup
{

    /**
     * Java serialization compares this value when reading a stored group; changing it makes
     * previously serialized groups fail to load with an InvalidClassException.
     */
    private static final long serialVersionUID = 6320181592442204396L;
    

    // -----------------------------------------------------------------------
    // Constants
    // -----------------------------------------------------------------------
    public static final String ENTITY_TYPE = "MOBILE_EMR.ImageGroup";
    

    // -----------------------------------------------------------------------
    // Members
    // -----------------------------------------------------------------------

    private String id;
    
    private String creatorName;
    
    private String creatorPhoneNumber;
    
    private Date diagnosticTimestamp;
    
    /**
     * Long to match the getLong and setLong calls the mapping uses for NumberOfImages; null until
     * set.
     */
    private Long numberOfImages;
    
    private String serviceDepartment;
    
    private String shortText;
    
    private String title;
    
    private String type;
    
    /**
     * Plain string stored as given; the class applies no check to its value in either direction.
     */
    private String status;
    
    /**
     * Long for the same reason as numberOfImages, under the OData name NumberOfSeries.
     */
    private Long numberOfSeries;
    
    private String externalUrlScheme;
    
    private String accessionNumber;
    
    /**
     * Boxed flag; like every field here it stays null until its setter runs, so a blank group from
     * Factory reports null, not false.
     */
    private Boolean isAlbum;
    
    /**
     * Permission flags, each filled from its own Is...Allowed attribute and written back under the
     * same name.
     */
    private Boolean isUpdateAllowed;
    
    private Boolean isAddImageAllowed;
    
    private Boolean isDeleteAllowed;

    // -----------------------------------------------------------------------
    // Methods
    // -----------------------------------------------------------------------
    
    @Override
    public String getId()
    {
        return this.id;
    }
    
    
    @Override
    public String getType()
    {
        return this.type;
    }

    
    @Override
    public String getCreatorName()
    {
        return this.creatorName;
    }


    @Override
    public String getCreatorPhoneNumber()
    {
        return this.creatorPhoneNumber;
    }


    @Override
    public Date getDiagnosticTimestamp()
    {
        return this.diagnosticTimestamp;
    }


    @Override
    public Long getNumberOfImages()
    {
        return this.numberOfImages;
    }


    @Override
    public String getServiceDepartment()
    {
        return this.serviceDepartment;
    }


    @Override
    public String getShortText()
    {
        return this.shortText;
    }

    
    @Override
    public String getStatus()
    {
        return this.status;
    }


    @Override
    public String getTitle()
    {
        return this.title;
    }


    @Override
    public Long getNumberOfSeries()
    {
        return this.numberOfSeries;
    }


    @Override
    public String getExternalUrlScheme()
    {
        return this.externalUrlScheme;
    }


    @Override
    public String getAccessionNumber()
    {
        return this.accessionNumber;
    }


    @Override
    public Boolean isAlbum()
    {
        // Returns the boxed flag unchanged; unboxing a never-set value into boolean throws
        // NullPointerException.
        return this.isAlbum;
    }


    @Override
    public Boolean isUpdateAllowed()
    {
        return this.isUpdateAllowed;
    }


    @Override
    public Boolean isDeleteAllowed()
    {
        return this.isDeleteAllowed;
    }


    @Override
    public Boolean isAddImageAllowed()
    {
        return this.isAddImageAllowed;
    }

    
    @Override
    public void setId(String id)
    {
        this.id = id;
    }
    
    public void setType(String type)
    {
        this.type = type;
    }


    @Override
    public void setCreatorName(String creatorName)
    {
        this.creatorName = creatorName;
    }


    public void setCreatorPhoneNumber(String creatorPhoneNumber)
    {
        this.creatorPhoneNumber = creatorPhoneNumber;
    }


    @Override
    public void setDiagnosticTimestamp(Date diagnosticTimestamp)
    {
        this.diagnosticTimestamp = diagnosticTimestamp;
    }


    public void setServiceDepartment(String serviceDepartment)
    {
        this.serviceDepartment = serviceDepartment;
    }


    @Override
    public void setShortText(String shortText)
    {
        this.shortText = shortText;
    }

    
    @Override
    public void setTitle(String title)
    {
        this.title = title;
    }

    
    public void setStatus(String status)
    {
        this.status = status;
    }

    
    public void setNumberOfSeries(Long numberOfSeries)
    {
        this.numberOfSeries = numberOfSeries;
    }


    /**
     * Like the other two permission setters, this one stores the value as given, including null.
     */
    public void setIsAddImageAllowed(Boolean isAddImageAllowed)
    {
        this.isAddImageAllowed = isAddImageAllowed;
    }


    public void setIsDeleteAllowed(Boolean isDeleteAllowed)
    {
        this.isDeleteAllowed = isDeleteAllowed;
    }


    public void setIsUpdateAllowed(Boolean isUpdateAllowed)
    {
        this.isUpdateAllowed = isUpdateAllowed;
    }


    @Override
    public void setIsAlbum(Boolean isAlbum)
    {
        this.isAlbum = isAlbum;
    }


    public void setAccessionNumber(String accessionNumber)
    {
        this.accessionNumber = accessionNumber;
    }


    public void setExternalUrlScheme(String externalUrlScheme)
    {
        this.externalUrlScheme = externalUrlScheme;
    }


    /**
     * Stores the count as given; the mapping passes the value read under NumberOfImages.
     */
    public void setNumberOfImages(Long noOfImages)
    {
        this.numberOfImages = noOfImages;
    }

    
    // -----------------------------------------------------------------------
    // Method Overrides
    // -----------------------------------------------------------------------
    
    @Override
    public String toString()
    {
        // Prints every field on its own labelled line, with null fields shown as the text null,
        // then two lines per association.
        StringBuilder b = new StringBuilder();
        b.append("Image Group:\n");
        b.append("-- Id:                   ").append(this.id).append("\n");
        b.append("-- Type:                 ").append(this.type).append("\n");
        b.append("-- Creator Name:         ").append(this.creatorName).append("\n");
        b.append("-- Creator Phone Number: ").append(this.creatorPhoneNumber).append("\n");
        b.append("-- Diagnostic Timestamp: ").append(this.diagnosticTimestamp).append("\n");
        b.append("-- Number Of Images:     ").append(this.numberOfImages).append("\n");
        b.append("-- Service Dept.:        ").append(this.serviceDepartment).append("\n");
        b.append("-- Short Text:           ").append(this.shortText).append("\n");
        b.append("-- Title:                ").append(this.title).append("\n");
        b.append("-- Status:               ").append(this.status).append("\n");
        b.append("-- Number Of Series:     ").append(this.numberOfSeries).append("\n");
        b.append("-- External URL scheme:  ").append(this.externalUrlScheme).append("\n");
        b.append("-- AccessionNumber:      ").append(this.accessionNumber).append("\n");
        b.append("-- IsAlbum:              ").append(this.isAlbum).append("\n");
        b.append("-- IsUpdateAllowed:      ").append(this.isUpdateAllowed).append("\n");
        b.append("-- IsDeleteAllowed:      ").append(this.isDeleteAllowed).append("\n");
        b.append("-- IsAddImageAllowed:     ").append(this.isAddImageAllowed).append("\n");
        
        // provide information about associations
        for (Map.Entry<String, DataEntry.Association> entry : this.associations.entrySet()) {
            String name = entry.getKey();
            DataEntry.Association assoc = entry.getValue();
            b.append("-- ").append("Association(name=").append(name).append("):").append("\n");
            b.append("-- ").append(assoc).append("\n");
        }
        
        return b.toString();
    }
    
    // -----------------------------------------------------------------------
    // OData Mapping
    // -----------------------------------------------------------------------
    private static final String K_ID = "Id";
    private static final String K_CREATOR_NAME = "CreatorName";
    /**
     * The OData attribute is CreatorPhone while the property is creatorPhoneNumber; both map
     * directions and getEntityAttribute go through this constant, so it alone defines the key.
     */
    private static final String K_CREATOR_PHONE = "CreatorPhone";
    private static final String K_DIAG_TIMESTAMP = "DiagnosticTimestamp";
    private static final String K_NO_OF_IMAGES = "NumberOfImages";
    private static final String K_DEPARTMENT = "ServiceDepartment";
    private static final String K_SHORT_TEXT = "ShortText";
    private static final String K_TITLE = "Title";
    private static final String K_TYPE = "Type";
    private static final String K_STATUS = "Status";
    private static final String K_NO_OF_SERIES = "NumberOfSeries";
    private static final String K_EXTERNAL_URL_SCHEME = "ExternalUrlScheme";
    private static final String K_ACCESSION_NUMBER = "AccessionNumber";
    private static final String K_IS_ALBUM = "IsAlbum";
    private static final String K_IS_UPDATE_ALLOWED = "IsUpdateAllowed";
    private static final String K_IS_ADD_IMAGE_ALLOWED = "IsAddImageAllowed";
    private static final String K_IS_DELETE_ALLOWED = "IsDeleteAllowed";
    

    /**
     * Stateless anonymous strategy held in a public static constant; one shared instance handles
     * every conversion of image groups.
     */
    public static final MappingStrategy<EMRImageGroup> MAPPING_STRATEGY = new MappingStrategy<EMRImageGroup>()
    {
        @Override
        public EMRImageGroup map(DataEntry entry)
        {
            // Each call starts from a new group with all fields null, then fills each one from its
            // key.
            EMRImageGroup result = new EMRImageGroup();
            
            result.setId(entry.getString(K_ID));
            // Counts are read with getLong to match the Long fields; NumberOfSeries below is
            // handled the same way.
            result.setNumberOfImages(entry.getLong(K_NO_OF_IMAGES));
            result.setCreatorName(entry.getString(K_CREATOR_NAME));
            result.setCreatorPhoneNumber(entry.getString(K_CREATOR_PHONE));
            result.setDiagnosticTimestamp(entry.getDate(K_DIAG_TIMESTAMP));
            result.setNumberOfSeries(entry.getLong(K_NO_OF_SERIES));
            result.setServiceDepartment(entry.getString(K_DEPARTMENT));
            result.setShortText(entry.getString(K_SHORT_TEXT));
            result.setStatus(entry.getString(K_STATUS));
            result.setTitle(entry.getString(K_TITLE));
            result.setType(entry.getString(K_TYPE));
            result.setExternalUrlScheme(entry.getString(K_EXTERNAL_URL_SCHEME));
            result.setAccessionNumber(entry.getString(K_ACCESSION_NUMBER));
            result.setIsAlbum(entry.getBoolean(K_IS_ALBUM));

            // The three permission flags are read under their own keys and stored unchanged.
            result.setIsUpdateAllowed(entry.getBoolean(K_IS_UPDATE_ALLOWED));
            result.setIsDeleteAllowed(entry.getBoolean(K_IS_DELETE_ALLOWED));
            result.setIsAddImageAllowed(entry.getBoolean(K_IS_ADD_IMAGE_ALLOWED));

            // Every association key the entry reports is passed with its association object to the
            // inherited setAssociation; an entry reporting no keys adds none.
            Set<String> associationKeys = entry.getAssociationKeys();
            for (String assocKey : associationKeys) {
                DataEntry.Association assoc = entry.getAssociation(assocKey);
                result.setAssociation(assocKey, assoc);
            }
            
            return result;
        }

        @Override
        public DataEntry map(EMRImageGroup object, DataEntry.Factory entryFactory)
        {
            // The factory creates the entry for ENTITY_TYPE, so the written record is typed as an
            // image group before any property is set.
            DataEntry result = entryFactory.newDataEntry(ENTITY_TYPE);
            
            // Writes the same key-to-property pairs as map(DataEntry); the flags are written in a
            // different sequence, but each goes under its own key.
            result.setString(K_ID, object.getId());
            result.setLong(K_NO_OF_IMAGES, object.getNumberOfImages());
            result.setString(K_CREATOR_NAME, object.getCreatorName());
            result.setString(K_CREATOR_PHONE, object.getCreatorPhoneNumber());
            result.setDate(K_DIAG_TIMESTAMP, object.getDiagnosticTimestamp());
            result.setLong(K_NO_OF_SERIES, object.getNumberOfSeries());
            result.setString(K_DEPARTMENT, object.getServiceDepartment());
            result.setString(K_SHORT_TEXT, object.getShortText());
            result.setString(K_STATUS, object.getStatus());
            result.setString(K_TITLE, object.getTitle());
            result.setString(K_TYPE, object.getType());
            result.setString(K_EXTERNAL_URL_SCHEME, object.getExternalUrlScheme());
            result.setString(K_ACCESSION_NUMBER, object.getAccessionNumber());
            result.setBoolean(K_IS_ADD_IMAGE_ALLOWED, object.isAddImageAllowed());
            result.setBoolean(K_IS_ALBUM, object.isAlbum());
            result.setBoolean(K_IS_DELETE_ALLOWED, object.isDeleteAllowed());
            result.setBoolean(K_IS_UPDATE_ALLOWED, object.isUpdateAllowed());

            Set<String> associationKeys = object.getAssociationKeys();
            // Associations go out one per key through addAssociation, mirroring the read loop.
            for (String assocKey : associationKeys) {
                DataEntry.Association assoc = object.getAssociation(assocKey);
                result.addAssociation(assocKey, assoc);
            }
            
            return result;
        }

        @Override
        public Object getEntityAttribute(EMRImageGroup group, String oDataAttributeName)
        {
            // Resolves one property by exact OData name, testing the constants in turn and
            // returning the first matching getter's value, which may be null.
            Object value;
            
            // With the constant as receiver of equals, a null name fails every test and reaches
            // the IllegalArgumentException instead of a NullPointerException; matching is
            // case-sensitive, e.g. title is rejected.
            if (K_ID.equals(oDataAttributeName)) {
                value = group.getId(); 
            }
            else if (K_CREATOR_NAME.equals(oDataAttributeName)) {
                value = group.getCreatorName(); 
            }
            else if (K_CREATOR_PHONE.equals(oDataAttributeName)) {
                value = group.getCreatorPhoneNumber(); 
            }
            else if (K_DEPARTMENT.equals(oDataAttributeName)) {
                value = group.getServiceDepartment(); 
            }
            else if (K_DIAG_TIMESTAMP.equals(oDataAttributeName)) {
                value = group.getDiagnosticTimestamp(); 
            }
            else if (K_NO_OF_IMAGES.equals(oDataAttributeName)) {
                // Returned as a Long because the field is Long; casting the Object result to
                // Integer throws ClassCastException.
                value = group.getNumberOfImages(); 
            }
            else if (K_NO_OF_SERIES.equals(oDataAttributeName)) {
                value = group.getNumberOfSeries(); 
            }
            else if (K_SHORT_TEXT.equals(oDataAttributeName)) {
                value = group.getShortText(); 
            }
            else if (K_STATUS.equals(oDataAttributeName)) {
                value = group.getStatus();
            }
            else if (K_TITLE.equals(oDataAttributeName)) {
                value = group.getTitle();
            }
            else if (K_TYPE.equals(oDataAttributeName)) {
                value = group.getType();
            }
            else if (K_EXTERNAL_URL_SCHEME.equals(oDataAttributeName)) {
                value = group.getExternalUrlScheme();
            }
            else if (K_ACCESSION_NUMBER.equals(oDataAttributeName)) {
                value = group.getAccessionNumber();
            }
            else if (K_IS_ALBUM.equals(oDataAttributeName)) {
                // Returns the boxed flag, so the result is null for a group whose album flag was
                // never set.
                value = group.isAlbum();
            }
            else if (K_IS_ADD_IMAGE_ALLOWED.equals(oDataAttributeName)) {
                value = group.isAddImageAllowed();
            }
            else if (K_IS_UPDATE_ALLOWED.equals(oDataAttributeName)) {
                value = group.isUpdateAllowed();
            }
            else if (K_IS_DELETE_ALLOWED.equals(oDataAttributeName)) {
                value = group.isDeleteAllowed();
            }
            else {
                // Reached for every name the chain does not list, with the rejected name in the
                // message.
                throw new IllegalArgumentException("Error! The OData Attribute name '" 
                                                   + oDataAttributeName 
                                                   + "' cannot be mapped to an entity property." );
            }
            
            return value;
        }
    }; 
    
    
    /**
     * Creates blank groups for callers working against EntityFactory<ImageGroup>; every field
     * declared in this class is null on the returned instance.
     */
    public final static class Factory implements EntityFactory<ImageGroup>
    {
        @Override
        public ImageGroup newEntityInstance()
        {
            // A new instance per call, so callers never share one group.
            return new EMRImageGroup();
        }
    }
}
