/*
 * Holds one support file record, made up of text metadata, a creation timestamp and a Binary with
 * a MIME type and bytes, and converts it to and from the foundation layer's DataEntry. The mapping
 * strategy flattens the Binary into the entry's MimeType and BinaryContent attributes, and
 * rebuilds it as a new EMRBinary when reading. Associations are copied in both directions. The
 * nested Factory gives callers an empty instance to fill through the SupportFile setters before
 * the support file service maps it and sends it.
 */
package com.sap.mobile.healthcare.model.impl.services.supportfiles;

import com.sap.mobile.healthcare.foundation.DataEntry;
import com.sap.mobile.healthcare.model.EntityFactory;
import com.sap.mobile.healthcare.model.base.entities.Binary;
import com.sap.mobile.healthcare.model.impl.base.entities.EMRBinary;
import com.sap.mobile.healthcare.model.impl.base.entities.EMREntity;
import com.sap.mobile.healthcare.model.impl.utils.MappingStrategy;
import com.sap.mobile.healthcare.model.services.supportfiles.SupportFile;

import java.util.Date;
import java.util.Set;

public class EMRSupportFile extends EMREntity implements SupportFile {
	
	private static final long serialVersionUID = 980823602907311150L;
	
	/**
	 * Attribute names of the backend entry, shared by both map directions and by
	 * getEntityAttribute; MimeType and BinaryContent belong to the nested Binary rather than to
	 * fields of this class.
	 */
	private static final String K_ID					= "Id";
	private static final String K_TYPE					= "Type";
	private static final String K_DEVICE_ID				= "DeviceId";
	private static final String K_UPLOAD_SESSION_ID		= "UploadSessionId";
	private static final String K_APP_COMPONENT_NAME	= "AppComponentName";
	private static final String K_MIME_TYPE				= "MimeType";
	private static final String K_USER_COMMENT			= "UserComment";
	private static final String K_CREATION_TIMESTAMP	= "CreationTimestamp";
	private static final String K_BINARY_CONTENT		= "BinaryContent";

	
	/**
	 * The support file service uses it both to build the create request and to map the backend's
	 * reply.
	 */
	public static final MappingStrategy<EMRSupportFile> MAPPING_STRATEGY = new MappingStrategy<EMRSupportFile>() {
		
		// Entry type set on entries built for writing; the service sends these entries to the
		// SupportFileCollection entry set, which is a separate name.
		private static final String ENTITY_TYPE = "MOBILE_EMR.SupportFile";
		private static final long serialVersionUID = -1565176203328546459L;

		@Override
		public EMRSupportFile map(DataEntry entry) {
			EMRSupportFile supportFile = new EMRSupportFile();
			supportFile.setId(entry.getString(K_ID));
			supportFile.setType(entry.getString(K_TYPE));
			supportFile.setAppComponentName(entry.getString(K_APP_COMPONENT_NAME));
			supportFile.setUploadSessionId(entry.getString(K_UPLOAD_SESSION_ID));
			supportFile.setUserComment(entry.getString(K_USER_COMMENT));
			supportFile.setDeviceId(entry.getString(K_DEVICE_ID));
			supportFile.setCreationTimestamp(entry.getDate(K_CREATION_TIMESTAMP));
			
			// A new EMRBinary is created for every entry read, so getData() returns a non-null
			// Binary after reading.
			EMRBinary binary = new EMRBinary();
			binary.setMimeType(entry.getString(K_MIME_TYPE));
			binary.setData(entry.getBytes(K_BINARY_CONTENT));
			supportFile.setData(binary);
			
			// Associations are copied as they are, so the entity keeps the entry's links.
			Set<String> associationKeys = entry.getAssociationKeys();
			for(String key : associationKeys) {
				DataEntry.Association assoc = entry.getAssociation(key);
				supportFile.setAssociation(key, assoc);
			}
			
			return supportFile;
		}

		@Override
		public DataEntry map(EMRSupportFile supportFile, DataEntry.Factory dataEntryFactory) {
			DataEntry entry = dataEntryFactory.newDataEntry(ENTITY_TYPE);
			entry.setString(K_ID, supportFile.getId());
			entry.setString(K_TYPE, supportFile.getType());
			entry.setString(K_APP_COMPONENT_NAME, supportFile.getAppComponentName());
			entry.setString(K_UPLOAD_SESSION_ID, supportFile.getUploadSessionId());
			entry.setString(K_USER_COMMENT, supportFile.getUserComment());
			entry.setString(K_DEVICE_ID, supportFile.getDeviceId());
			entry.setDate(K_CREATION_TIMESTAMP, supportFile.getCreationTimestamp());
			// getData() is dereferenced here, so a Binary must be set before an entity is mapped
			// for writing; an instance from the Factory has none until setData is called.
			entry.setString(K_MIME_TYPE, supportFile.getData().getMimeType());
			entry.setBytes(K_BINARY_CONTENT, supportFile.getData().getData());
			
			
			Set<String> associationKeys = supportFile.getAssociationKeys();
			for(String key : associationKeys) {
				DataEntry.Association assoc = supportFile.getAssociation(key);
				entry.addAssociation(key, assoc);
			}
			
			return entry;
		}

		@Override
		public Object getEntityAttribute(EMRSupportFile supportFile, String oDataAttributeName) {
			final Object value;
			// Case-sensitive match on the attribute name. For example, "MimeType" is read through
			// the Binary, and any name not listed throws IllegalArgumentException. The two
			// Binary-backed names also need data to be set.
			if (K_ID.equals(oDataAttributeName))
				value = supportFile.getId();
			else if (K_TYPE.equals(oDataAttributeName))
				value = supportFile.getType();
			else if (K_APP_COMPONENT_NAME.equals(oDataAttributeName))
				value = supportFile.getAppComponentName();
			else if (K_UPLOAD_SESSION_ID.equals(oDataAttributeName))
				value = supportFile.getUploadSessionId();
			else if (K_USER_COMMENT.equals(oDataAttributeName))
				value = supportFile.getUserComment();
			else if (K_DEVICE_ID.equals(oDataAttributeName))
				value = supportFile.getDeviceId();
			else if (K_MIME_TYPE.equals(oDataAttributeName))
				value = supportFile.getData().getMimeType();
			else if (K_BINARY_CONTENT.equals(oDataAttributeName))
				value = supportFile.getData().getData();
			else if (K_CREATION_TIMESTAMP.equals(oDataAttributeName))
				value = supportFile.getCreationTimestamp();
			else
				throw new IllegalArgumentException("Error! The OData Attribute name '" + oDataAttributeName
						+ "' cannot be mapped to an entity property.");

			return value;
		}

	};
	
	private String id;
	private String type;
	private String uploadSessionId;
	private String appComponentName;
	private String deviceId;
	private String userComment;
	private Date creationTimestamp;
	private Binary data;
	
	/**
	 * Returns a blank instance with every field null, for callers that fill it through the setters
	 * before creating it on the backend.
	 */
	public static final class Factory implements EntityFactory<SupportFile> {
		
		@Override
		public SupportFile newEntityInstance() {
			return new EMRSupportFile();
		}
	}

	@Override
	public String getId() {
		return this.id;
	}

	@Override
	public Binary getData() {
		return this.data;
	}

	@Override
	public String getType() {
		return this.type;
	}

	@Override
	public String getAppComponentName() {
		return this.appComponentName;
	}

	@Override
	public String getUploadSessionId() {
		return this.uploadSessionId;
	}

	@Override
	public Date getCreationTimestamp() {
		return this.creationTimestamp;
	}

	@Override
	public String getUserComment() {
		return this.userComment;
	}

	@Override
	public String getDeviceId() {
		return this.deviceId;
	}

	@Override
	public void setData(Binary binary) {
		this.data = binary;
	}

	@Override
	public void setCreationTimestamp(Date date) {
		this.creationTimestamp = date;
	}

	@Override
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;

	}

	@Override
	public void setUserComment(String userComment) {
		this.userComment = userComment;
	}

	@Override
	public void setUploadSessionId(String uploadSessionId) {
		this.uploadSessionId = uploadSessionId;
	}

	@Override
	public void setType(String type) {
		this.type = type;

	}

	@Override
	public void setId(String id) {
		this.id = id;

	}

	@Override
	public void setAppComponentName(String appComponentName) {
		this.appComponentName = appComponentName;
	}
	
}
