/*
 * Carries the same id, name and binary as EMRAttachment but maps to the
 * "MOBILE_EMR.AttachmentUpload" entry type, which EMRAttachmentService posts when creating an
 * attachment and reads back from the server's reply. Unlike EMRAttachment, its mapping copies no
 * associations in either direction, and it offers no public entity type or factory. The attribute
 * keys match EMRAttachment's, so values copied field by field between the two types keep the same
 * names in the entries.
 */
package com.sap.mobile.healthcare.model.impl.services.attachments;

import com.sap.mobile.healthcare.foundation.DataEntry;
import com.sap.mobile.healthcare.foundation.exceptions.MappingException;
import com.sap.mobile.healthcare.model.base.entities.Binary;
import com.sap.mobile.healthcare.model.impl.base.entities.EMRBinary;
import com.sap.mobile.healthcare.model.impl.base.entities.EMREntity;
import com.sap.mobile.healthcare.model.impl.utils.MappingStrategy;
import com.sap.mobile.healthcare.model.services.attachments.Attachment;

public class EMRAttachmentUpload extends EMREntity implements Attachment {
    private static final long serialVersionUID = -2156021632816558711L;

    /**
     * Private: only the mapping below writes entries of this type.
     */
    private static final String ENTITY_TYPE = "MOBILE_EMR.AttachmentUpload";

    private static final String K_ID = "Id";
    private static final String K_NAME = "Name";
    private static final String K_MIME_TYPE  = "MimeType";
    private static final String K_DATA       = "Data";
    
    private String id;
    private String name;
    /**
     * Set by EMRAttachmentService to the Binary of the attachment being uploaded, shared by
     * reference rather than copied.
     */
    private Binary data;
    
    @Override
    public String getId() {
        return this.id;
    }

    
    @Override
    public String getName() {
        return this.name;
    }

    
    @Override
    public Binary getData() {
        return this.data;
    }
    
    
    @Override
    public void setId(String id) {
        this.id = id;
    }

    
    @Override
    public void setName(String name) {
        this.name = name;
    }

    
    @Override
    public void setData(Binary data) {
        this.data = data;
    }
    
    
    /**
     * Converts in both directions, like EMRAttachment's strategy but without associations.
     */
    public static final MappingStrategy<EMRAttachmentUpload> MAPPING_STRATEGY = new MappingStrategy<EMRAttachmentUpload>() {
        private static final long serialVersionUID = -4500204104682718843L;
        
        
        @Override
        public EMRAttachmentUpload map(DataEntry fromEntry) throws MappingException {
            EMRAttachmentUpload attachment = new EMRAttachmentUpload();

            attachment.setId(fromEntry.getString(K_ID));
            attachment.setName(fromEntry.getString(K_NAME));
            
            // A Binary is always created, so getData() on a mapped upload is never null even if
            // the reply lacks mime type or bytes.
            EMRBinary binary = new EMRBinary();
            binary.setMimeType(fromEntry.getString(K_MIME_TYPE));
            binary.setData(fromEntry.getBytes(K_DATA));
            attachment.setData(binary);
            
            // The entry's associations are dropped here, so links returned by the server are not
            // available on the mapped result.
            return(attachment);
        }

        
        @Override
        public DataEntry map(EMRAttachmentUpload attachment, DataEntry.Factory factory) throws MappingException {
            DataEntry entry = factory.newDataEntry(ENTITY_TYPE);
            
            entry.setString(K_ID, attachment.getId());
            entry.setString(K_NAME, attachment.getName());
            // Reads the Binary without a null check; an upload with no data cannot be mapped to an
            // entry.
            entry.setString(K_MIME_TYPE, attachment.getData().getMimeType());
            entry.setBytes(K_DATA, attachment.getData().getData());
            
            // No associations are added, so the created entry holds only the four attributes.
            return(entry);
        }

        
        // Same name-to-property lookup as EMRAttachment; unknown names throw
        // IllegalArgumentException, and MimeType or Data need a non-null Binary.
        @Override
        public Object getEntityAttribute(EMRAttachmentUpload attachment, String attributeName) throws MappingException {
            Object result;
            if (K_ID.equals(attributeName)) {
                result = attachment.getId();
            } else if (K_NAME.equals(attributeName)) {
                result = attachment.getName();
            } else if (K_MIME_TYPE.equals(attributeName)) {
                result = attachment.getData().getMimeType();
            } else if (K_DATA.equals(attributeName)) {
                result = attachment.getData().getData();
            } else {
                throw new IllegalArgumentException("Error! The OData Attribute name '" + attributeName + "' cannot be mapped to an entity property.");
            }
            
            return(result);
        }
    };
}
