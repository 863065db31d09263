/*
 * Declares the read-only view of a patient record as an Entity: identifiers, demographics, DRG
 * figures, admission dates, display lines and per-patient permission and status flags. The
 * favorite color code is the only property a caller can change here. PatientService offers
 * updatePatient for writing a patient back.
 */
package com.sap.mobile.healthcare.model.services.patients;

import com.sap.mobile.healthcare.model.base.entities.Entity;

import java.util.Date;

public interface Patient extends
Entity
{  
    String getId();
    
    String getExternalId();
    
    String getCustomField1();
    
    String getCustomField2();
    
    String getCustomField3();
    
    String getCustomField4();
    
    String getNameLabel();
    
    /**
     * The birthdate comes back as a String, while admission, hospitalization and operation dates
     * are Date objects, so it cannot be compared with them directly.
     */
    String getBirthdate();
    
    String getGender();
    
    String getCurrentLocation();
    
    String getWardId();
    
    String getDrgCode();
    
    /**
     * The DRG figures are Integer wrappers, so they may hold null; unboxing them into int without
     * a check can throw NullPointerException.
     */
    Integer getDrgActualValue();
    
    Integer getDrgUpperTrim();
    
    Integer getDrgLowerTrim();
    
    Integer getDrgMiddleTrim();
    
    String getClinicalDescription();
    
    String getInstitution();
    
    String getGroupingInfo();
    
    Date getDateOfAdmission();
    
    Date getFirstHospitalizationDate();
    
    String getFavoriteColorCode();
    
    /**
     * This is the only setter on the interface, so the favorite color is the one patient property
     * a caller can edit locally.
     */
    void setFavoriteColorCode(String favoriteColorCode);
    
    String getStatusColorCode();
    
    String getStatusColorCodeShortLabel();
    
    String getStatusColorCodeLongLabel();
    
    String getFreeTextLabel();
    
    String getFirstLine();
    
    String getSecondLine();
    
    String getThirdLine();
    
    String getPreviewDataShortText();
    
    String getPreviewDataLongText();
    
    String getFilterKeys();
    
    String getReligion();
    
    String getPhotoMimeType();
    
    /**
     * Each flag is a Boolean wrapper rather than a primitive, so null is a possible value and
     * callers should not unbox it blindly.
     */
    Boolean hasPhoto();
    
    Boolean isHideAllDetailDataEnabled();
    
    Boolean isHidePreviewDataEnabled();
    
    Boolean hasPrivateInsurance();
    
    Boolean isAddImageGroupAllowed();
    
    Boolean isAddMemoAllowed();
    
    Boolean isAddProgressNoteAllowed();
    
    Boolean isAddTodoAllowed();
    
    Boolean hasOpenPayments();
    
    Boolean needsAttention();
    
    Boolean hasNewDocuments();
    
    Boolean hasTodos();
    
    Date getLastOperationDate();
}
