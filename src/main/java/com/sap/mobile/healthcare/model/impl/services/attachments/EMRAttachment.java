/*
 * Holds an attachment's id, name and binary payload (mime type plus bytes) and converts it to and
 * from the foundation layer's DataEntry records through MAPPING_STRATEGY. Reading an entry copies
 * the four attributes into a new instance and carries over every association of the entry, so
 * later service calls can follow the attachment's own links, such as the edit or self link used
 * for downloading. Writing builds an entry of ENTITY_TYPE with the same keys and re-adds the
 * instance's associations. Factory gives code that works against the Attachment interface a blank
 * instance of this type.
 */
package com.sap.mobile.healthcare.model.impl.services.attachments;

import com.sap.mobile.healthcare.foundation.DataEntry;
import com.sap.mobile.healthcare.foundation.exceptions.MappingException;
import com.sap.mobile.healthcare.model.EntityFactory;
import com.sap.mobile.healthcare.model.base.entities.Binary;
import com.sap.mobile.healthcare.model.impl.base.entities.EMRBinary;
import com.sap.mobile.healthcare.model.impl.base.entities.EMREntity;
import com.sap.mobile.healthcare.model.impl.utils.MappingStrategy;
import com.sap.mobile.healthcare.model.services.attachments.Attachment;

import java.util.Set;

public class EMRAttachment extends EMREntity implements Attachment {
    private static final long   serialVersionUID = -5130599982699255833L;
    /**
     * Entry type written by the mapping below; EMRAttachmentService also passes it to the cache
     * control to drop every cached attachment.
     */
    public static final String  ENTITY_TYPE  = "MOBILE_EMR.Attachment";

    /**
     * Attribute keys shared by both mapping directions and by getEntityAttribute, so renaming one
     * changes which entry attribute is both read and written.
     */
    private static final String K_ID = "Id";
    private static final String K_NAME = "Name";
    private static final String K_MIME_TYPE  = "MimeType";
    private static final String K_DATA       = "Data";

    private String id;    
    private String name;
    /**
     * Mime type and bytes travel together in one Binary. It is null on a fresh instance, which
     * toString handles, but it must be set before the instance is mapped to an entry or queried
     * for MimeType or Data.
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
    
    
    public static final MappingStrategy<EMRAttachment> MAPPING_STRATEGY = new MappingStrategy<EMRAttachment>() {
        private static final long serialVersionUID = -4500204104682718843L;
        
        
        @Override
        public EMRAttachment map(DataEntry fromEntry) throws MappingException {
            EMRAttachment attachment = new EMRAttachment();

            // The entry's attribute values are copied as they are, with no checks, so an entry
            // missing a key gives whatever getString returns for that key.
            attachment.setId(fromEntry.getString(K_ID));
            attachment.setName(fromEntry.getString(K_NAME));
            
            // A new EMRBinary is built for every entry, even one without mime type or bytes, so
            // getData() on a mapped attachment is never null.
            EMRBinary binary = new EMRBinary();
            binary.setMimeType(fromEntry.getString(K_MIME_TYPE));
            binary.setData(fromEntry.getBytes(K_DATA));
            attachment.setData(binary);
            
            // Associations are kept so the attachment stays linked to its server resources;
            // getBinaryData in EMRAttachmentService looks up the "edit" and "self" links copied
            // here.
            Set<String> associationKeys = fromEntry.getAssociationKeys();
            for (String key : associationKeys) {
                DataEntry.Association assoc = fromEntry.getAssociation(key);
                attachment.setAssociation(key, assoc);
            }
            
            return(attachment);
        }

        
        @Override
        public DataEntry map(EMRAttachment attachment, DataEntry.Factory factory) throws MappingException {
            DataEntry entry = factory.newDataEntry(ENTITY_TYPE);
            
            entry.setString(K_ID, attachment.getId());
            entry.setString(K_NAME, attachment.getName());
            // Dereferences getData() without a check, so the attachment must already carry a
            // Binary.
            entry.setString(K_MIME_TYPE, attachment.getData().getMimeType());
            entry.setBytes(K_DATA, attachment.getData().getData());
            
            // Associations read from the server, or set on the instance since, are written back so
            // the outgoing entry keeps the same links.
            Set<String> associationKeys = attachment.getAssociationKeys();
            for (String key : associationKeys) {
                DataEntry.Association assoc = attachment.getAssociation(key);
                entry.addAssociation(key, assoc);
            }
            
            return(entry);
        }

        // Resolves an OData attribute name to the matching property value using the same four
        // keys. Any other name throws IllegalArgumentException, not MappingException, so callers
        // catching only MappingException will not see it.
        @Override
        public Object getEntityAttribute(EMRAttachment attachment, String attributeName) throws MappingException {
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

    
    /**
     * Gives code that only knows the Attachment interface a way to obtain an empty EMRAttachment
     * to fill in before uploading.
     */
    public static final class Factory implements EntityFactory<Attachment> {
        @Override
        public Attachment newEntityInstance() {
            return new EMRAttachment();
        }
    }
    
    
    /**
     * Builds a multi-line summary that never prints the raw bytes. Example: a 2048-byte payload of
     * type image/png prints "Data Length: 2048" and "Data MimeType: image/png"; with no Binary it
     * prints 0 and "n/a".
     */
    @Override
    public String toString() {
        long dataLength = 0;
        String mimeType = "n/a";
        
        if (this.data != null) {
            if(this.data.getData() != null) {
                dataLength = this.data.getData().length;
            }
            
            // Overwrites the "n/a" default whenever a Binary exists, so a Binary without a mime
            // type prints "null".
            mimeType = this.data.getMimeType();
        }
        
        StringBuilder b = new StringBuilder();
        b.append("Attachment:\n");
        b.append("-- Id:                 ").append(this.id).append("\n");
        b.append("-- Name:               ").append(this.name).append("\n");
        b.append("-- Data Length:        ").append(dataLength).append("\n");
        b.append("-- Data MimeType:      ").append(mimeType).append("\n");

        return b.toString();
    }
}
