package com.sap.mobile.healthcare.commons.utils;

import com.sap.mobile.healthcare.model.services.patients.Patient;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.Years;

public class PatientUtil {
    final static private SAPLogger logger = SAPLogger.getCategoryLogger(PatientUtil.class);
   
    // gender symbols (male, female, undefined)
    final static private String MALE_GENDER_SYMBOL = "\u2642";
    final static private String FEMALE_GENDER_SYMBOL = "\u2640";
    final static private String UNDEFINED_GENDER_SYMBOL = "o";
    

    /**
     * Generate the Patient's name label for the Header section
     *
     * @param patient the patient we have the name label for
     * @param nullValueString the placeholder text if the data is missing
     * @return  a header section label, placeholder text if the data is missing
     */
    public static String getPatientHeaderNameLabel(Patient patient, String nullValueString) {
        // patient must be non-null.
        return getPatientHeaderNameLabel(patient.getNameLabel(), patient.getGender(), patient.getBirthdate(), nullValueString);
    }

    /**
     * Generate the Patient's name label for the Header section (detail screen top)
     * <?name? ?gender? | ?age? | ?birthdate?>
     * 
     * @param nameLabel
     * @param gender
     * @param birthDate
     * @param nullValueString
     */
    public static String getPatientHeaderNameLabel(String nameLabel, String gender, String birthDate, String nullValueString) {
        String nullReplacementString = nullValueString;
        if (nullReplacementString == null) {
            nullReplacementString = "";
        }

        StringBuilder patientNameStringBuilder = new StringBuilder();

        // A name that is blank after trimming counts as missing and is replaced by the
        // placeholder.
        boolean patientNameIsSet = (nameLabel != null && !nameLabel.trim().isEmpty());

        patientNameStringBuilder.append(patientNameIsSet ? nameLabel : nullReplacementString);
        patientNameStringBuilder.append(" (");

        // Patient Gender
        boolean patientGenderIsSet = (getGenderUnicode(gender) != null && !getGenderUnicode(gender).trim().isEmpty());
        patientNameStringBuilder.append(patientGenderIsSet ? getGenderUnicode(gender) : nullReplacementString);

        // Patient Age
        patientNameStringBuilder.append(" | ");
        // An age of 0 is indistinguishable from an unparseable or missing date, so a patient under
        // one year old gets the placeholder.
        boolean patientAgeIsSet = (getAge(birthDate) > 0);
        patientNameStringBuilder.append(patientAgeIsSet ? getAge(birthDate) : nullReplacementString);

        // Patient Birthdate
        patientNameStringBuilder.append(" | ");
        String patientBirthdate = getFormattedBirthdate(birthDate);
        boolean patientBirthdateIsSet = (patientBirthdate != null && !patientBirthdate.trim().isEmpty());
        patientNameStringBuilder.append(patientBirthdateIsSet ? patientBirthdate : nullReplacementString);
        patientNameStringBuilder.append(")");


        return patientNameStringBuilder.toString();
    }

    /**
     * Generate the patient's name label for the List
     * <?name?(<?gender?><?age?>)>
     * 
     * @param nameLabel
     * @param gender
     * @param birthDate
     * @param nullValueString
     */
    public static String getPatientListNameLabel(String nameLabel, String gender, String birthDate, String nullValueString) {
        // The result has the form "name (gender | age)"; for example "Doe (♂ | 42)".
        String nullReplacementString = nullValueString;
        if (nullReplacementString == null) {
            nullReplacementString = "";
        }

        StringBuilder patientNameStringBuilder = new StringBuilder();
        
        boolean patientNameIsSet = (nameLabel != null && !nameLabel.trim().isEmpty());
        patientNameStringBuilder.append(patientNameIsSet ? nameLabel : nullReplacementString);

        String ageGender = getPatientShortAgeGenderLabel(birthDate, gender);
        boolean ageGenderlabelIsSet = (ageGender != null && !ageGender.trim().isEmpty());
        // Because the gender symbol is always present, the parenthesised part is always appended.
        patientNameStringBuilder.append(ageGenderlabelIsSet ? (" (" + ageGender + ")") : nullReplacementString);
        
	    return patientNameStringBuilder.toString();
    }
    
    /**
     * Get the unicode symbol, which represents gender
     * (denoted as either mars-male, venus-female or "o" if undefined).
     * 
     * @param patient
     */
    public static String getGenderUnicode(Patient patient) {
    	return getGenderUnicode(patient.getGender());
    }
  
    /**
     * Get the unicode symbol, which represents gender
     * (denoted as either mars-male, venus-female or "o" if undefined).
     * 
     * @param gender
     */
    public static String getGenderUnicode(String gender) {
    	// Only the exact, case-sensitive codes "M" and "W" are mapped to symbols; anything else,
    	// including null, gives "o".
    	String genderString = UNDEFINED_GENDER_SYMBOL;
    	if (gender != null) {
    		if (gender.equals("M")) {
    			genderString = MALE_GENDER_SYMBOL;
    		} else if (gender.equals("W")) {
    			genderString = FEMALE_GENDER_SYMBOL;
    		}
    	}
    	return genderString;
    }
  
    public static String getFormattedBirthdate(Patient patient) {
    	return getFormattedBirthdate(patient.getBirthdate());
    }
  
    /**
     * Returns an empty string when the input is empty or cannot be parsed. Parsing only requires a
     * matching prefix, so trailing text is ignored.
     */
    public static String getFormattedBirthdate(String birthdate) {
    	String date = "";
    	if (hasBirthdate(birthdate)) {
    		try {
    			// independent on device's locale we parse the YYYY-MM-DD format
    			// and let the date be formatted according to device's locale 
    			// for presentation reasons
    			Date d = createGroupDateFormat().parse(birthdate);
    			// parsing was successful
    			DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);    		
    			// The output uses the device's default locale in MEDIUM style, so the text differs
    			// between devices.
    			date = dateFormat.format(d);    			    			
    		} catch (ParseException e) {
    			logger.error("Error! Error parsing patient's birthdate.", e);
    		}    	              	
    	}
    	return date;
    }
  
  
    /**
     * A new instance is created on each call because SimpleDateFormat is not thread-safe. It is
     * lenient by default, so a date such as "2001-02-30" rolls over instead of failing.
     */
    private final static SimpleDateFormat createGroupDateFormat(){
    	return new SimpleDateFormat("yyyy-MM-dd");
    }
  
    public static boolean hasBirthdate(Patient patient) {
    	return hasBirthdate(patient.getBirthdate());
    }

    private static boolean hasBirthdate(String patientBirthdate) {
        // "0000-00-00" is treated as no birthdate, also by getAge and getFormattedBirthdate.
        return (patientBirthdate != null && !patientBirthdate.trim().isEmpty() && !patientBirthdate.trim().equals("0000-00-00"));
    }

    public static String getPatientShortAgeGenderLabel(Patient patient) {
        return getPatientShortAgeGenderLabel(patient.getBirthdate(),patient.getGender());
    }

    public static String getPatientShortAgeGenderLabel(String birthdate, String gender) {
        StringBuilder patientShortAgeGenderLabel = new StringBuilder();        

        // the short display will always show the condensed version of the gender
        if (getGenderUnicode(gender) != null) {
            // getGenderUnicode never returns null, so this branch always runs. Each symbol is a
            // single char, so substring keeps it whole.
            patientShortAgeGenderLabel.append(getGenderUnicode(gender).substring(0, 1)); 

            // find out whether patient has age and display it
            int patientAge = getAge(birthdate);
            if (patientAge > 0) {
                // The builder always holds the gender symbol at this point, so the separator is
                // always added before the age.
                if (patientShortAgeGenderLabel.length() > 0) {
                    patientShortAgeGenderLabel.append(" | ");
                }
                patientShortAgeGenderLabel.append(patientAge);
            }
        }
        
        return patientShortAgeGenderLabel.toString();
    }

    public static int getAge(Patient patient) {
        return getAge(patient.getBirthdate());
    }

    /**
     * Returns full years between the birthdate and now in the default time zone, and 0 when the
     * date is missing or unparseable. For example, born 2000-06-15 gives 23 on 2024-06-14 and 24
     * the day after. A future date gives a negative value.
     */
    public static int getAge(String birthdate) {
        int age = 0;

        if (hasBirthdate(birthdate)) {
            try {
                Date d = createGroupDateFormat().parse(birthdate);
                DateTime dt = new DateTime();
                Years years = Years.yearsBetween(new DateTime(d), dt);
                age = years.getYears();
            } catch (ParseException e) {
                logger.error("Error! Error parsing patient's age.", e);
            }
        }

        return age;
    }
  
}
