/*
 * Declares a support file uploaded from the app: type, device id, app component, user comment,
 * upload session id, creation timestamp and binary payload. Every property has a setter, so a
 * caller builds one up and then passes it to SupportFileService.createSupportFile.
 */
package com.sap.mobile.healthcare.model.services.supportfiles;

import com.sap.mobile.healthcare.model.base.entities.Binary;
import com.sap.mobile.healthcare.model.base.entities.Entity;

import java.util.Date;

public interface SupportFile extends 
Entity
{
    String getId();
    
    void setId(String id);
    
    String getType();
    
    void setType(String type);
    
    String getDeviceId();
    
    void setDeviceId(String deviceId);
    
    String getAppComponentName();
    
    void setAppComponentName(String content);
    
    String getUserComment();
    
    void setUserComment(String content);
    
    String getUploadSessionId();
    
    void setUploadSessionId(String content);
    
    Date getCreationTimestamp();
    
    void setCreationTimestamp(Date creationTimestamp);
    
    /**
     * The payload is a Binary entity, kept apart from the descriptive text fields.
     */
    Binary getData();
    
    void setData(Binary data);
}
