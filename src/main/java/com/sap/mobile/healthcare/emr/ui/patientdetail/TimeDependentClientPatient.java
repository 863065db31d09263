/*
 * Presents a patient whose header fields come from a chosen PatientHeader rather than the
 * patient's own, while all other data comes from an existing ClientPatient. The constructor
 * initialises the superclass from the wrapped patient's Patient, but the overrides read from the
 * two fields rather than from inherited state. When patientHeader is null, each header-type getter
 * falls back to the wrapped ClientPatient. Setters, listener registration and image calls all go
 * to the wrapped instance, so changes made through the wrapper show up on it, and its changes show
 * up through the wrapper.
 */
package com.sap.mobile.healthcare.emr.ui.patientdetail;

import android.content.Context;
import android.graphics.Bitmap;

import com.sap.mobile.healthcare.commons.utils.PatientUtil;
import com.sap.mobile.healthcare.model.services.configuration.WebFacetConfig;
import com.sap.mobile.healthcare.model.services.patientheaders.PatientHeader;
import com.sap.mobile.healthcare.model.services.patients.Patient;
import com.sap.mobile.healthcare.model.services.timeintervals.TimeInterval;
import com.sap.mobile.healthcare.suite.model.ClientPatient;
import com.sap.mobile.healthcare.suite.model.DRGLevel;

import java.util.Date;
import java.util.List;

/**
 *
 * This class is to be used when for each patient time dependent information should be displayed.<br>
 * At the moment this only applies to the patient header fields.<br><br>
 *
 * An instance of this class is a wrapper for a given ClientPatient instance and inherits from ClientPatient.<br>
 * The purpose is to use as much of the information as available from the ClientPatient,<br>
 * but overwrite time dependent information with another version.
 *
 */
public class TimeDependentClientPatient extends ClientPatient {

    private static final long serialVersionUID = -5970000394350609546L;

    /**
     * Optional source of the time-dependent header values; null selects the wrapped patient's own
     * values in every branch below.
     */
    private PatientHeader patientHeader;
    /**
     * Wrapped patient that supplies all other data and receives all mutations and listeners; it
     * must be non-null, since the constructor dereferences it at once.
     */
    private ClientPatient clientPatient;

    public TimeDependentClientPatient(ClientPatient clientPatient, PatientHeader patientHeader) {
        // The superclass is given the same Patient as the wrapped object, yet the overrides below
        // still read from clientPatient rather than from that inherited state.
        super(clientPatient.getPatient());
        this.patientHeader = patientHeader;
        this.clientPatient = clientPatient;
    }

    // OVERWRITTEN METHODS - start --------------------------------------------------------------------------------------------------------
    @Override
    public String getClinicalDescription(){
        String clinicalDescription;
        // This is the pattern of each header-field getter: a non-null header wins outright, even
        // when its value is null, and the wrapped patient is consulted only when there is no
        // header at all. For example, a header whose clinical description is null yields null
        // here, not the wrapped patient's description.
        if(patientHeader != null){
            clinicalDescription = patientHeader.getClinicalDescription();
        } else {
            clinicalDescription = clientPatient.getClinicalDescription();
        }
        return clinicalDescription;
    }

    @Override
    public String getFreeTextLabel(){
        String freeTextLabel = null;
        if(patientHeader != null){
            freeTextLabel = patientHeader.getFreeTextLabel();
        } else {
            freeTextLabel = clientPatient.getFreeTextLabel();
        }
        return freeTextLabel;
    }

    @Override
    public String getGender(){
        String gender = null;
        // Gender from the header also feeds the two name labels below, so the header decides both
        // this value and those labels.
        if(patientHeader != null){
            gender = patientHeader.getGender();
        } else {
            gender = clientPatient.getGender();
        }
        return gender;
    }

    @Override
    public String getNameLabel(){
        String nameLabel;
        if(patientHeader != null){
            nameLabel = patientHeader.getNameLabel();
        } else {
            nameLabel = clientPatient.getNameLabel();
        }
        return nameLabel;
    }

    @Override
    public Boolean hasPrivateInsurance(){
        // The Boolean may be null from either source and is returned as is, with no unboxing.
        Boolean hasPrivateInsurance = null;
        if(patientHeader != null){
            hasPrivateInsurance = patientHeader.hasPrivateInsurance();
        } else {
            hasPrivateInsurance = clientPatient.hasPrivateInsurance();
        }
        return hasPrivateInsurance;
    }

    @Override
    public Boolean needsAttention(){
        Boolean needsAttention = null;
        if(patientHeader != null){
            needsAttention = patientHeader.needsAttention();
        } else {
            needsAttention = clientPatient.needsAttention();
        }
        return needsAttention;
    }

    @Override
    public String getStatusColorCode(){
        String statusColorCode = null;
        if(patientHeader != null){
            statusColorCode = patientHeader.getStatusColorCode();
        } else {
            statusColorCode = clientPatient.getStatusColorCode();
        }
        return statusColorCode;
    }

    @Override
    public String getStatusColorCodeShortLabel(){
        String statusColorCodeShortLabel = null;
        if(patientHeader != null){
            statusColorCodeShortLabel = patientHeader.getStatusColorCodeShortLabel();
        } else {
            statusColorCodeShortLabel = clientPatient.getStatusColorCodeShortLabel();
        }
        return statusColorCodeShortLabel;
    }

    @Override
    public String getStatusColorCodeLongLabel(){
        String statusColorCodeLongLabel = null;
        if(patientHeader != null){
            statusColorCodeLongLabel = patientHeader.getStatusColorCodeLongLabel();
        } else {
            statusColorCodeLongLabel = clientPatient.getStatusColorCodeLongLabel();
        }
        return statusColorCodeLongLabel;
    }

    @Override
    public void addListener(ClientPatientListener listener) {
        // Listeners are registered on the wrapped patient, and removing one through the wrapper
        // removes it there as well.
        clientPatient.addListener(listener);
    }

    @Override
    public void removeListener(ClientPatientListener listener) {
        clientPatient.removeListener(listener);
    }

    /**
     * Should lead to the same label as PatientUtil.getPatientHeaderNameLabel(clientPatient.getPatient)
     * when the time is now.
     */
    @Override
    public String getPatientHeaderNameLabel(String nullValueString){
        String patientHeaderNameLabel = null;
        // Sources are mixed: name label and gender come from the header, the birthdate from the
        // wrapped patient, and nullValueString is passed to PatientUtil unchanged.
        if (patientHeader != null) {
            patientHeaderNameLabel = PatientUtil.getPatientHeaderNameLabel(patientHeader.getNameLabel(), patientHeader.getGender(), clientPatient.getBirthdate(),
                    nullValueString);
        } else {
            // Without a header, the wrapped patient builds the whole label itself with the same
            // nullValueString.
            patientHeaderNameLabel = clientPatient.getPatientHeaderNameLabel(nullValueString);
        }
        return patientHeaderNameLabel;
    }

    /**
     * Should lead to the same label as PatientUtil.getPatientListNameLabel(clientPatient.getPatient)
     * when the time is now.
     */
    @Override
    public String getPatientListNameLabel(String nullValueString){
        String patientListNameLabel = null;
        if (patientHeader != null) {
            // Same split as the header label: header name and gender, wrapped birthdate, only the
            // list-style PatientUtil formatter differs.
            patientListNameLabel = PatientUtil.getPatientListNameLabel(patientHeader.getNameLabel(), patientHeader.getGender(), clientPatient.getBirthdate(),
                    nullValueString);
        } else {
            patientListNameLabel = clientPatient.getPatientListNameLabel(nullValueString);
        }
        return patientListNameLabel;
    }
    // OVERWRITTEN METHODS - end   --------------------------------------------------------------------------------------------------------


    // DELEGATE ALL OTHER METHOD CALLS - start   ------------------------------------------------------------------------------------------

    @Override
    public String getPatientShortAgeGenderLabel() {
        // From here on, calls go straight to the wrapped patient; only getSecondLine and
        // getThirdLine in this section still prefer the header.
        return clientPatient.getPatientShortAgeGenderLabel();
    }

    @Override
    public String getBirthdate() {
        // The birthdate always reflects the wrapped patient, and getAge and getFormattedBirthdate
        // below do the same.
        return clientPatient.getBirthdate();
    }

    @Override
    public String getCurrentLocation() {
        return clientPatient.getCurrentLocation();
    }

    @Override
    public String getCustomField1() {
        return clientPatient.getCustomField1();
    }

    @Override
    public String getCustomField2() {
        return clientPatient.getCustomField2();
    }

    @Override
    public String getCustomField3() {
        return clientPatient.getCustomField3();
    }

    @Override
    public String getCustomField4() {
        return clientPatient.getCustomField4();
    }

    @Override
    public Date getDateOfAdmission() {
        return clientPatient.getDateOfAdmission();
    }

    @Override
    public Integer getDrgActualValue() {
        return clientPatient.getDrgActualValue();
    }

    @Override
    public DRGLevel getDRG() {
        return clientPatient.getDRG();
    }

    @Override
    public String getDrgCode() {
        return clientPatient.getDrgCode();
    }

    @Override
    public Integer getDrgLowerTrim() {
        return clientPatient.getDrgLowerTrim();
    }

    @Override
    public Integer getDrgMiddleTrim() {
        return clientPatient.getDrgMiddleTrim();
    }

    @Override
    public Integer getDrgUpperTrim() {
        return clientPatient.getDrgUpperTrim();
    }

    @Override
    public String getExternalId() {
        return clientPatient.getExternalId();
    }

    @Override
    public String getFavoriteColorCode() {
        return clientPatient.getFavoriteColorCode();
    }

    @Override
    public Date getFirstHospitalizationDate() {
        return clientPatient.getFirstHospitalizationDate();
    }

    @Override
    public String getFirstLine() {
        return clientPatient.getFirstLine();
    }

    @Override
    public String getGroupingInfo() {
        return clientPatient.getGroupingInfo();
    }

    @Override
    public String getId() {
        return clientPatient.getId();
    }

    @Override
    public Date getLastOperationDate() {
        return clientPatient.getLastOperationDate();
    }

    @Override
    public String getPhotoMimeType() {
        return clientPatient.getPhotoMimeType();
    }

    @Override
    public String getReligion() {
        return clientPatient.getReligion();
    }

    @Override
    public String getSecondLine() {
        String secondLine;
        // With a header, the second line is its clinical description, matching
        // getClinicalDescription; without one, the wrapped patient's own second line is used,
        // which need not equal its clinical description.
        if(patientHeader != null){
            secondLine = patientHeader.getClinicalDescription();
        } else {
            secondLine = clientPatient.getSecondLine();
        }
        return secondLine;
    }

    @Override
    public String getThirdLine() {
        String thirdLine;
        // Likewise, the third line is the header's free-text label when a header exists, mirroring
        // getFreeTextLabel.
        if(patientHeader != null){
            thirdLine = patientHeader.getFreeTextLabel();
        } else {
            thirdLine = clientPatient.getThirdLine();
        }
        return thirdLine;
    }

    @Override
    public String getWardId() {
        return clientPatient.getWardId();
    }

    @Override
    public Boolean hasNewDocuments() {
        return clientPatient.hasNewDocuments();
    }

    @Override
    public Boolean hasOpenPayments() {
        return clientPatient.hasOpenPayments();
    }

    @Override
    public Boolean hasPhoto() {
        return clientPatient.hasPhoto();
    }

    @Override
    public Boolean hasTodos() {
        return clientPatient.hasTodos();
    }

    @Override
    public Bitmap getImage() {
        // The image lives on the wrapped patient, so a picture set through either object is seen
        // by both.
        return clientPatient.getImage();
    }

    @Override
    public void setImage(Bitmap image) {
        clientPatient.setImage(image);
    }

    @Override
    public Patient getPatient() {
        // Returns the wrapped patient's Patient rather than anything kept by the superclass.
        return clientPatient.getPatient();
    }

    @Override
    public boolean matchesFilter(String filter) {
        // Matching is done entirely by the wrapped patient, which knows nothing of patientHeader,
        // so header-supplied values take no part in filtering.
        return clientPatient.matchesFilter(filter);
    }

    @Override
    public List<WebFacetConfig> getWebFacetConfigs() {
        return clientPatient.getWebFacetConfigs();
    }

    @Override
    public void setWebFacetConfigs(List<WebFacetConfig> webFacetConfigs) {
        clientPatient.setWebFacetConfigs(webFacetConfigs);
    }

    @Override
    public WebFacetConfig getWebFacetConfig(String facetid) {
        return clientPatient.getWebFacetConfig(facetid);
    }

    @Override
    public List<TimeInterval> getTimeIntervals() {
        return clientPatient.getTimeIntervals();
    }

    @Override
    public void setTimeIntervals(List<TimeInterval> newTimeIntervals) {
        // Intervals are stored on the wrapped patient; patientHeader is untouched and stays the
        // one given to the constructor.
        clientPatient.setTimeIntervals(newTimeIntervals);
    }

    @Override
    public void setFavoriteColorCode(String colorCode) {
        // Setters write through to the wrapped patient, and the wrapper keeps no copy of its own.
        clientPatient.setFavoriteColorCode(colorCode);
    }

    @Override
    public void setGroupingInfo(String group) {
        clientPatient.setGroupingInfo(group);
    }

    @Override
    public String getFormattedBirthdate() {
        return clientPatient.getFormattedBirthdate();
    }

    @Override
    public int getAge() {
        return clientPatient.getAge();
    }

    @Override
    public String getFilterKeys() {
        return clientPatient.getFilterKeys();
    }

    @Override
    public Boolean isHideAllDetailDataEnabled() {
        return clientPatient.isHideAllDetailDataEnabled();
    }

    @Override
    public Boolean isAddProgressNoteAllowed() {
        return clientPatient.isAddProgressNoteAllowed();
    }

    @Override
    public Boolean isAddTodoAllowed() {
        return clientPatient.isAddTodoAllowed();
    }

    @Override
    public Boolean isAddMemoAllowed() {
        return clientPatient.isAddMemoAllowed();
    }

    @Override
    public Boolean isAddImageGroupAllowed() {
        return clientPatient.isAddImageGroupAllowed();
    }

    @Override
    public String getGenderUnicode() {
        return clientPatient.getGenderUnicode();
    }

    @Override
    public Bitmap getDefaultImage(Context context) {
        return clientPatient.getDefaultImage(context);
    }

    @Override
    public String getInstitution() {
        return clientPatient.getInstitution();
    }

    @Override
    public Boolean isHidePreviewDataEnabled() {
        return clientPatient.isHidePreviewDataEnabled();
    }

    @Override
    public String getPreviewDataShortText() {
        return clientPatient.getPreviewDataShortText();
    }

    @Override
    public String getPreviewDataLongText() {
        return clientPatient.getPreviewDataLongText();
    }
    // DELEGATE ALL OTHER METHOD CALLS - end   --------------------------------------------------------------------------------------------
}
