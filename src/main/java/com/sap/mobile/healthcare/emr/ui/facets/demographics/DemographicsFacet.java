package com.sap.mobile.healthcare.emr.ui.facets.demographics;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.sap.mobile.healthcare.commons.branding.BrandingManager;
import com.sap.mobile.healthcare.commons.capture.CaptureDataNotificationCenter;
import com.sap.mobile.healthcare.emr.ui.facets.demographics.DemographicsAdapter.Entry;
import com.sap.mobile.healthcare.emr.ui.facets.demographics.DemographicsAdapter.Type;
import com.sap.mobile.healthcare.emr.ui.facets.demographics.capture.MemoCaptureListener;
import com.sap.mobile.healthcare.facets.FacetContext;
import com.sap.mobile.healthcare.facets.base.BaseDetailFacet;
import com.sap.mobile.healthcare.model.Model;
import com.sap.mobile.healthcare.model.UserSession;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.services.allergies.AllergiesService;
import com.sap.mobile.healthcare.model.services.allergies.Allergy;
import com.sap.mobile.healthcare.model.services.contacts.Contact;
import com.sap.mobile.healthcare.model.services.contacts.ContactsService;
import com.sap.mobile.healthcare.model.services.employers.Employer;
import com.sap.mobile.healthcare.model.services.employers.EmployersService;
import com.sap.mobile.healthcare.model.services.insurances.Insurance;
import com.sap.mobile.healthcare.model.services.insurances.InsurancesService;
import com.sap.mobile.healthcare.model.services.memos.Memo;
import com.sap.mobile.healthcare.model.services.memos.MemosService;
import com.sap.mobile.healthcare.model.services.nextofkin.NextOfKin;
import com.sap.mobile.healthcare.model.services.nextofkin.NextOfKinService;
import com.sap.mobile.healthcare.model.services.patients.Patient;
import com.sap.mobile.healthcare.model.services.physicians.Physician;
import com.sap.mobile.healthcare.model.services.physicians.PhysiciansService;
import com.sap.mobile.healthcare.model.services.risks.Risk;
import com.sap.mobile.healthcare.model.services.risks.RisksService;
import com.sap.mobile.healthcare.util.logging.SAPLogManager;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * <p>
 * This facet shows demographic information of a patient such as personal data, allergies,
 * risks, insurances, next of kin, physicians and employers. Each block gets a header; blocks
 * without data show a 'no information' entry.
 * </p>
 * 
 */
public class DemographicsFacet extends BaseDetailFacet<Void> implements MemoCaptureListener{

    // Logging.
    private final static SAPLogger logger = SAPLogManager
            .getCategoryLogger(DemographicsFacet.class);

    // Role ids.
    private final static String FAMILY_DOCTOR_ROLE_ID = "2";
    private final static String ADMITTING_DOCTOR_ROLE_ID = "1";
    private final static String REFERRING_DOCTOR_ROLE_ID = "5";

    public final static String FACETID_DEMOGRAPHICS = "demographics";

    // List view containing the grand total list of information.
    private ListView listView;

    // Internal list adapter.
    private DemographicsAdapter adapter;

    // Resources.
    private List<Allergy> allergies;
    private List<Risk> risks;
    private List<Contact> contacts;
    private List<Employer> employers;
    private List<Insurance> insurances;
    private List<NextOfKin> nextOfKinInformation;
    private List<Physician> physicians;
    private List<Memo> memos;

    // Date formats
    private final static DateFormat DEFAULT_DATE_FORMAT = DateFormat
            .getDateInstance(DateFormat.MEDIUM);

    // Brackets and general characters used to create the strings.

    private final static String BRACKET_OPEN = "(";
    private final static String BRACKET_CLOSE = ")";
    private final static String COMMA = ", ";

    /**
     * {@inheritDoc}
     */
    @Override
    protected Void loadData(FacetContext facetContext) throws Exception {
        // Load resources.
        // Get required services.
        BrandingManager brandingManager = facetFramework.getBrandingManager();
        Model model = facetFramework.getModel();
        UserSession userSession = model.getUserSession();

        Patient patient = facetContext.getPatient();

        // Create the adapter for later usage
        adapter = new DemographicsAdapter(this.getActivity(), userSession, brandingManager, patient);

        try {
            AllergiesService allergiesService = model.getService(AllergiesService.class);
            RisksService risksService = model.getService(RisksService.class);
            ContactsService contactService = model.getService(ContactsService.class);
            EmployersService employerService = model.getService(EmployersService.class);
            InsurancesService insuranceService = model.getService(InsurancesService.class);
            NextOfKinService nextOfKinService = model.getService(NextOfKinService.class);
            PhysiciansService physicianService = model.getService(PhysiciansService.class);
            MemosService memoService = model.getService(MemosService.class);

            // Memos are fetched only when the service reports them available; otherwise the field
            // stays null and addMemo adds no block.
            if (memoService.memosAvailable()) {
                memos = memoService.getMemos(patient);
            }

            // Risks are fetched only when supported; a null result later shows the 'no
            // information' entry under the risks header instead of failing the load.
            if (risksService.risksAvailable()) {
                risks = risksService.getRisks(patient);
            }
            allergies = allergiesService.getAllergies(patient);
            contacts = contactService.getContacts(patient);
            employers = employerService.getEmployers(patient);
            insurances = insuranceService.getInsurances(patient);
            nextOfKinInformation = nextOfKinService.getNextOfKinInformation(patient);
            physicians = physicianService.getPhysicians(patient);
        } catch (ServiceException exception) {

            // The error is logged before being rethrown, so the failing service call is recorded
            // even though the caller ends the load.
            logger.error("Error retrieving demographics data.", exception);

            // Without the basic data the facet cannot be shown, so the loading is aborted.
            throw exception;
        }
        
        // Allergies, contacts, employers, insurances, next of kin and physicians must be non-null
        // or loading fails with an exception; memos and risks may stay null when their services
        // report them unavailable.
        checkLoadedData();
        return null;
        
    }
    
    @Override
    protected View getFacetContentView(LayoutInflater inflater,
            ViewGroup container) {
        View contentView = inflater.inflate(R.layout.demographics, null);

        // Init our list view.
        listView = (ListView) contentView.findViewById(R.id.list);

        // Avoid this fading.
        listView.setVerticalFadingEdgeEnabled(false);

        return contentView;
    }
    
    /**
     * Check for availability and validity of data.
     */
    private void checkLoadedData() throws Exception {
        // Check for not null resources.
        if (allergies == null) {
            logger.error("Error! Loaded allergies are null.");
            throw new Exception("Error! Loaded allergies are null.");

        } else {
            logger.info("Got allergies: " + allergies.size());
        }

        // Missing risks only produce a warning, unlike the other resources, because the risks
        // service may be unavailable on the server.
        if (risks == null) {
            logger.warn("Warning! Loaded risks are null. Possibly the server does not support them.");
        } else {
            logger.info("Got risks: " + risks.size());
        }

        if (contacts == null) {
            logger.error("Error! Loaded contacts are null.");
            throw new Exception("Error! Loaded contacts are null.");

        } else {
            logger.info("Got contacts: " + this.contacts.size());
        }

        if (employers == null) {
            logger.error("Error! Loaded employers are null.");
            throw new Exception("Error! Loaded employers are null.");

        } else {
            logger.info("Got employers: " + employers.size());
        }

        if (insurances == null) {
            logger.error("Error! Loaded insurances are null.");
            throw new Exception("Error! Loaded insurances are null.");

        } else {
            logger.info("Got insurances: " + this.insurances.size());
        }

        if (nextOfKinInformation == null) {
            logger.error("Error! Loaded next of kin information is null.");
            throw new Exception("Error! Loaded next of kin information is null.");

        } else {
            logger.info("Got next of kins " + nextOfKinInformation.size());
        }

        if (physicians == null) {
            logger.error("Error! Loaded physicians are null.");
            throw new Exception("Error! Loaded physicians are null.");

        } else {
            logger.info("Got physicians: " + physicians.size());
        }

    }

    /**
     * Set up the adapter.
     */
    private void fillAdapter() {
        // Memo.
        addMemo();

        // Add patient information.
        addPatientInfos();

        // Add allergies.
        addAllergies(allergies);
        
        // Add risks.
        addRisks(risks);

        // Add insurances.
        addInsurances(insurances);

        // Add next of kin information.
        addNextOfKinInformation(nextOfKinInformation);
        
        // Add information about physicians.
        addPhysicians(physicians);

        // Add employer information.
        addEmployers(employers);
    }

    /**
     * Adds the memo header and entry only when at least one memo exists; with no memos the list
     * starts with the patient block.
     */
    private void addMemo() {
        // Only the first memo is shown.
        if (memos != null && !memos.isEmpty()) {
            // Only the first memo is shown, and onDataUpdated relies on this by inserting new
            // memos at index 0.
            Memo memo = memos.get(0);

            // Create a list of entries.
            List<DemographicsAdapter.BaseEntry> memoEntries = new ArrayList<DemographicsAdapter.BaseEntry>();

            // Add the one memo entry.
            memoEntries.add(new DemographicsAdapter.Entry(
                    R.string.data_capture_personal_note, memo.getText(), Type.MEMO));

            // Add the header - despite information are about a memo. As we show only this memo in an own layout,
            // a special header is required.
            adapter.addHeader(new DemographicsAdapter.HeaderEntry(
                    R.string.data_capture_personal_note));

            // Add all the entries to the adapter.
            adapter.addAll(memoEntries);
        }
}

    private void addPhysicians(List<Physician> physicians) {

        // Header.
        adapter.addHeader(new DemographicsAdapter.HeaderEntry(
                R.string.demographics_doctors_title));

        // Null and empty lists are treated the same: the header stays and a single 'no
        // information' entry follows it.
        if (physicians == null || physicians.isEmpty()) {

            // If there aren't any providers, showing a nice no information
            // entry is an appropriate solution.
            showNoInformationEntry();

        } else {

            // Create a list of all entries.
            List<DemographicsAdapter.BaseEntry> physicianEntries = new ArrayList<DemographicsAdapter.BaseEntry>();

            for (Physician physician : physicians) {

                // Get information.
                String name = physician.getName();

                String roleId = physician.getRoleId();
                String roleName = physician.getRoleName();

                String phone = physician.getPhone1();

                // Make some check easier.
                boolean phoneChecked = (phone == null || phone.isEmpty()) ? false : true;
                // A role name that is present takes priority over the role id; the role id only
                // picks among the fixed labels when no name is given.
                boolean roleNameProvided = (roleName != null && !roleName.isEmpty()) ? true : false;
                // Role ids are compared as exact strings, so an id with surrounding spaces falls
                // through to the default role label.
                boolean roleIdProvided = roleId != null && !roleId.isEmpty() ? true : false;

                // We check different case of role information provided.
                if (roleNameProvided) {
                    // Role name is always the preference.
                    physicianEntries.add(new DemographicsAdapter.Entry(roleName, checkString(name),
                            Type.NONE));

                } else if (roleIdProvided) {

                    // Otherwise check the reference role ids for the first three specified types.
                    if (roleId.equals(REFERRING_DOCTOR_ROLE_ID)) {
                        physicianEntries.add(new DemographicsAdapter.Entry(
                                R.string.demographics_doctors_referring_doctor, checkString(name),
                                Type.NONE));

                    } else if (roleId.equals(ADMITTING_DOCTOR_ROLE_ID)) {
                        physicianEntries.add(new DemographicsAdapter.Entry(
                                R.string.demographics_doctors_admitting_doctor, checkString(name),
                                Type.NONE));

                    } else if (roleId.equals(FAMILY_DOCTOR_ROLE_ID)) {
                        physicianEntries.add(new DemographicsAdapter.Entry(
                                R.string.demographics_doctors_family_doctor, checkString(name),
                                Type.NONE));

                    } else {
                        // Any role id other than the referring, admitting and family ids gets the
                        // generic doctor label.
                        physicianEntries.add(new DemographicsAdapter.Entry(
                                R.string.demographics_doctors_default_doctor_role,
                                checkString(name), Type.NONE));
                    }

                } else {
                    // Otherwise just indicate that its a generic physician.
                    physicianEntries.add(new DemographicsAdapter.Entry(
                            R.string.demographics_doctors_default_doctor_role, checkString(name),
                            Type.NONE));
                }

                // Set static rows for phone information.
                Type typePhone1 = (phoneChecked) ? Type.PHONE : Type.NONE;

                // Each physician always gets a phone row; it is only clickable as a phone entry
                // when a non-empty number exists, otherwise it shows the 'no information' text.
                physicianEntries.add(new DemographicsAdapter.Entry(R.string.demographics_phone,
                        checkString(phone), typePhone1));

            }

            // Add all the entries to the adapter.
            adapter.addAll(physicianEntries);
        }

    }

    private void addEmployers(List<Employer> employers) {
        // Employers.
        adapter.addHeader(new DemographicsAdapter.HeaderEntry(
                R.string.demographics_employers_title));

        // Only the first entry is used.
        if (employers != null && !employers.isEmpty()) {

            // Only the first employer is shown; further employers in the list are ignored.
            Employer employer = employers.get(0);

            String name = employer.getName();

            // Create a list of entries.
            List<DemographicsAdapter.BaseEntry> employerEntries = new ArrayList<DemographicsAdapter.BaseEntry>();

            // Employer name.
            employerEntries.add(new DemographicsAdapter.Entry(
                    R.string.demographics_employers_employer, checkString(name), Type.NONE));

            // Add all the entries to the adapter.
            adapter.addAll(employerEntries);

        } else {
            // Show empty entry on missing information.
            showNoInformationEntry();
        }

    }

    /**
     * Adds a no information entry to the list view.
     */
    private void showNoInformationEntry() {
        // The empty label keeps the row under the current header while the value carries the 'no
        // information' message.
        Entry noInfo = new DemographicsAdapter.Entry("", getString(R.string.demographics_noinformation),
                Type.NONE);
        adapter.addEntry(noInfo);
    }

    private void addNextOfKinInformation(List<NextOfKin> nextOfKinInformation) {
        adapter.addHeader(new DemographicsAdapter.HeaderEntry(
                R.string.demographics_nextofkin_title));

        if (nextOfKinInformation == null || nextOfKinInformation.isEmpty()) {

            // Show empty entry on missing information.
            showNoInformationEntry();

        } else {

            // Only the first entry is used.
            NextOfKin nextOfKin = nextOfKinInformation.get(0);

            // Only the first next of kin is used, and each of its five rows is always added, with
            // 'no information' for missing values.
            String name = nextOfKin.getName();
            String relationship = nextOfKin.getRelationshipType();

            String phone = nextOfKin.getPhone();
            String email = nextOfKin.getEmail();
            String address = nextOfKin.getAddress();

            // Make it shorter.
            boolean phoneprovided = (phone != null && !phone.isEmpty()) ? true : false;
            boolean emailprovided = (email != null && !email.isEmpty()) ? true : false;
            boolean addressprovided = (address != null && !address.isEmpty()) ? true : false;

            // Create a list of entries.
            List<DemographicsAdapter.BaseEntry> nextOfKinEntries = new ArrayList<DemographicsAdapter.BaseEntry>();

            // Name.
            nextOfKinEntries.add(new DemographicsAdapter.Entry(R.string.demographics_nextofkin_name,
                    checkString(name), Type.NONE));

            // Relationship.
            nextOfKinEntries.add(new DemographicsAdapter.Entry(
                    R.string.demographics_nextofkin_relationship, checkString(relationship),
                    Type.NONE));

            // Phone.
            Type phoneEntryType = (phoneprovided) ? Type.PHONE : Type.NONE;
            // Phone, mail and address rows get an actionable type only when the value is
            // non-empty, so an empty value is never offered as a link.
            nextOfKinEntries.add(new DemographicsAdapter.Entry(R.string.demographics_phone,
                    checkString(phone), phoneEntryType));

            // Mail.
            Type mailEntryType = (emailprovided) ? Type.MAIL : Type.NONE;
            nextOfKinEntries.add(new DemographicsAdapter.Entry(R.string.demographics_nextofkin_email,
                    checkString(email), mailEntryType));

            // Address.
            Type addressEntryType = (addressprovided) ? Type.ADDRESS : Type.NONE;
            nextOfKinEntries.add(new DemographicsAdapter.Entry(
                    R.string.demographics_nextofkin_address, checkString(address),
                    addressEntryType));

            // Add entries to adapter.
            adapter.addAll(nextOfKinEntries);
        }
    }

    private void addPatientInfos() {

        // Get the patient object.
        Patient patient = facetContext.getPatient();

        // We check the required fields that we get valid content. If not, we will 'construct' some sort of message.

        // Extract information from patient.
        adapter.addHeader(new DemographicsAdapter.HeaderEntry(
                R.string.demographics_patientinfo_title));

        // Name, id and religion rows are always added; contact rows appear only when at least one
        // contact exists.
        String patientname = patient.getNameLabel();

        String patientID = patient.getExternalId();

        // Native patient religion field.
        String patientreligion = patient.getReligion();

        // Create a list of all patient entries.
        List<DemographicsAdapter.BaseEntry> patientEntries = new ArrayList<DemographicsAdapter.BaseEntry>();

        // Name.
        patientEntries.add(new DemographicsAdapter.Entry(R.string.demographics_patientinfo_name,
                checkString(patientname), Type.NONE));

        // ID.
        patientEntries.add(new DemographicsAdapter.Entry(R.string.demographics_patientinfo_id,
                checkString(patientID), Type.NONE));

        // Get contact information. Only the raw information of the first entry is collected.
        if (contacts != null && contacts.size() > 0) {
            // First entry is the relevant one.
            Contact patientContact = contacts.get(0);

            // Only the first contact is read for the patient's address, mail and phones.
            String address = patientContact.getAddress();
            String mailAddress = patientContact.getEmailAddress();
            String phone1 = patientContact.getPhone1();
            String phone2 = patientContact.getPhone2();

            // Make some stuff easier.
            boolean phone1empty = (phone1 == null || phone1.trim().isEmpty()) ? true : false;
            boolean phone2empty = (phone2 == null || phone2.trim().isEmpty()) ? true : false;

            boolean addressempty = (address == null || address.isEmpty()) ? true : false;

            boolean mailempty = (mailAddress == null || mailAddress.isEmpty()) ? true : false;

            // Address.
            Type addressEntryType = (addressempty) ? Type.NONE : Type.ADDRESS;
            patientEntries.add(new DemographicsAdapter.Entry(
                    R.string.demographics_patientinfo_address, checkString(address),
                    addressEntryType));

            // Handle display of phone information
            if (phone1empty && phone2empty) {
                // Passed to the method is nevertheless a checkString(phone1) that will output a
                // no information string. Nice effect.
                patientEntries.add(new DemographicsAdapter.Entry(R.string.demographics_phone,
                        checkString(phone1), Type.NONE));

            } else if (phone1empty && !phone2empty) {
                patientEntries.add(new DemographicsAdapter.Entry(R.string.demographics_phone,
                        checkString(phone2), Type.PHONE));

            } else if (!phone1empty && phone2empty) {
                patientEntries.add(new DemographicsAdapter.Entry(R.string.demographics_phone,
                        checkString(phone1), Type.PHONE));

            } else {
                // Create two entries, what means there will be two 'Phone:' labels.
                patientEntries.add(new DemographicsAdapter.Entry(R.string.demographics_phone,
                        checkString(phone1), Type.PHONE));

                // With both phones present two rows with the same 'Phone' label are added, phone1
                // first.
                patientEntries.add(new DemographicsAdapter.Entry(R.string.demographics_phone,
                        checkString(phone2), Type.PHONE));
            }

            // Mail.
            Type mailEntryType = (mailempty) ? Type.NONE : Type.MAIL;
            patientEntries.add(new DemographicsAdapter.Entry(
                    R.string.demographics_patientinfo_email, checkString(mailAddress),
                    mailEntryType));

        }

        // Religion.
        patientEntries.add(new DemographicsAdapter.Entry(
                R.string.demographics_patientinfo_religion, checkString(patientreligion),
                DemographicsAdapter.Type.NONE));

        // Add all the entries to the adapter.
        adapter.addAll(patientEntries);
    }

    /**
     * Checks a string for containment and if its null or empty it gets replaced with a 'No
     * Information' message.
     * 
     * @param value
     *            The string to check.
     * @return The string or a default message replacing it.
     */
    private String checkString(String value) {
        // Only null or empty strings are replaced; a string of spaces is kept as it is.
        return (value == null || value.isEmpty()) ? getString(R.string.demographics_noinformation)
                : value;
    }

    /**
     * The private flag comes from the patient, not the insurance, so either every insurance block
     * shows the private line or none does.
     */
    private void addInsurances(List<Insurance> insurances) {
        // Get the patient object.
        Patient patient = facetContext.getPatient();

        adapter.addHeader(new DemographicsAdapter.HeaderEntry(
                R.string.demographics_insuranceinfo_title));

        if (insurances == null || insurances.isEmpty()) {
            // Show no information entry.
            showNoInformationEntry();

        } else {

            // Create the list of entries.
            List<DemographicsAdapter.BaseEntry> insuranceEntries = new ArrayList<DemographicsAdapter.BaseEntry>();

            // Iterate through all insurances.
            for (Insurance insurance : insurances) {
                // Get company name.
                String companyname = insurance.getInsurerName();

                // Get private insurance flag.
                Boolean isprivate = patient.hasPrivateInsurance();

                // Get insured ID.
                String insuredID = insurance.getInsuranceNumber();

                // Get additional insurer.
                String additionalInsurance = insurance.getAdditionalInsurer();

                // Make some things shorter.
                boolean isPrivateInsured = (isprivate != null && isprivate) ? true : false;
                // A null private flag counts as not private, and the additional insurer row is
                // added only when a non-empty name exists.
                boolean hasAdditionalInsurerName = (additionalInsurance != null && !additionalInsurance
                        .isEmpty()) ? true : false;

                // Company name.
                insuranceEntries.add(new DemographicsAdapter.Entry(
                        R.string.demographics_insuranceinfo_company, checkString(companyname),
                        Type.NONE));

                // If we have a private insurance we add a second line to the block.
                if (isPrivateInsured) {
                    insuranceEntries.add(new DemographicsAdapter.Entry(
                            R.string.demographics_insuranceinfo_insurancetype,
                            getString(R.string.demographics_insuranceinfo_private), Type.NONE));
                }

                // The insured id row is always added, with 'no information' when the number is
                // missing.
                insuranceEntries.add(new DemographicsAdapter.Entry(
                        R.string.demographics_insuranceinfo_insuredid, checkString(insuredID),
                        Type.NONE));

                // If we have an additional insurer, insert it here.
                if (hasAdditionalInsurerName) {
                    insuranceEntries.add(new DemographicsAdapter.Entry(
                            R.string.demographics_insuranceinfo_additionalinsurance,
                            checkString(additionalInsurance), Type.NONE));
                }

            } // Next insurance.

            // Add all the entries to the adapter.
            adapter.addAll(insuranceEntries);
        }
    }

    /**
     * Convenience method to get meaningful entries for displaying allergies.
     * 
     */
    private void addAllergies(List<Allergy> allergies) {
        // Header.
        adapter.addHeader(new DemographicsAdapter.HeaderEntry(
                R.string.demographics_allergy_title));

        if (allergies == null || allergies.isEmpty()) {
            // Show no information entry.
            showNoInformationEntry();

        } else {
            // Create the allergy list.
            List<DemographicsAdapter.BaseEntry> allergyEntries = new ArrayList<DemographicsAdapter.BaseEntry>();

            // Allergy counter.
            int counter = 1;

            // Iterate over all allergies.
            for (Allergy allergy : allergies) {

                // Query all info.
                String allergen = allergy.getAllergen();

                // The allergen takes priority; the indication result becomes the main text only
                // when the allergen is null or blank.
                String indicationResult = allergy.getIndicationResult();

                Date indicationTimestamp = allergy.getIndicationTimestamp();

                // This is the name of the person that confirmed the allergy - indicating.
                String indicationPersonName = allergy.getIndicatingPersonName();

                // Status.
                String status = allergy.getStatus();

                // Generate formatted text here.
                String allergyDisplayContent = null;

                // If both allergen and indication result are blank the content stays null and
                // checkString shows 'no information' for that allergy.
                if (allergen != null && !allergen.trim().isEmpty()) {
                    allergyDisplayContent = createAllergenBasedAllergiesDescription(allergen,
                            indicationResult, indicationTimestamp, indicationPersonName, status);

                } else if (indicationResult != null && !indicationResult.trim().isEmpty()) {
                    allergyDisplayContent = createIndicationResultBasedAllergiesDescription(
                            indicationResult, indicationTimestamp, indicationPersonName, status);
                }

                // If we circle into none of both cases we leave 'null' here.

                // We display the number of the allergies.
                String allergyTitle = getString(R.string.demographics_allergies_allergy) + " #"
                        + counter;

                // Create a formatted new line entry.
                allergyEntries
                        .add(new DemographicsAdapter.Entry(allergyTitle, checkString(allergyDisplayContent),
                                Type.HIGHLIGHT_TITLE));

                // The counter numbers every allergy from 1, including ones shown as 'no
                // information', so titles read '#1', '#2' and so on in list order.
                counter++;
            }

            // Add all the entries to the adapter.
            adapter.addAll(allergyEntries);
        }

    }

    /**
     * Assuming there will be the case, that there is a allergen set this block handles it.
     */
    private String createAllergenBasedAllergiesDescription(String allergen, String indicationResult,
            Date indicationTimestamp, String indicationPersonName, String status) {

        // Bundle string.
        StringBuffer infoString = new  StringBuffer();

        // Check for usable content.
        indicationResult = (indicationResult != null && !indicationResult.trim().isEmpty()) ? indicationResult
                : "";
        // Blank optional parts are normalised to empty strings so the checks below can rely on
        // isEmpty without null tests.
        indicationPersonName = (indicationPersonName != null && !indicationPersonName.trim()
                .isEmpty()) ? indicationPersonName : "";
        // Status is trimmed only for the blank check; a non-blank status is appended with its
        // original spacing.
        status = (status != null && !status.trim().isEmpty()) ? status : "";

        // Create string.
        infoString.append(allergen);

        // Check whether we are actually finished here.
        boolean noInfoButAllergen = (indicationResult.isEmpty() && indicationTimestamp == null
                && indicationPersonName.isEmpty() && status.isEmpty()) ? true : false;

        // Create string part for the variations.
        if (!noInfoButAllergen) {

            // Make decision for comma decision.
            boolean noInfoYet = true;

            // Surround whole string by brackets.
            infoString.append(" ");

            // The bracket is opened only when at least one optional part exists, so an allergen
            // with no details gives just its name with no '()'.
            infoString.append(BRACKET_OPEN);

            // Set allergy indication result provided by the patient.
            if (!indicationResult.isEmpty()) {
                infoString.append(indicationResult);

                // Insert a comma to separate infos.
                noInfoYet = false;
            }

            // Indication date.
            if (indicationTimestamp != null) {

                // Insert comma if necessary.
                if (!noInfoYet) {
                    // A comma goes before each part except the first one written. For example:
                    // "Peanuts (Positive, Mar 3, 2012, Smith, Active)".
                    infoString.append(COMMA);
                }

                // Convenient format.
                infoString.append(DEFAULT_DATE_FORMAT.format(indicationTimestamp));

                // Insert a comma to separate infos.
                noInfoYet = false;
            }

            // Name surname of person indicating.
            if (!indicationPersonName.isEmpty()) {

                // Insert comma if necessary.
                if (!noInfoYet) {
                    infoString.append(COMMA);
                }

                infoString.append(indicationPersonName);

                // Insert a comma to separate infos.
                noInfoYet = false;
            }

            // Status.
            if (!status.isEmpty()) {

                // Insert comma if necessary.
                if (!noInfoYet) {
                    infoString.append(COMMA);
                }

                infoString.append(status);
            }

            // Final stage.
            infoString.append(BRACKET_CLOSE);
        }

        // The result is never empty, because the caller passes only a non-blank allergen.
        return infoString.toString();
    }

    /**
     * Assuming there is as a case no allergen set this block handles it.
     */
    private String createIndicationResultBasedAllergiesDescription(String indicationResult,
            Date indicationTimestamp, String indicationPersonName, String status) {

        // Bundle string.
        StringBuffer infoString = new  StringBuffer();

        // Check for usable content.
        indicationPersonName = (indicationPersonName != null && !indicationPersonName.trim()
                .isEmpty()) ? indicationPersonName : "";
        status = (status != null && !status.trim().isEmpty()) ? status : "";

        // Create string.
        infoString.append(indicationResult);

        // Check whether we are actually finished here.
        boolean noInfoButIndicationResult = (indicationTimestamp == null
                && indicationPersonName.isEmpty() && status.isEmpty()) ? true : false;

        // Create string part with variations.
        if (!noInfoButIndicationResult) {

            // Make decision for comma decision.
            boolean noInfoYet = true;

            // Surround whole string by brackets.
            infoString.append(" ");

            // The indication result is already the main text, so it is not repeated in the
            // brackets. For example: "Rash (Mar 3, 2012, Active)".
            infoString.append(BRACKET_OPEN);

            // Indication date.
            if (indicationTimestamp != null) {

                // Convenient format.
                infoString.append(DEFAULT_DATE_FORMAT.format(indicationTimestamp));

                // Insert a comma to separate infos.
                noInfoYet = false;
            }

            // Name surname of person indicating.
            if (!indicationPersonName.isEmpty()) {

                // Insert comma if necessary.
                if (!noInfoYet) {
                    // No comma is needed before the date because it is always the first bracketed
                    // part when present.
                    infoString.append(COMMA);
                }

                infoString.append(indicationPersonName);

                // Insert a comma to separate infos.
                noInfoYet = false;
            }

            // Status.
            if (!status.isEmpty()) {

                // Insert comma if necessary.
                if (!noInfoYet) {
                    infoString.append(COMMA);
                }

                infoString.append(status);
            }

            // Final stage.
            infoString.append(BRACKET_CLOSE);
        }

        // The caller passes only a non-blank indication result, so the result always starts with
        // that text.
        return infoString.toString();
    }
    
    /**
     * Convenience method to get meaningful entries for displaying risks or warnings. The logic of
     * this generation is similar to the one for the allergies.
     * 
     * @param risks
     *            The list of risks
     */
    private void addRisks(List<Risk> risks) {

        // Header.
        adapter.addHeader(new DemographicsAdapter.HeaderEntry(
                R.string.demographics_risks_title));

        if (risks == null || risks.isEmpty()) {
            // Show no information entry.
            showNoInformationEntry();

        } else {

            List<DemographicsAdapter.BaseEntry> riskEntries = new ArrayList<DemographicsAdapter.BaseEntry>();

            int counter = 1;

            for (Risk risk : risks) {

                // A risk name that is null or empty gets no date appended and is shown as 'no
                // information'.
                String riskContent = risk.getName();

                // If there was no content at all.
                boolean noContent = (riskContent != null && !riskContent.isEmpty()) ? false : true;

                // Set content.
                String displayContent = riskContent;

                if (!noContent) {
                    Date indicationTimestamp = risk.getIndicationTimestamp();

                    // The date is appended only to a named risk. For example: "Bleeding (Mar 3,
                    // 2012)".
                    if (indicationTimestamp != null) {
                        // Convenient format.
                        displayContent += " " + BRACKET_OPEN
                                + DEFAULT_DATE_FORMAT.format(indicationTimestamp) + BRACKET_CLOSE;
                    }
                }

                // We display the number of this risk.
                String displayTitle = getString(R.string.demographics_allergies_risk) + " #"
                        + counter;

                // Create a formatted new line entry.
                riskEntries.add(new DemographicsAdapter.Entry(displayTitle,
                        checkString(displayContent),
                        Type.HIGHLIGHT_TITLE));

                // Risks are numbered from 1 like allergies, including unnamed ones.
                counter++;
            }

            // Add all the entries to the adapter.
            adapter.addAll(riskEntries);
        }

    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.logger.debug(
                "Demographics Facet Fragment was attached. Registering for memo capture notifications");
        // Registration on attach lets captured memos reach this facet; it must be matched by the
        // unregistration in onDetach or the center keeps a reference to a detached fragment.
        CaptureDataNotificationCenter.INSTANCE.registerForNotification(
                MemoCaptureListener.MEMO_NOTIFICATION, this);
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        this.logger.debug(
                "Demographics Facet Fragment was detached. De-registering for memo capture notifications");
        // Unregistering after detach stops later memo notifications from rebuilding an adapter
        // whose list view is gone.
        CaptureDataNotificationCenter.INSTANCE.unregisterForNotification(
                MemoCaptureListener.MEMO_NOTIFICATION, this);
    }
    
    @Override
    public void onDataCaptureFinished(Memo data) {
        
    }

    @Override
    public void onDataCreated(Memo data) {
        //a created memo is handled the same way as an update
        if(this != null && getActivity() != null){  //avoid updating the activity if the fragment has been detached
            // A created memo takes the same path as an updated one, so it is inserted at the front
            // of the memo list and the whole adapter is rebuilt.
            onDataUpdated(data); 
        }
    }

    @Override
    public void onDataUpdated(Memo data) {
        // Notifications can arrive while the fragment is detached; without an activity, getString
        // in fillAdapter would not work, so the update is skipped.
        if(getActivity() != null){  //avoid updating the activity if the fragment has been detached
            // Memos may be null here when the memo service reported no memos during loading, so a
            // list is created on first capture before the new memo is inserted.
            if(memos == null)
                memos = new ArrayList<Memo>();
            //Save the memo and update the adapter
            memos.add(0, data);
            // The adapter is cleared and rebuilt from every block, because fillAdapter appends
            // headers and entries and would otherwise duplicate all sections.
            adapter.clearEntries();
            //Fill the adapter again
            fillAdapter();
            // The list view is told about the rebuilt entries; without this the old rows stay
            // visible until the next layout pass.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onAfterLoadData(Void result, FacetContext facetContext) {
        // fillAdapter runs only after loadData has passed checkLoadedData, so every list except
        // memos and risks is non-null here.
        fillAdapter();

        // Set all to the ListView's adapter.
        listView.setAdapter(adapter);

        // Set click listener.
        listView.setOnItemClickListener(adapter);

        // Trigger data change.
        adapter.notifyDataSetChanged();
    }
}
