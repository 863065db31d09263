/*
 * Converts patient records between the generic DataEntry form and the typed EMRPatient bean that
 * implements Patient. MAPPING_STRATEGY holds three operations: map(DataEntry) builds a new bean by
 * reading each keyed property and then copying every association, map(EMRPatient, Factory) does
 * the reverse by writing the same keys into a fresh entry of type ENTITY_TYPE and adding the
 * bean's associations, and getEntityAttribute returns a single property by its key name. All three
 * share the K_ string constants, so a key must stay identical across them for a value to survive a
 * round trip. The bean is plain mutable state with one field per property, plus the association
 * map inherited from EMREntity, which toString also prints. Factory supplies empty instances to
 * callers that work through EntityFactory<Patient>.
 */
package com.sap.mobile.healthcare.model.impl.services.patients;

import com.sap.mobile.healthcare.foundation.DataEntry;
import com.sap.mobile.healthcare.model.EntityFactory;
import com.sap.mobile.healthcare.model.impl.base.entities.EMREntity;
import com.sap.mobile.healthcare.model.impl.utils.MappingStrategy;
import com.sap.mobile.healthcare.model.services.patients.Patient;

import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * Every getter returns its field unchanged and every setter overwrites it without validation, so
 * any property can be null and no setter depends on another having run first.
 */
public class EMRPatient extends EMREntity implements Patient {

	/**
	 * Type name passed to DataEntry.Factory.newDataEntry when a bean is written back to an entry;
	 * it is public, so other code can use the same name.
	 */
	public static final String ENTITY_TYPE = "MOBILE_EMR.Patient";
	/**
	 * Java serialization compares this number when reading an instance back, so changing it makes
	 * instances written under the old value unreadable.
	 */
	private static final long serialVersionUID = -5028064901895084618L;

	/**
	 * Property names as they appear in a DataEntry; all three mapping methods look up these same
	 * constants, so editing one string changes the property name for reading, writing and
	 * attribute lookup at once.
	 */
	private static final String K_ID = "Id";
	/**
	 * Only getEntityAttribute consults this key and the next one; neither map method reads or
	 * writes the two dates.
	 */
	private static final String K_FIRST_HOSPITALIZATION_DATE = "DateOfFirstHospitalization";
	private static final String K_LAST_OPERTATION_DATE = "DateOfLastOperation";
	private static final String K_CURRENT_LOCATION = "CurrentLocation";
	private static final String K_GENDER = "Gender";
	private static final String K_HAS_PHOTO = "HasPhoto";
	private static final String K_WARD_ID = "WardId";
	private static final String K_HAS_PRIVATE_INSURANCE = "PrivateInsured";
	private static final String K_FREE_TEXT_LABEL = "FreetextLabel";
	private static final String K_NAME_LABEL = "NameLabel";
	private static final String K_NEEDS_ATTENTION = "Attention";
	private static final String K_HAS_OPEN_PAYMENTS = "OpenPayments";
	private static final String K_HAS_NEW_DOCUMENTS = "NewDocuments";
	private static final String K_GROUPING_INFO = "Grouping";
	private static final String K_FAV_COLOR_CODE = "FavoriteColorCode";
	/**
	 * The four DRG numbers are read and written through getInt/setInt, while the DRG code next to
	 * them travels as a string.
	 */
	private static final String K_DRG_ACTUAL_VALUE = "DrgActualValue";
	private static final String K_DRG_LOWER_TRIM = "DrgLowerTrimmValue";
	private static final String K_DRG_MIDDLE_TRIM = "DrgMiddleTrimmValue";
	private static final String K_DRG_UPPER_TRIM = "DrgHigherTrimmValue";
	private static final String K_DRG_CODE = "DrgCode";
	private static final String K_CLINICAL_DESCRIPTION = "ClinicalDescription";
	private static final String K_BIRTHDATE = "Birthdate";
	private static final String K_EXTERNAL_ID = "ExternalPatientId";
	private static final String K_RELIGION = "Religion";
	private static final String K_FIRST_LINE = "FirstLine";
	private static final String K_SECOND_LINE = "SecondLine";
	private static final String K_THIRD_LINE = "ThirdLine";
	private static final String K_CUSTOM1 = "CustomField1";
	private static final String K_CUSTOM2 = "CustomField2";
	private static final String K_CUSTOM3 = "CustomField3";
	private static final String K_CUSTOM4 = "CustomField4";
	private static final String K_STATUS_COLOR_CODE = "StatusColorCode";
	private static final String K_STATUS_COLOR_CODE_SHORT_LABEL = "StatusColorCodeShortLabel";
	private static final String K_STATUS_COLOR_CODE_LONG_LABEL = "StatusColorCodeLongLabel";
	private static final String K_FILTER_KEYS = "FilterKeys";
	private static final String K_HIDE_ALL_DETAIL_DATA = "HideAllDetailData";
	private static final String K_HAS_TODOS = "HasTodos";
	private static final String K_IS_ADD_PROGRESS_NOTE_ALLOWED = "IsAddProgressNoteAllowed";
	private static final String K_IS_ADD_TODO_ALLOWED = "IsAddTodoAllowed";
	private static final String K_IS_ADD_IMAGE_GROUP_ALLOWED = "IsAddImageGroupAllowed";
	private static final String K_IS_ADD_MEMO_ALLOWED = "IsAddMemoAllowed";
	private static final String K_PHOTO_MIME_TYPE = "PhotoMimeType";
	private static final String K_DATE_OF_ADMISSION = "DateOfAdmission";
	private static final String K_INSTITUTION = "Institution";
	/**
	 * These three keys feed hidePreviewData, previewDataShortText and previewDataLongText; the
	 * short and long text keys carry a Hide prefix that the fields lack.
	 */
	private static final String K_HIDE_PREVIEW_DATA = "HidePreviewData";
	private static final String K_HIDE_PREVIEW_DATA_SHORT_TEXT = "HidePreviewDataShortText";
	private static final String K_HIDE_PREVIEW_DATA_LONG_TEXT = "HidePreviewDataLongText";

	/**
	 * Keeps no state of its own, so a single shared instance serves every conversion, and each
	 * call touches only the bean and entry passed to it.
	 */
	public static final MappingStrategy<EMRPatient> MAPPING_STRATEGY = new MappingStrategy<EMRPatient>() {

		@Override
		public EMRPatient map(final DataEntry entry) {
			// A new bean is created on every call, so two entries mapped in turn never share one
			// instance.
			final EMRPatient patient = new EMRPatient();

			patient.setId(entry.getString(K_ID));
			patient.setExternalId(entry.getString(K_EXTERNAL_ID));
			patient.setBirthdate(entry.getString(K_BIRTHDATE));
			patient.setClinicalDescription(entry.getString(K_CLINICAL_DESCRIPTION));
			patient.setCurrentLocation(entry.getString(K_CURRENT_LOCATION));
			patient.setCustomField1(entry.getString(K_CUSTOM1));
			patient.setCustomField2(entry.getString(K_CUSTOM2));
			patient.setCustomField3(entry.getString(K_CUSTOM3));
			patient.setCustomField4(entry.getString(K_CUSTOM4));
			// The DRG setters take Integer, so the four DRG fields hold whatever getInt returns
			// for these keys.
			patient.setDrgActualValue(entry.getInt(K_DRG_ACTUAL_VALUE));
			patient.setDrgCode(entry.getString(K_DRG_CODE));
			patient.setDrgLowerTrim(entry.getInt(K_DRG_LOWER_TRIM));
			patient.setDrgMiddleTrim(entry.getInt(K_DRG_MIDDLE_TRIM));
			patient.setDrgUpperTrim(entry.getInt(K_DRG_UPPER_TRIM));
			patient.setFavoriteColorCode(entry.getString(K_FAV_COLOR_CODE));
			patient.setFirstLine(entry.getString(K_FIRST_LINE));
			patient.setSecondLine(entry.getString(K_SECOND_LINE));
			patient.setThirdLine(entry.getString(K_THIRD_LINE));
			patient.setFreeTextLabel(entry.getString(K_FREE_TEXT_LABEL));
			patient.setGender(entry.getString(K_GENDER));
			patient.setGroupingInfo(entry.getString(K_GROUPING_INFO));
			patient.setHasNewDocuments(entry.getBoolean(K_HAS_NEW_DOCUMENTS));
			patient.setHasOpenPayments(entry.getBoolean(K_HAS_OPEN_PAYMENTS));
			patient.setHasPhoto(entry.getBoolean(K_HAS_PHOTO));
			patient.setHasPrivateInsurance(entry.getBoolean(K_HAS_PRIVATE_INSURANCE));
			patient.setNameLabel(entry.getString(K_NAME_LABEL));
			patient.setNeedsAttention(entry.getBoolean(K_NEEDS_ATTENTION));
			patient.setReligion(entry.getString(K_RELIGION));
			patient.setWardId(entry.getString(K_WARD_ID));
			patient.setStatusColorCode(entry.getString(K_STATUS_COLOR_CODE));
			patient.setStatusColorCodeShortLabel(entry.getString(K_STATUS_COLOR_CODE_SHORT_LABEL));
			patient.setStatusColorCodeLongLabel(entry.getString(K_STATUS_COLOR_CODE_LONG_LABEL));
			patient.setFilterKeys(entry.getString(K_FILTER_KEYS));
			patient.setHasTodos(entry.getBoolean(K_HAS_TODOS));
			// The key HideAllDetailData lands in the hideAllDetailData field through a setter
			// whose name carries an extra Is prefix; the getter isHideAllDetailDataEnabled reads
			// it back.
			patient.setIsHideAllDetailDataEnabled(entry.getBoolean(K_HIDE_ALL_DETAIL_DATA));
			patient.setIsAddProgressNoteAllowed(entry.getBoolean(K_IS_ADD_PROGRESS_NOTE_ALLOWED));
			patient.setIsAddTodoAllowed(entry.getBoolean(K_IS_ADD_TODO_ALLOWED));
			patient.setIsAddImageGroupAllowed(entry.getBoolean(K_IS_ADD_IMAGE_GROUP_ALLOWED));
			patient.setIsAddMemoAllowed(entry.getBoolean(K_IS_ADD_MEMO_ALLOWED));
			patient.setPhotoMimeType(entry.getString(K_PHOTO_MIME_TYPE));
			// DateOfAdmission is the only date this method reads, and it is read as a Date through
			// getDate rather than as a string, unlike Birthdate.
			patient.setDateOfAdmission(entry.getDate(K_DATE_OF_ADMISSION));
			patient.setInstitution(entry.getString(K_INSTITUTION));
			patient.setHidePreviewDataEnabled(entry.getBoolean(K_HIDE_PREVIEW_DATA));
			// The entry keys HidePreviewDataShortText and HidePreviewDataLongText supply the
			// preview text fields, as the key constants show.
			patient.setPreviewDataShortText(entry.getString(K_HIDE_PREVIEW_DATA_SHORT_TEXT));
			patient.setPreviewDataLongText(entry.getString(K_HIDE_PREVIEW_DATA_LONG_TEXT));

			// populate associations
			final Set<String> associationKeys = entry.getAssociationKeys();
			// Associations are copied after the scalar properties; an entry with an empty key set
			// yields a bean with no associations.
			for (final String key : associationKeys) {
				final DataEntry.Association assoc = entry.getAssociation(key);
				// Each association object is handed to the inherited setAssociation under the same
				// key it had in the entry.
				patient.setAssociation(key, assoc);
			}
			// The caller receives a fully populated bean; nothing here keeps a reference to it.
			return patient;
		}

		@Override
		public DataEntry map(final EMRPatient patient, final DataEntry.Factory factory) {
			// The caller's factory creates the entry, so its concrete DataEntry class is the
			// factory's choice; it is typed ENTITY_TYPE in every case.
			final DataEntry entry = factory.newDataEntry(ENTITY_TYPE);

			// Writes the same keys, in the same order, that map(DataEntry) reads, so an entry
			// mapped to a bean and back carries every one of those properties under its original
			// name.
			entry.setString(K_ID, patient.getId());
			entry.setString(K_EXTERNAL_ID, patient.getExternalId());
			entry.setString(K_BIRTHDATE, patient.getBirthdate());
			entry.setString(K_CLINICAL_DESCRIPTION, patient.getClinicalDescription());
			entry.setString(K_CURRENT_LOCATION, patient.getCurrentLocation());
			entry.setString(K_CUSTOM1, patient.getCustomField1());
			entry.setString(K_CUSTOM2, patient.getCustomField2());
			entry.setString(K_CUSTOM3, patient.getCustomField3());
			entry.setString(K_CUSTOM4, patient.getCustomField4());
			// The DRG getters return Integer, handed directly to setInt for the matching key.
			entry.setInt(K_DRG_ACTUAL_VALUE, patient.getDrgActualValue());
			entry.setString(K_DRG_CODE, patient.getDrgCode());
			entry.setInt(K_DRG_LOWER_TRIM, patient.getDrgLowerTrim());
			entry.setInt(K_DRG_MIDDLE_TRIM, patient.getDrgMiddleTrim());
			entry.setInt(K_DRG_UPPER_TRIM, patient.getDrgUpperTrim());
			entry.setString(K_FAV_COLOR_CODE, patient.getFavoriteColorCode());
			entry.setString(K_FIRST_LINE, patient.getFirstLine());
			entry.setString(K_SECOND_LINE, patient.getSecondLine());
			entry.setString(K_THIRD_LINE, patient.getThirdLine());
			entry.setString(K_FREE_TEXT_LABEL, patient.getFreeTextLabel());
			entry.setString(K_GENDER, patient.getGender());
			entry.setString(K_GROUPING_INFO, patient.getGroupingInfo());
			entry.setBoolean(K_HAS_NEW_DOCUMENTS, patient.hasNewDocuments());
			entry.setBoolean(K_HAS_OPEN_PAYMENTS, patient.hasOpenPayments());
			entry.setBoolean(K_HAS_PHOTO, patient.hasPhoto());
			entry.setBoolean(K_HAS_PRIVATE_INSURANCE, patient.hasPrivateInsurance());
			entry.setString(K_NAME_LABEL, patient.getNameLabel());
			entry.setBoolean(K_NEEDS_ATTENTION, patient.needsAttention());
			entry.setString(K_RELIGION, patient.getReligion());
			entry.setString(K_WARD_ID, patient.getWardId());
			entry.setString(K_STATUS_COLOR_CODE, patient.getStatusColorCode());
			entry.setString(K_STATUS_COLOR_CODE_SHORT_LABEL, patient.getStatusColorCodeShortLabel());
			entry.setString(K_STATUS_COLOR_CODE_LONG_LABEL, patient.getStatusColorCodeLongLabel());
			entry.setString(K_FILTER_KEYS, patient.getFilterKeys());
			entry.setBoolean(K_HAS_TODOS, patient.hasTodos());
			entry.setBoolean(K_HIDE_ALL_DETAIL_DATA, patient.isHideAllDetailDataEnabled());
			entry.setBoolean(K_IS_ADD_PROGRESS_NOTE_ALLOWED, patient.isAddProgressNoteAllowed());
			entry.setBoolean(K_IS_ADD_TODO_ALLOWED, patient.isAddTodoAllowed());
			entry.setBoolean(K_IS_ADD_IMAGE_GROUP_ALLOWED, patient.isAddImageGroupAllowed());
			entry.setBoolean(K_IS_ADD_MEMO_ALLOWED, patient.isAddMemoAllowed());
			entry.setString(K_PHOTO_MIME_TYPE, patient.getPhotoMimeType());
			// DateOfAdmission goes back through setDate, matching how it was read with getDate.
			entry.setDate(K_DATE_OF_ADMISSION, patient.getDateOfAdmission());
			entry.setString(K_INSTITUTION, patient.getInstitution());
			entry.setBoolean(K_HIDE_PREVIEW_DATA, patient.isHidePreviewDataEnabled());
			entry.setString(K_HIDE_PREVIEW_DATA_SHORT_TEXT, patient.getPreviewDataShortText());
			entry.setString(K_HIDE_PREVIEW_DATA_LONG_TEXT, patient.getPreviewDataLongText());

			// populate associations
			final EMRPatient patientImpl = patient;
			// The entry is new, so after this loop its associations are exactly those the bean
			// held; a bean with none produces an entry with none.
			final Set<String> associationKeys = patientImpl.getAssociationKeys();
			for (final String key : associationKeys) {
				final DataEntry.Association assoc = patientImpl.getAssociation(key);
				// Each association object is added under its bean key, the reverse of the
				// setAssociation step used when reading.
				entry.addAssociation(key, assoc);
			}
			// The entry is returned to the caller, which decides whether and how it is stored or
			// sent.
			return entry;
		}

		@Override
		public Object getEntityAttribute(final EMRPatient patient, final String oDataAttributeName) {
			// Every matched branch overwrites this and an unmatched name throws, so a null result
			// means the chosen getter itself returned null.
			Object value = null;
			// Comparing constant.equals(name) rather than the reverse means a null name causes no
			// NullPointerException here; it falls through to the throw, and the message shows
			// 'null'.
			if (K_ID.equals(oDataAttributeName)) {
				value = patient.getId();
			} else if (K_EXTERNAL_ID.equals(oDataAttributeName)) {
				value = patient.getExternalId();
			} else if (K_BIRTHDATE.equals(oDataAttributeName)) {
				value = patient.getBirthdate();
			} else if (K_CLINICAL_DESCRIPTION.equals(oDataAttributeName)) {
				value = patient.getClinicalDescription();
			} else if (K_CURRENT_LOCATION.equals(oDataAttributeName)) {
				value = patient.getCurrentLocation();
			} else if (K_CUSTOM1.equals(oDataAttributeName)) {
				value = patient.getCustomField1();
			} else if (K_CUSTOM2.equals(oDataAttributeName)) {
				value = patient.getCustomField2();
			} else if (K_CUSTOM3.equals(oDataAttributeName)) {
				value = patient.getCustomField3();
			} else if (K_CUSTOM4.equals(oDataAttributeName)) {
				value = patient.getCustomField4();
			} else if (K_DRG_ACTUAL_VALUE.equals(oDataAttributeName)) {
				// The Integer from the getter is returned unchanged as the Object result; a
				// boolean-valued key gives back the Boolean in the same way.
				value = patient.getDrgActualValue();
			} else if (K_DRG_CODE.equals(oDataAttributeName)) {
				value = patient.getDrgCode();
			} else if (K_DRG_LOWER_TRIM.equals(oDataAttributeName)) {
				value = patient.getDrgLowerTrim();
			} else if (K_DRG_MIDDLE_TRIM.equals(oDataAttributeName)) {
				value = patient.getDrgMiddleTrim();
			} else if (K_DRG_UPPER_TRIM.equals(oDataAttributeName)) {
				value = patient.getDrgUpperTrim();
			} else if (K_FAV_COLOR_CODE.equals(oDataAttributeName)) {
				value = patient.getFavoriteColorCode();
			} else if (K_FIRST_HOSPITALIZATION_DATE.equals(oDataAttributeName)) {
				value = patient.getFirstHospitalizationDate();
			} else if (K_FIRST_LINE.equals(oDataAttributeName)) {
				value = patient.getFirstLine();
			} else if (K_SECOND_LINE.equals(oDataAttributeName)) {
				value = patient.getSecondLine();
			} else if (K_THIRD_LINE.equals(oDataAttributeName)) {
				value = patient.getThirdLine();
			} else if (K_FREE_TEXT_LABEL.equals(oDataAttributeName)) {
				value = patient.getFreeTextLabel();
			} else if (K_GENDER.equals(oDataAttributeName)) {
				value = patient.getGender();
			} else if (K_GROUPING_INFO.equals(oDataAttributeName)) {
				value = patient.getGroupingInfo();
			} else if (K_HAS_NEW_DOCUMENTS.equals(oDataAttributeName)) {
				value = patient.hasNewDocuments();
			} else if (K_HAS_OPEN_PAYMENTS.equals(oDataAttributeName)) {
				value = patient.hasOpenPayments();
			} else if (K_HAS_PHOTO.equals(oDataAttributeName)) {
				value = patient.hasPhoto();
			} else if (K_HAS_PRIVATE_INSURANCE.equals(oDataAttributeName)) {
				value = patient.hasPrivateInsurance();
			} else if (K_LAST_OPERTATION_DATE.equals(oDataAttributeName)) {
				value = patient.getLastOperationDate();
			} else if (K_NAME_LABEL.equals(oDataAttributeName)) {
				value = patient.getNameLabel();
			} else if (K_NEEDS_ATTENTION.equals(oDataAttributeName)) {
				value = patient.needsAttention();
			} else if (K_RELIGION.equals(oDataAttributeName)) {
				value = patient.getReligion();
			} else if (K_WARD_ID.equals(oDataAttributeName)) {
				value = patient.getWardId();
			} else if (K_STATUS_COLOR_CODE.equals(oDataAttributeName)) {
				value = patient.getStatusColorCode();
			} else if (K_STATUS_COLOR_CODE_SHORT_LABEL.equals(oDataAttributeName)) {
				value = patient.getStatusColorCodeShortLabel();
			} else if (K_STATUS_COLOR_CODE_LONG_LABEL.equals(oDataAttributeName)) {
				value = patient.getStatusColorCodeLongLabel();
			} else if (K_FILTER_KEYS.equals(oDataAttributeName)) {
				value = patient.getFilterKeys();
			} else if (K_HAS_TODOS.equals(oDataAttributeName)) {
				// Reads the private field directly, which the anonymous class may do because it is
				// nested in EMRPatient; it yields the same value as hasTodos().
				value = patient.hasTodos;
			} else if (K_HIDE_ALL_DETAIL_DATA.equals(oDataAttributeName)) {
				value = patient.isHideAllDetailDataEnabled();
			} else if (K_IS_ADD_PROGRESS_NOTE_ALLOWED.equals(oDataAttributeName)) {
				value = patient.isAddProgressNoteAllowed();
			} else if (K_IS_ADD_TODO_ALLOWED.equals(oDataAttributeName)) {
				value = patient.isAddTodoAllowed();
			} else if (K_IS_ADD_IMAGE_GROUP_ALLOWED.equals(oDataAttributeName)) {
				value = patient.isAddImageGroupAllowed();
			} else if (K_IS_ADD_MEMO_ALLOWED.equals(oDataAttributeName)) {
				value = patient.isAddMemoAllowed();
			} else if (K_PHOTO_MIME_TYPE.equals(oDataAttributeName)) {
				value = patient.getPhotoMimeType();
			} else if (K_DATE_OF_ADMISSION.equals(oDataAttributeName)) {
				value = patient.getDateOfAdmission();
			} else if (K_INSTITUTION.equals(oDataAttributeName)) {
				value = patient.getInstitution();
			} else if (K_HIDE_PREVIEW_DATA.equals(oDataAttributeName)) {
				value = patient.isHidePreviewDataEnabled();
			} else if (K_HIDE_PREVIEW_DATA_SHORT_TEXT.equals(oDataAttributeName)) {
				value = patient.getPreviewDataShortText();
			} else if (K_HIDE_PREVIEW_DATA_LONG_TEXT.equals(oDataAttributeName)) {
				value = patient.getPreviewDataLongText();
			} else {
				// Reached for any name outside the known keys, including null; callers that probe
				// optional attributes must catch IllegalArgumentException.
				throw new IllegalArgumentException("Error! The OData Attribute name " + "'" + oDataAttributeName + "'" + " cannot be mapped to an entity property.");
			}
			// Only a matched key gets here, so the returned object always comes from one getter.
			return value;
		}
	};

	/**
	 * Every field is a reference type (String, Boolean, Integer or Date), so a property never set
	 * reads as null, not false or zero.
	 */
	private String id;
	private String externalId;
	private String birthdate;
	private String clinicalDescription;
	/**
	 * Neither date is filled by map(DataEntry); they stay null unless set directly.
	 */
	private Date firstHospitalizationDate;
	private Date lastOperationDate;
	private String currentLocation;
	private String gender;
	/**
	 * Boolean wrappers allow a third state, null, distinct from true and false.
	 */
	private Boolean hasPhoto;
	private String wardId;
	private Boolean needsAttention;
	private Boolean hasPrivateInsurance;
	private String freeTextLabel;
	private String nameLabel;
	private Boolean hasOpenPayments;
	private Boolean hasNewDocuments;
	private String groupingInfo;
	/**
	 * Spelled favourite here while the accessors and key use Favorite; the accessors read and
	 * write this one field.
	 */
	private String favouriteColorCode;
	/**
	 * Integer rather than int, so an unknown DRG value can be held as null.
	 */
	private Integer drgActualValue;
	private Integer drgLowerTrim;
	private Integer drgMiddleTrim;
	private Integer drgUpperTrim;
	private String drgCode;
	private String firstLine;
	private String secondLine;
	private String thirdLine;
	private String religion;
	private String customField1;
	private String customField2;
	private String customField3;
	private String customField4;
	private String statusColorCode;
	private String statusColorCodeShortLabel;
	private String statusColorCodeLongLabel;
	private String filterKeys;
	private Boolean hasTodos;
	private Boolean hideAllDetailData;
	private Boolean isAddProgressNoteAllowed;
	private Boolean isAddTodoAllowed;
	private Boolean isAddImageGroupAllowed;
	private Boolean isAddMemoAllowed;
	private String photoMimeType;
	private Date dateOfAdmission;
	private String institution;
	private Boolean hidePreviewData;
	private String previewDataShortText;
	private String previewDataLongText;

	@Override
	public String getId() {
		return id;
	}

	public void setId(final String id) {
		this.id = id;
	}

	@Override
	public String getExternalId() {
		return externalId;
	}

	public void setExternalId(final String externalId) {
		this.externalId = externalId;
	}

	@Override
	public String getBirthdate() {
		return birthdate;
	}

	/**
	 * The birthdate is stored as the given string and never parsed or checked as a date.
	 */
	public void setBirthdate(final String birthDate) {
		this.birthdate = birthDate;
	}

	@Override
	public String getClinicalDescription() {
		return clinicalDescription;
	}

	public void setClinicalDescription(final String clinicalDescription) {
		this.clinicalDescription = clinicalDescription;
	}

	@Override
	public Date getFirstHospitalizationDate() {
		return firstHospitalizationDate;
	}

	public void setFirstHospitalizationDate(final Date firstHospitalizationDate) {
		this.firstHospitalizationDate = firstHospitalizationDate;
	}

	@Override
	public Date getLastOperationDate() {
		return lastOperationDate;
	}

	public void setLastOperationDate(final Date lastOperationDate) {
		this.lastOperationDate = lastOperationDate;
	}

	@Override
	public String getCurrentLocation() {
		return currentLocation;
	}

	public void setCurrentLocation(final String currentLocation) {
		this.currentLocation = currentLocation;
	}

	@Override
	public String getGender() {
		return gender;
	}

	public void setGender(final String gender) {
		this.gender = gender;
	}

	@Override
	public Boolean hasPhoto() {
		return hasPhoto;
	}

	public void setHasPhoto(final Boolean hasPhoto) {
		this.hasPhoto = hasPhoto;
	}

	@Override
	public String getWardId() {
		return wardId;
	}

	public void setWardId(final String wardId) {
		this.wardId = wardId;
	}

	@Override
	public Boolean needsAttention() {
		return needsAttention;
	}

	public void setNeedsAttention(final Boolean needsAttention) {
		this.needsAttention = needsAttention;
	}

	@Override
	public Boolean hasPrivateInsurance() {
		return hasPrivateInsurance;
	}

	public void setHasPrivateInsurance(final Boolean hasPrivateInsurance) {
		this.hasPrivateInsurance = hasPrivateInsurance;
	}

	@Override
	public String getFreeTextLabel() {
		return freeTextLabel;
	}

	public void setFreeTextLabel(final String freeTextLabel) {
		this.freeTextLabel = freeTextLabel;
	}

	@Override
	public String getNameLabel() {
		return nameLabel;
	}

	public void setNameLabel(final String nameLabel) {
		this.nameLabel = nameLabel;
	}

	@Override
	public Boolean hasOpenPayments() {
		return hasOpenPayments;
	}

	public void setHasOpenPayments(final Boolean hasOpenPayments) {
		this.hasOpenPayments = hasOpenPayments;
	}

	@Override
	public Boolean hasNewDocuments() {
		return hasNewDocuments;
	}

	public void setHasNewDocuments(final Boolean hasNewDocuments) {
		this.hasNewDocuments = hasNewDocuments;
	}

	@Override
	public String getGroupingInfo() {
		return groupingInfo;
	}

	public void setGroupingInfo(final String groupingInfo) {
		this.groupingInfo = groupingInfo;
	}

	@Override
	public String getFavoriteColorCode() {
		return favouriteColorCode;
	}

	@Override
	public void setFavoriteColorCode(final String favouriteColorCode) {
		this.favouriteColorCode = favouriteColorCode;
	}

	@Override
	public Integer getDrgActualValue() {
		return drgActualValue;
	}

	public void setDrgActualValue(final Integer drgActualValue) {
		this.drgActualValue = drgActualValue;
	}

	@Override
	public Integer getDrgLowerTrim() {
		return drgLowerTrim;
	}

	public void setDrgLowerTrim(final Integer drgLowerTrim) {
		this.drgLowerTrim = drgLowerTrim;
	}

	@Override
	public Integer getDrgMiddleTrim() {
		return drgMiddleTrim;
	}

	public void setDrgMiddleTrim(final Integer drgMiddleTrim) {
		this.drgMiddleTrim = drgMiddleTrim;
	}

	@Override
	public Integer getDrgUpperTrim() {
		return drgUpperTrim;
	}

	public void setDrgUpperTrim(final Integer drgUpperTrim) {
		this.drgUpperTrim = drgUpperTrim;
	}

	@Override
	public String getDrgCode() {
		return drgCode;
	}

	public void setDrgCode(final String drgCode) {
		this.drgCode = drgCode;
	}

	@Override
	public String getFirstLine() {
		return firstLine;
	}

	public void setFirstLine(final String firstLine) {
		this.firstLine = firstLine;
	}

	@Override
	public String getSecondLine() {
		return secondLine;
	}

	public void setSecondLine(final String secondLine) {
		this.secondLine = secondLine;
	}

	@Override
	public String getThirdLine() {
		return thirdLine;
	}

	public void setThirdLine(final String thirdLine) {
		this.thirdLine = thirdLine;
	}

	@Override
	public String getReligion() {
		return religion;
	}

	public void setReligion(final String religion) {
		this.religion = religion;
	}

	@Override
	public String getCustomField1() {
		return customField1;
	}

	public void setCustomField1(final String customField1) {
		this.customField1 = customField1;
	}

	@Override
	public String getCustomField2() {
		return customField2;
	}

	public void setCustomField2(final String customField2) {
		this.customField2 = customField2;
	}

	@Override
	public String getCustomField3() {
		return customField3;
	}

	public void setCustomField3(final String customField3) {
		this.customField3 = customField3;
	}

	@Override
	public String getCustomField4() {
		return customField4;
	}

	public void setCustomField4(final String customField4) {
		this.customField4 = customField4;
	}

	@Override
	public String getStatusColorCode() {
		return statusColorCode;
	}

	public void setStatusColorCode(String statusColorCode) {
		this.statusColorCode = statusColorCode;
	}

	@Override
	public String getStatusColorCodeShortLabel() {
		return statusColorCodeShortLabel;
	}

	public void setStatusColorCodeShortLabel(String statusColorCodeShortLabel) {
		this.statusColorCodeShortLabel = statusColorCodeShortLabel;
	}

	@Override
	public String getStatusColorCodeLongLabel() {
		return statusColorCodeLongLabel;
	}

	public void setStatusColorCodeLongLabel(String statusColorCodeLongLabel) {
		this.statusColorCodeLongLabel = statusColorCodeLongLabel;
	}

	@Override
	public String getFilterKeys() {
		return filterKeys;
	}

	/**
	 * The filter keys stay one string exactly as given; nothing here splits or parses them.
	 */
	public void setFilterKeys(String keys) {
		this.filterKeys = keys;
	}

	@Override
	public Boolean isHideAllDetailDataEnabled() {
		return hideAllDetailData;
	}

	/**
	 * Stores into hideAllDetailData; the name pairs with the getter isHideAllDetailDataEnabled
	 * rather than following the field name.
	 */
	public void setIsHideAllDetailDataEnabled(Boolean hideData) {
		this.hideAllDetailData = hideData;
	}

	@Override
	public Boolean isAddProgressNoteAllowed() {
		return isAddProgressNoteAllowed;
	}

	public void setIsAddProgressNoteAllowed(Boolean allowed) {
		this.isAddProgressNoteAllowed = allowed;
	}

	@Override
	public Boolean isAddTodoAllowed() {
		return isAddTodoAllowed;
	}

	public void setIsAddTodoAllowed(Boolean allowed) {
		this.isAddTodoAllowed = allowed;
	}

	@Override
	public Boolean isAddImageGroupAllowed() {
		return isAddImageGroupAllowed;
	}

	public void setIsAddImageGroupAllowed(Boolean allowed) {
		this.isAddImageGroupAllowed = allowed;
	}

	@Override
	public Boolean isAddMemoAllowed() {
		return isAddMemoAllowed;
	}

	public void setIsAddMemoAllowed(Boolean allowed) {
		this.isAddMemoAllowed = allowed;
	}

	@Override
	public Boolean hasTodos() {
		return hasTodos;
	}

	public void setHasTodos(Boolean hasTodos) {
		this.hasTodos = hasTodos;
	}

	@Override
	public String getPhotoMimeType() {
		return photoMimeType;
	}

	public void setPhotoMimeType(String type) {
		this.photoMimeType = type;
	}

	@Override
	public Date getDateOfAdmission() {
		return dateOfAdmission;
	}

	public void setDateOfAdmission(Date date) {
		this.dateOfAdmission = date;
	}

	@Override
	public String getInstitution() {
		return institution;
	}

	public void setInstitution(String institution) {
		this.institution = institution;
	}

	@Override
	public Boolean isHidePreviewDataEnabled() {
		return hidePreviewData;
	}

	/**
	 * Backs the HidePreviewData flag; the two preview text setters below hold the texts that go
	 * with it.
	 */
	public void setHidePreviewDataEnabled(Boolean hidePreviewData) {
		this.hidePreviewData = hidePreviewData;
	}

	@Override
	public String getPreviewDataShortText() {
		return previewDataShortText;
	}

	public void setPreviewDataShortText(String previewDataShortText) {
		this.previewDataShortText = previewDataShortText;
	}

	@Override
	public String getPreviewDataLongText() {
		return previewDataLongText;
	}

	public void setPreviewDataLongText(String previewDataLongText) {
		this.previewDataLongText = previewDataLongText;
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("Patient:\n");
		b.append("-- Id:                            ").append(id).append("\n");
		b.append("-- Ext-Id:                        ").append(externalId).append("\n");
		b.append("-- Birthadate:                    ").append(birthdate).append("\n");
		b.append("-- ClinicalDesc:                  ").append(clinicalDescription).append("\n");
		b.append("-- First Hospitalization:         ").append(firstHospitalizationDate).append("\n");
		b.append("-- Last Operation:                ").append(lastOperationDate).append("\n");
		b.append("-- Current Location:              ").append(currentLocation).append("\n");
		b.append("-- Gender:                        ").append(gender).append("\n");
		b.append("-- Has Photo:                     ").append(hasPhoto).append("\n");
		b.append("-- Ward ID:                       ").append(wardId).append("\n");
		b.append("-- Needs Attention:               ").append(needsAttention).append("\n");
		b.append("-- Has Private Insurance:         ").append(hasPrivateInsurance).append("\n");
		b.append("-- FreeText Label:                ").append(freeTextLabel).append("\n");
		b.append("-- Name Label:                    ").append(nameLabel).append("\n");
		b.append("-- Has Open Payments:             ").append(hasOpenPayments).append("\n");
		b.append("-- Has New Documents:             ").append(hasNewDocuments).append("\n");
		b.append("-- Grouping Info:                 ").append(groupingInfo).append("\n");
		b.append("-- Favourite Color Code:          ").append(favouriteColorCode).append("\n");
		b.append("-- DRG Actual Value:              ").append(drgActualValue).append("\n");
		b.append("-- DRG Lower Trim:                ").append(drgLowerTrim).append("\n");
		b.append("-- DRG Middle Trim:               ").append(drgMiddleTrim).append("\n");
		b.append("-- DRG Upper Trim:                ").append(drgUpperTrim).append("\n");
		b.append("-- DRG Code:                      ").append(drgCode).append("\n");
		b.append("-- First Line:                    ").append(firstLine).append("\n");
		b.append("-- Second Line:                   ").append(secondLine).append("\n");
		b.append("-- ThirdLine:                     ").append(thirdLine).append("\n");
		b.append("-- Religion:                      ").append(religion).append("\n");
		b.append("-- Custom 1:                      ").append(customField1).append("\n");
		b.append("-- Custom 2:                      ").append(customField2).append("\n");
		b.append("-- Custom 3:                      ").append(customField3).append("\n");
		b.append("-- Custom 4:                      ").append(customField4).append("\n");
		b.append("-- Status Color Code:             ").append(statusColorCode).append("\n");
		b.append("-- Status Color Code Short Label: ").append(statusColorCodeShortLabel).append("\n");
		b.append("-- Status Color Code Long Label:  ").append(statusColorCodeLongLabel).append("\n");
		b.append("-- Has Todos:                     ").append(hasTodos).append("\n");
		b.append("-- Hide All Detail Data:          ").append(hideAllDetailData).append("\n");
		b.append("-- Add Progress Note allowed:     ").append(isAddProgressNoteAllowed).append("\n");
		b.append("-- Add Todo allowed:              ").append(isAddTodoAllowed).append("\n");
		b.append("-- Add Image Group allowed:       ").append(isAddImageGroupAllowed).append("\n");
		b.append("-- Add Memo allowed:              ").append(isAddMemoAllowed).append("\n");
		b.append("-- Photo Mime Type:               ").append(photoMimeType).append("\n");
		b.append("-- Date Of Admission:             ").append(dateOfAdmission).append("\n");
		b.append("-- Institution:                   ").append(institution).append("\n");
		b.append("-- Hide Preview Data:             ").append(hidePreviewData).append("\n");
		b.append("-- Preview Data Short Text:       ").append(previewDataShortText).append("\n");
		b.append("-- Preview Data Long Text:        ").append(previewDataLongText).append("\n");

		// associations is inherited from EMREntity; each entry prints as a header line with its
		// key, then a line with the association's own toString.
		for (Map.Entry<String, DataEntry.Association> entry : associations.entrySet()) {
			String key = entry.getKey();
			DataEntry.Association assoc = entry.getValue();
			b.append("-- ").append("Association(name=").append(key).append("):").append("\n");
			b.append("-- ").append(assoc).append("\n");
		}
		return b.toString();
	}

	public static final class Factory implements EntityFactory<Patient> {
		@Override
		public Patient newEntityInstance() {
			return new EMRPatient();
		}
	}
}
