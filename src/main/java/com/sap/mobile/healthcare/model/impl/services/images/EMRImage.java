/*
 * Carries the properties of one image as a bean of nullable fields and converts it to and from
 * generic DataEntry records keyed by OData attribute names. MAPPING_STRATEGY does the conversions.
 * Its map(DataEntry) builds a fresh EMRImage through the setters and hands over every association
 * key the entry reports. Its map(EMRImage, Factory) reads the getters the other way and writes
 * them into a new entry typed with ENTITY_TYPE. Its getEntityAttribute looks up one property by
 * its OData name and rejects names it does not list. The getters implement the Image interface
 * used by the rest of the model.
 */
package com.sap.mobile.healthcare.model.impl.services.images;

import com.sap.mobile.healthcare.foundation.DataEntry;
import com.sap.mobile.healthcare.model.impl.base.entities.EMREntity;
import com.sap.mobile.healthcare.model.impl.utils.MappingStrategy;
import com.sap.mobile.healthcare.model.services.images.Image;

import java.util.Date;
import java.util.Set;

public class EMRImage extends EMREntity implements Image
{
    /**
     * Java serialization compares this value when reading a stored EMRImage; changing it makes
     * previously serialized images fail to load with an InvalidClassException.
     */
    private static final long serialVersionUID = 7500974023283388046L;

    
    // -----------------------------------------------------------------------
    // Class Constants
    // -----------------------------------------------------------------------
    public static final String ENTITY_TYPE = "MOBILE_EMR.Image";

    
    // -----------------------------------------------------------------------
    // Class Members
    // -----------------------------------------------------------------------

    private String id;
    
    private Boolean isDeleteAllowed;
    
    private Date timestamp;
    
    private Boolean keyImage;
    
    private String series;
    
    /**
     * Boxed like the other numeric and flag fields, so it stays null until setWidth runs; the
     * mapping fills it from the OData attribute Columns, not Width.
     */
    private Integer width;
    
    /**
     * Filled from the OData attribute Rows; see K_HEIGHT.
     */
    private Integer height;
    
    private Integer number;
    
    private Integer numberOfFrames;
    
    private String label;
    
    private String mimeType;

    
    // -----------------------------------------------------------------------
    // Interface
    // -----------------------------------------------------------------------

    @Override
    public String getId()
    {
        return this.id;
    }

    
    @Override
    public Boolean isKeyImage()
    {
        // Returns the boxed value unchanged, so assigning it to a primitive boolean throws
        // NullPointerException when no value was ever set.
        return this.keyImage;
    }

    
    @Override
    public String getSeries()
    {
        return this.series;
    }

    
    @Override
    public Integer getWidth()
    {
        return this.width;
    }

    
    @Override
    public Integer getHeight()
    {
        return this.height;
    }

    
    @Override
    public Integer getNumber()
    {
        return this.number;
    }

    
    @Override
    public String getLabel()
    {
        return this.label;
    }

    
    @Override
    public Date getTimestamp()
    {
        return this.timestamp;
    }

    @Override
    public Boolean isDeleteAllowed()
    {
        return this.isDeleteAllowed;
    }

    
    @Override
    public Integer getNumberOfFrames()
    {
        return this.numberOfFrames;
    }

    
    @Override
    public String getMimeType()
    {
        return this.mimeType;
    }

    
    // -----------------------------------------------------------------------
    // Internal Interface
    // -----------------------------------------------------------------------
    
    public void setId(String id)
    {
        this.id = id;
    }


    public void setIsDeleteAllowed(Boolean isDeleteAllowed)
    {
        this.isDeleteAllowed = isDeleteAllowed;
    }


    public void setTimestamp(Date timestamp)
    {
        this.timestamp = timestamp;
    }

    
    public void setKeyImage(Boolean keyImage)
    {
        this.keyImage = keyImage;
    }

    
    public void setSeries(String series)
    {
        this.series = series;
    }

    
    public void setWidth(Integer width)
    {
        this.width = width;
    }

    
    public void setHeight(Integer height)
    {
        this.height = height;
    }

    
    public void setNumber(Integer number)
    {
        this.number = number;
    }

    
    public void setNumberOfFrames(Integer numberOfFrames)
    {
        this.numberOfFrames = numberOfFrames;
    }

    
    public void setLabel(String label)
    {
        this.label = label;
    }

    
    public void setMimeType(String mimeType)
    {
        this.mimeType = mimeType;
    }
    
    
    // -----------------------------------------------------------------------
    // Method Overrides
    // -----------------------------------------------------------------------
    
    @Override
    public String toString()
    {
        // Builds a labelled, newline-separated dump of every field; a null field prints as the
        // text null, since StringBuilder.append(Object) goes through String.valueOf. Associations
        // held by EMREntity are not listed here.
        StringBuilder b = new StringBuilder();
        b.append("Image:\n");
        b.append("-- Id:              ").append(this.id).append("\n");
        b.append("-- Key Image:       ").append(this.keyImage).append("\n");
        b.append("-- Series No.:      ").append(this.series).append("\n");
        b.append("-- Width:           ").append(this.width).append("\n");
        b.append("-- Height:          ").append(this.height).append("\n");
        b.append("-- Number:          ").append(this.number).append("\n");
        b.append("-- Timestamp:       ").append(this.timestamp).append("\n");
        b.append("-- Label:           ").append(this.label).append("\n");
        b.append("-- IsDeleteAllowed: ").append(this.isDeleteAllowed).append("\n");
        b.append("-- MimeType:        ").append(this.mimeType).append("\n");
        b.append("-- NumberOfFrames: ").append(this.numberOfFrames).append("\n");
        return b.toString();
    }
    
        
    // -----------------------------------------------------------------------
    // OData Mapping
    // -----------------------------------------------------------------------    
    private static final String K_NUMBER = "Number";
    /**
     * These names are the contract with the entry: both map methods and getEntityAttribute read
     * them, so renaming one changes the key on read and on write at once. Height and width go
     * under Rows and Columns.
     */
    private static final String K_HEIGHT = "Rows";
    private static final String K_WIDTH = "Columns";
    private static final String K_SERIES = "Series";
    private static final String K_IMAGE_LABEL = "ImageLabel";
    private static final String K_KEY_IMAGE = "IsKeyImage";
    private static final String K_TIMESTAMP = "Timestamp";
    private static final String K_ID = "Id";
    private static final String K_IS_DELETE_ALLOWED = "IsDeleteAllowed";
    private static final String K_NUMBER_OF_FRAMES = "NumberOfFrames";
    private static final String K_MIME_TYPE = "MimeType";
    
    
    /**
     * Stateless anonymous implementation kept in a public static constant, so one shared instance
     * performs every conversion for this entity type.
     */
    public static final MappingStrategy<EMRImage> MAPPING_STRATEGY = new MappingStrategy<EMRImage>()
    {
        @Override
        public EMRImage map(DataEntry entry)
        {
            // A fresh image per call; nothing from earlier mappings is reused.
            EMRImage result = new EMRImage();

            result.setId(entry.getString(K_ID));
            
            result.setNumber(entry.getInt(K_NUMBER));
            // Rows becomes height and Columns becomes width; exchanging the two keys would
            // transpose every image's dimensions, e.g. an entry with 512 rows and 256 columns
            // would report width 512.
            result.setHeight(entry.getInt(K_HEIGHT));
            result.setWidth(entry.getInt(K_WIDTH));
            result.setSeries(entry.getString(K_SERIES));
            result.setKeyImage(entry.getBoolean(K_KEY_IMAGE));
            result.setLabel(entry.getString(K_IMAGE_LABEL));
            result.setTimestamp(entry.getDate(K_TIMESTAMP));
            result.setIsDeleteAllowed(entry.getBoolean(K_IS_DELETE_ALLOWED));
            result.setNumberOfFrames(entry.getInt(K_NUMBER_OF_FRAMES));
            result.setMimeType(entry.getString(K_MIME_TYPE));
            
            // Each association key the entry reports is passed with its association object to the
            // inherited setAssociation, one call per key; an entry reporting no keys adds none.
            Set<String> associationKeys = entry.getAssociationKeys();
            for (String assocKey : associationKeys) {
                DataEntry.Association assoc = entry.getAssociation(assocKey);
                result.setAssociation(assocKey, assoc);
            }
            
            return result;
        }

        @Override
        public DataEntry map(EMRImage object, DataEntry.Factory entryFactory)
        {
            DataEntry result = entryFactory.newDataEntry(ENTITY_TYPE);

            // Writes the same key-to-property pairs as the read direction, so height lands under
            // Rows and width under Columns again.
            result.setString(K_ID, object.getId());
            
            result.setInt(K_NUMBER, object.getNumber());
            result.setInt(K_HEIGHT, object.getHeight());
            result.setInt(K_WIDTH, object.getWidth());
            result.setString(K_SERIES, object.getSeries());
            result.setBoolean(K_KEY_IMAGE, object.isKeyImage());
            result.setString(K_IMAGE_LABEL, object.getLabel());
            result.setDate(K_TIMESTAMP, object.getTimestamp());
            result.setBoolean(K_IS_DELETE_ALLOWED, object.isDeleteAllowed());
            result.setInt(K_NUMBER_OF_FRAMES, object.getNumberOfFrames());
            result.setString(K_MIME_TYPE, object.getMimeType());
            
            Set<String> associationKeys = object.getAssociationKeys();
            // Associations go out through addAssociation on the entry, one per key the image
            // holds, mirroring the read loop.
            for (String assocKey : associationKeys) {
                DataEntry.Association assoc = object.getAssociation(assocKey);
                result.addAssociation(assocKey, assoc);
            }
            
            return result;
        }

        @Override
        public Object getEntityAttribute(EMRImage image, String oDataAttributeName)
        {
            // Resolves one property by exact OData name by testing the constants in turn; the
            // first match wins and its getter's value is returned, possibly null.
            Object value;
            
            // The constant is the receiver of equals, so a null name matches nothing and ends in
            // the IllegalArgumentException rather than a NullPointerException; matching is
            // case-sensitive, so id throws as well.
            if (K_ID.equals(oDataAttributeName)) {
                value = image.getId(); 
            }
            else if (K_NUMBER.equals(oDataAttributeName)) {
                value = image.getNumber(); 
            }
            else if (K_HEIGHT.equals(oDataAttributeName)) {
                value = image.getHeight(); 
            }
            else if (K_WIDTH.equals(oDataAttributeName)) {
                value = image.getWidth(); 
            }
            else if (K_SERIES.equals(oDataAttributeName)) {
                value = image.getSeries(); 
            }
            else if (K_KEY_IMAGE.equals(oDataAttributeName)) {
                value = image.isKeyImage(); 
            }
            else if (K_IMAGE_LABEL.equals(oDataAttributeName)) {
                value = image.getLabel(); 
            }
            else if (K_TIMESTAMP.equals(oDataAttributeName)) {
                value = image.getTimestamp(); 
            }
            else if (K_IS_DELETE_ALLOWED.equals(oDataAttributeName)) {
                value = image.isDeleteAllowed();
            }
            else {
                // Reached for every name the chain above does not list; the message embeds the
                // rejected name so the failing lookup can be traced.
                throw new IllegalArgumentException("Error! The OData Attribute name '" 
                                                    + oDataAttributeName 
                                                    + "' cannot be mapped to an entity property." );
            }
            
            return value;
        }
    };
}
