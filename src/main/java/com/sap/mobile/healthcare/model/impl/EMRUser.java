package com.sap.mobile.healthcare.model.impl;

import com.sap.mobile.healthcare.foundation.DataEntry;
import com.sap.mobile.healthcare.model.base.entities.User;
import com.sap.mobile.healthcare.model.impl.base.entities.EMREntity;
import com.sap.mobile.healthcare.model.impl.utils.MappingStrategy;

import java.util.Set;

/**
 * Entity implementation of the User interface for the EMR App.
 */
public class EMRUser extends EMREntity implements User {
	/**
	 * Fixed serial version for serialization.
	 */
	private static final long serialVersionUID = -4480218488911212147L;

    /** The Constant K_DOCTOR_ID. */
    public static final String K_DOCTOR_ID              = "DoctorId";
	
	/** The Constant K_ID. */
	public static final String K_ID                     = "Id";
	
	/** The Constant K_FIRST_NAME. */
	public static final String K_FIRST_NAME             = "FirstName";
	
	/** The Constant K_MIDDLE_NAME. */
	public static final String K_MIDDLE_NAME            = "MiddleName";
	
	/** The Constant K_LAST_NAME. */
	public static final String K_LAST_NAME              = "LastName";
	
	/** The Constant K_TITLE. */
	public static final String K_TITLE                  = "Title";
	
	/** The Constant K_NUANCE_ID. */
	public static final String K_NUANCE_ID              = "NuanceUserId";
	
	/** The login. */
	private String login;
	
	/** The name. */
	private String name;
	
	/** The firstName. */
	private String firstName;
	
	/** The middleName. */
	private String middleName;
	
	/** The lastName. */
	private String lastName;
	
	/** The title. */
	private String title;
	
	/** The nuanceId. */
	private String nuanceId;

    /**
     * Entity type name used when a user is mapped back into a data entry.
     */
    private static final String ENTITY_TYPE = "MOBILE_EMR.Doctor";
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getLogin() {
		return this.login;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getName() {
		return this.name;
	}

	/**
	 * Sets the login.
	 *
	 * @param login the new login
	 */
	public void setLogin(String login) {
		this.login = login;
	}

	/**
	 * Sets the name.
	 *
	 * @param name the new name
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Gets the first name.
	 *
	 * @return the first name
	 */
	@Override
	public String getFirstName() {
		return firstName;
	}

	/**
	 * Gets the middle name.
	 *
	 * @return the middle name
	 */
	@Override
	public String getMiddleName() {
		return middleName;
	}

	/**
	 * Gets the last name.
	 *
	 * @return the last name
	 */
	@Override
	public String getLastName() {
		return lastName;
	}

	/**
	 * Gets the nuance id.
	 *
	 * @return the nuance id
	 */
	@Override
	public String getNuanceId() {
		return nuanceId;
	}
	
	/**
	 * Gets the title.
	 *
	 * @return the title
	 */
	@Override
	public String getTitle(){
		return title;
	}
	
	/**
	 * Sets the first name.
	 *
	 * @param firstName the new first name
	 */
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	/**
	 * Sets the middle name.
	 *
	 * @param middleName the new middle name
	 */
	public void setMiddleName(String middleName) {
		this.middleName = middleName;
	}

	/**
	 * Sets the last name.
	 *
	 * @param lastName the new last name
	 */
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	
	/**
	 * Sets the title.
	 *
	 * @param title the new title
	 */
	public void setTitle(String title){
		this.title = title;
	}
	
	/**
	 * Sets the nuance id.
	 *
	 * @param id the new nuance id
	 */
	public void setNuanceId(String id){
		this.nuanceId = id;
	}
	
	/**
	 * Mapping strategy between instances of this class and OData data entries.
	 */
	public static final MappingStrategy<EMRUser> MAPPING_STRATEGY = new MappingStrategy<EMRUser>() {
		@Override 
		public EMRUser map(DataEntry entry){
			EMRUser user = new EMRUser();
			// The login is read from the Id field; DoctorId is only written, never read back.
			String login = entry.getString(EMRUser.K_ID);
			String firstName = entry.getString(EMRUser.K_FIRST_NAME);
			String lastName = entry.getString(EMRUser.K_LAST_NAME);
			String middleName = entry.getString(EMRUser.K_MIDDLE_NAME);
			String title = entry.getString(EMRUser.K_TITLE);
			String nuanceId = entry.getString(EMRUser.K_NUANCE_ID);
			
			// Builds the display name from the non-null parts, e.g. title "Dr", first "Ann", no
			// middle, last "Lee" gives "Dr Ann Lee".
			StringBuilder nameBuilder = new StringBuilder();
			if (title != null){
				nameBuilder.append(title).append(" ");
			}
			if (firstName != null){
				nameBuilder.append(firstName).append(" ");				
			}
			if (middleName != null){
				nameBuilder.append(middleName).append(" ");
			}
			if (lastName != null){
				nameBuilder.append(lastName);
			}
			String nameLabel = nameBuilder.toString();
			// Trim removes the trailing space left when the last name is null, e.g. "Dr Ann "
			// becomes "Dr Ann"; with all parts null the name is empty.
			nameLabel = nameLabel.trim();
			
			user.setLogin(login);
			user.setFirstName(firstName);
			user.setLastName(lastName);
			user.setMiddleName(middleName);
			user.setTitle(title);
			user.setName(nameLabel);
			user.setNuanceId(nuanceId);
			
			// plus: Mapping association-keys from this entry 
			Set<String> associationKeys = entry.getAssociationKeys();
			// Association keys are copied so the mapped user keeps references to related entries.
			for (String key : associationKeys){
				DataEntry.Association assoc = entry.getAssociation(key);
				user.setAssociation(key, assoc);
			}
			return user;
		}
		
		
		@Override
		public DataEntry map(EMRUser user, DataEntry.Factory factory){
		    DataEntry entry = factory.newDataEntry(ENTITY_TYPE);
			entry.setString(K_ID, user.getLogin());
			// Both Id and DoctorId carry the login value.
			entry.setString(K_DOCTOR_ID, user.getLogin());
			entry.setString(K_FIRST_NAME, user.getFirstName());
			entry.setString(K_LAST_NAME, user.getLastName());
			entry.setString(K_MIDDLE_NAME, user.getMiddleName());
			entry.setString(K_TITLE, user.getTitle());
			entry.setString(K_NUANCE_ID, user.getNuanceId());
			return entry;
		}
		
		/** {@inheritDoc} */
		@Override
		public Object getEntityAttribute(EMRUser user, String oDataAttributeName) {
			// The Nuance id is not resolvable here even though map writes it; asking for it
			// throws.
			if (K_ID.equals(oDataAttributeName)){
				return user.getLogin();
			} else if (K_DOCTOR_ID.equals(oDataAttributeName)){
				return user.getLogin();
			} else if (K_FIRST_NAME.equals(oDataAttributeName)){
				return user.getFirstName();
			} else if (K_LAST_NAME.equals(oDataAttributeName)){
				return user.getLastName();
			} else if (K_MIDDLE_NAME.equals(oDataAttributeName)){
				return user.getMiddleName();
			} else if (K_TITLE.equals(oDataAttributeName)){
				return user.getTitle();
			} else {
				throw new IllegalArgumentException("Error! The OData Attribute name '" + oDataAttributeName + "' cannot be mapped to an entity property.");
			}
		}
	};
	
	/**
	 * Prints only login and name; other fields are left out.
	 */
	@Override
	public String toString(){
		StringBuilder b = new StringBuilder();
		b.append("User:\n");
		b.append("-- Login: ").append(login).append("\n");
		b.append("-- Name:  ").append(name).append("\n");
		return b.toString();
	}
}
