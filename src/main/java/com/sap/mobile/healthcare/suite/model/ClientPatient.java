package com.sap.mobile.healthcare.suite.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.sap.mobile.healthcare.commons.utils.PatientUtil;
import com.sap.mobile.healthcare.model.services.configuration.WebFacetConfig;
import com.sap.mobile.healthcare.model.services.patients.Patient;
import com.sap.mobile.healthcare.model.services.timeintervals.TimeInterval;
import com.sap.mobile.healthcare.suite.R;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Client side wrapper around a patient that notifies listeners about modifications.
 * 
 */
public class ClientPatient implements Patient
{
	private static final long serialVersionUID = -2292683066069982948L;

	private static final SAPLogger logger = SAPLogger.getCategoryLogger(ClientPatient.class);
	private static final SimpleDateFormat GROUP_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
	private static final DateFormat DEFAULT_FORMATTER = DateFormat.getDateInstance(DateFormat.SHORT);
	private static final String MALE_GENDER_SYMBOL = "\u2642";
	private static final String FEMALE_GENDER_SYMBOL = "\u2640";
	private static final String UNDEFINED_GENDER_SYMBOL = "o";

	/**
	 * Every Patient getter delegates to this instance, so it must be non-null; the constructor
	 * does not check it.
	 */
	private Patient patient = null;
	private Bitmap image = null;
	private List<WebFacetConfig> webFacetConfigs;
	private List<TimeInterval> timeIntervals;
	/**
	 * Shared by all instances and decoded lazily from the first context passed in; the bitmap is
	 * kept for the life of the class.
	 */
	private static Bitmap defaultImage = null;
	/**
	 * Overrides the wrapped patient's grouping info when set; null falls back to the patient's
	 * value.
	 */
	private String groupingInfo;
	private String patientListName;
	/**
	 * Cached on first call and never cleared, so later changes to the patient's birthdate or
	 * gender are not reflected.
	 */
	private String shortPatientAgeGender;
	private DRGLevel drgLevel;
	/**
	 * A HashSet, so adding the same listener twice registers it once and notification order is
	 * unspecified.
	 */
	private Set<ClientPatientListener> listeners;

	/**
	 * listens to changes of the patient
	 * 
	 */
	public static interface ClientPatientListener {
		/**
		 * modification of the ClientPatient
		 * 
		 * @param clientPatient
		 *            the modified client patient
		 */
		public void onPatientModified(ClientPatient clientPatient);
	}

	/**
	 * creating the client patient
	 * 
	 * @param patient
	 *            the patient
	 */
	public ClientPatient(Patient patient) {
		this.patient = patient;
		listeners = new HashSet<>();
	}

	/**
	 * adds a ClientPatientListener to the client patient
	 * 
	 * @param listener
	 *            adds a listener. null listeners are ignored.
	 */
	public void addListener(ClientPatientListener listener) {
		if (listener != null) {
			listeners.add(listener);
		}
	}

	/**
	 * removes a ClientPatientListener from the client patient
	 * 
	 * @param listener
	 *            removes a listener. null listeners are ignored.
	 */
	public void removeListener(ClientPatientListener listener) {
		if (listener != null) {
			listeners.remove(listener);
		}
	}

	/**
	 * Returns the name label for a given patient that is optimized for using as a patient header.
	 * 
	 * @param nullValueString
	 *            The string to be used if the name is empty
	 * @return the patient name label for the header
	 */
	public String getPatientHeaderNameLabel(String nullValueString) {
		return PatientUtil.getPatientHeaderNameLabel(patient, nullValueString);
	}

	/**
	 * Returns the name label for a given patient that is optimized for using as a patient list item name.
	 * 
	 * @param nullValueString
	 *            The string to be used if the name is empty
	 * @return the patient name label for the list
	 */
	public String getPatientListNameLabel(String nullValueString) {

		// The nullValueString of the first call is baked into the cache; later calls with another
		// fallback string get the first result.
		if (patientListName == null) {
			this.patientListName = PatientUtil.getPatientListNameLabel(patient.getFirstLine(), patient.getGender(),
					patient.getBirthdate(), nullValueString);
		}
		return this.patientListName;
	}

	/**
	 * Returns the short age & gender label
	 * 
	 * @return the shortAgeGender label
	 */
	public String getPatientShortAgeGenderLabel() {

		if (this.shortPatientAgeGender == null) {
			this.shortPatientAgeGender = PatientUtil.getPatientShortAgeGenderLabel(patient);
		}
		return this.shortPatientAgeGender;

	}

	@Override
	public String getBirthdate() {

		return this.patient.getBirthdate();
	}

	@Override
	public String getClinicalDescription() {

		return this.patient.getClinicalDescription();
	}

	@Override
	public String getCurrentLocation() {

		return this.patient.getCurrentLocation();
	}

	@Override
	public String getCustomField1() {

		return this.patient.getCustomField1();
	}

	@Override
	public String getCustomField2() {

		return this.patient.getCustomField2();
	}

	@Override
	public String getCustomField3() {

		return this.patient.getCustomField3();
	}

	@Override
	public String getCustomField4() {

		return this.patient.getCustomField4();
	}

	@Override
	public Date getDateOfAdmission() {

		return this.patient.getDateOfAdmission();
	}

	@Override
	public Integer getDrgActualValue() {

		return this.patient.getDrgActualValue();
	}

	/**
	 * Derives a level from the actual value against the middle and upper trims and caches it; the
	 * lower trim is not used.
	 */
	public DRGLevel getDRG() {

		if (this.drgLevel == null) {
			// Stays 0 (NONE) only when all three values are zero, since the last branch covers
			// every remaining case.
			int intDrgLevel = 0; // corresponds to DRGLevel.NONE

			// These Integer getters are unboxed here, so a null actual value or trim throws
			// NullPointerException.
			int actualValue = this.getDrgActualValue();
			int middleTrim = this.getDrgMiddleTrim();
			int upperTrim = this.getDrgUpperTrim();

			// Example with middle 5, upper 10: actual 3 gives LOW, 7 gives MID, 10 or more gives
			// HIGH; all zeros give NONE.
			if ((actualValue == 0) && (middleTrim == 0) && (upperTrim == 0)) {
				intDrgLevel = 0;
			} else if (actualValue < middleTrim) {
				intDrgLevel = 1;
			} else if (actualValue < upperTrim) {
				intDrgLevel = 2;
			} else if (actualValue >= upperTrim) {
				intDrgLevel = 3;
			}
			// Cached after the first call, so changes to the underlying DRG values later are not
			// picked up.
			this.drgLevel = DRGLevel.fromValue(intDrgLevel);
		}
		return this.drgLevel;
	}

	@Override
	public String getDrgCode() {

		return this.patient.getDrgCode();
	}

	@Override
	public Integer getDrgLowerTrim() {

		return this.patient.getDrgLowerTrim();
	}

	@Override
	public Integer getDrgMiddleTrim() {

		return this.patient.getDrgMiddleTrim();
	}

	@Override
	public Integer getDrgUpperTrim() {

		return this.patient.getDrgUpperTrim();
	}

	@Override
	public String getExternalId() {

		return this.patient.getExternalId();
	}

	@Override
	public String getFavoriteColorCode() {

		return this.patient.getFavoriteColorCode();
	}

	@Override
	public Date getFirstHospitalizationDate() {

		return this.patient.getFirstHospitalizationDate();
	}

	@Override
	public String getFirstLine() {

		return this.patient.getFirstLine();
	}

	@Override
	public String getFreeTextLabel() {

		return this.patient.getFreeTextLabel();
	}

	@Override
	public String getGender() {

		return this.patient.getGender();
	}

	@Override
	public String getGroupingInfo() {

		return this.groupingInfo == null ? this.patient.getGroupingInfo() : this.groupingInfo;
	}

	@Override
	public String getId() {

		return this.patient.getId();
	}

	@Override
	public Date getLastOperationDate() {
		return this.patient.getLastOperationDate();
	}

	@Override
	public String getNameLabel() {
		return this.patient.getNameLabel();
	}

	@Override
	public String getPhotoMimeType() {
		return this.patient.getPhotoMimeType();
	}

	@Override
	public String getReligion() {
		return this.patient.getReligion();
	}

	@Override
	public String getSecondLine() {
		return this.patient.getSecondLine();
	}

	@Override
	public String getThirdLine() {
		return this.patient.getThirdLine();
	}

	@Override
	public String getWardId() {
		return this.patient.getWardId();
	}

	@Override
	public Boolean hasNewDocuments() {
		return this.patient.hasNewDocuments();
	}

	@Override
	public Boolean hasOpenPayments() {
		return this.patient.hasOpenPayments();
	}

	@Override
	public Boolean hasPhoto() {
		return this.patient.hasPhoto();
	}

	@Override
	public Boolean hasTodos() {
		return this.patient.hasTodos();
	}

	@Override
	public Boolean hasPrivateInsurance() {
		return this.patient.hasPrivateInsurance();
	}

	@Override
	public Boolean needsAttention() {
		return this.patient.needsAttention();
	}

	public Bitmap getImage() {
		return image;
	}

	public void setImage(Bitmap image) {
		this.image = image;
		// Listeners are notified only for a non-null image; clearing the image with null is
		// silent.
		if (this.image != null) {
			// copy listeners to not trigger another event if the callback wants
			// to remove itself or a re-click adds another callback during this
			// sync call back
			Set<ClientPatientListener> listenersCopy = new HashSet<ClientPatientListener>(listeners);
			for (ClientPatientListener listener : listenersCopy) {
				// notify photo callback, to react on downloaded image
				listener.onPatientModified(this);
			}
		}
	}

	public Patient getPatient() {
		return patient;
	}

	/**
	 * compares Firstline, second line and third line of the patient for possible match of the filter string
	 * 
	 * @param filter
	 *            the filterString
	 * @return true if filer string matches at least one of the firstline, secondLine, or third line strings of the
	 *         patient, false otherwise.
	 */
	public boolean matchesFilter(String filter) {
		// Case-insensitive substring match on the three display lines; a null filter throws, and
		// an empty filter matches any patient with at least one non-null line.
		if (this.getFirstLine() != null && this.getFirstLine().toLowerCase().contains(filter.toLowerCase())
				|| this.getSecondLine() != null && this.getSecondLine().toLowerCase().contains(filter.toLowerCase())
				|| this.getThirdLine() != null && this.getThirdLine().toLowerCase().contains(filter.toLowerCase())) {
			return true;
		}

		return false;
	}

	/**
	 * 
	 * @return the saved list of web facet configs.
	 */
	public List<WebFacetConfig> getWebFacetConfigs() {
		return this.webFacetConfigs;
	}

	/**
	 * saves a list of web facets<br>
	 * if a list is already set it gets overwritten.
	 * 
	 * @param webFacetConfigs
	 *            the list of web facet configs to save.
	 */
	public void setWebFacetConfigs(List<WebFacetConfig> webFacetConfigs) {
		this.webFacetConfigs = webFacetConfigs;
	}

	/**
	 * tries to find the web facet config that matches the given id.
	 * 
	 * @param facetid
	 *            the id of the facet to retrieve.
	 * @return the web facet config that matches the given ID, or null if no web facets are saved or no matching facet
	 *         could be found.
	 */
	public WebFacetConfig getWebFacetConfig(String facetid) {
		if (this.webFacetConfigs != null) {
			for (WebFacetConfig cfg : this.webFacetConfigs) {
				// A config with a null id throws here; the first matching config wins when ids
				// repeat.
				if (cfg.getId().equals(facetid)) {
					return cfg;
				}
			}
		}

		return null;
	}

	/**
	 * @return the saved time intervals
	 */
	public List<TimeInterval> getTimeIntervals() {
		return this.timeIntervals;
	}

	/**
	 * overwrite the set of time intervals
	 * 
	 * @param newTimeIntervals
	 *            the new saved time intervals. or null, if you want to reset it
	 */
	public void setTimeIntervals(List<TimeInterval> newTimeIntervals) {
		this.timeIntervals = newTimeIntervals;
	}

	/**
	 * Listeners are notified on every call, even when the color code is unchanged.
	 */
	@Override
	public void setFavoriteColorCode(String colorCode) {
		// modified favorite color
		this.patient.setFavoriteColorCode(colorCode);

		// copy listeners to not trigger another event if the callback wants
		// to remove itself or a re-click adds another callback during this
		// sync call back
		Set<ClientPatientListener> listenersCopy = new HashSet<ClientPatientListener>(listeners);
		for (ClientPatientListener listener : listenersCopy) {
			// notify callback, that patient data modified
			listener.onPatientModified(this);
		}
	}

	/**
	 * Listeners are not notified of grouping changes, unlike color and image changes.
	 */
	public void setGroupingInfo(String group) {

		this.groupingInfo = group;
	}

	@Override
	public String getStatusColorCode() {

		return this.patient.getStatusColorCode();
	}

	@Override
	public String getStatusColorCodeShortLabel() {

		return this.patient.getStatusColorCodeShortLabel();
	}

	@Override
	public String getStatusColorCodeLongLabel() {

		return this.patient.getStatusColorCodeLongLabel();
	}

	/**
	 * Returns the formatted birthdate
	 * 
	 * @return formatted birthdate
	 */
	public String getFormattedBirthdate() {

		return PatientUtil.getFormattedBirthdate(this.patient);
	}

	/**
	 * Checks if the given patient has birthdate.
	 * 
	 * @return true if a birthdate is set, false otherwise
	 */
	private boolean hasBirthdate() {

		return PatientUtil.hasBirthdate(this.patient);
	}

	/**
	 * Gets the age of the patient in years.
	 * 
	 * @return age of the patient in years.
	 */
	public int getAge() {

		return PatientUtil.getAge(this.patient);
	}

	@Override
	public String getFilterKeys() {

		return this.patient.getFilterKeys();
	}

	@Override
	public Boolean isHideAllDetailDataEnabled() {

		return this.patient.isHideAllDetailDataEnabled();
	}

	@Override
	public Boolean isAddProgressNoteAllowed() {

		return this.patient.isAddProgressNoteAllowed();
	}

	@Override
	public Boolean isAddTodoAllowed() {

		return this.patient.isAddTodoAllowed();
	}

	@Override
	public Boolean isAddMemoAllowed() {

		return this.patient.isAddMemoAllowed();
	}

	@Override
	public Boolean isAddImageGroupAllowed() {

		return this.patient.isAddImageGroupAllowed();
	}

	public String getGenderUnicode() {
		return PatientUtil.getGenderUnicode(patient);
	}

	/**
	 * gets the default (unknown person) image
	 * 
	 * @param context
	 *            the context (ApplicationContext) of the application
	 * @return the bitmap for the unknown person
	 */
	public Bitmap getDefaultImage(Context context) {
		// Not synchronized; concurrent first calls may each decode the resource, with the last
		// assignment kept.
		if (ClientPatient.defaultImage == null) {
			ClientPatient.defaultImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.unknownperson);
		}
		return ClientPatient.defaultImage;
	}

	@Override
	public String getInstitution() {
		return this.patient.getInstitution();
	}

	@Override
	public Boolean isHidePreviewDataEnabled() {
		return this.patient.isHidePreviewDataEnabled();
	}

	@Override
	public String getPreviewDataShortText() {
		return this.patient.getPreviewDataShortText();
	}

	@Override
	public String getPreviewDataLongText() {
		return this.patient.getPreviewDataLongText();
	}

}
