package com.sap.mobile.healthcare.model.impl.services.contacts;

import com.sap.mobile.healthcare.foundation.DataEntry;
import com.sap.mobile.healthcare.model.impl.base.entities.EMREntity;
import com.sap.mobile.healthcare.model.impl.utils.MappingStrategy;
import com.sap.mobile.healthcare.model.services.contacts.Contact;

import java.util.Set;

/**
 * Implementation of the 'MOBILE_EMR.Contact' entity. Instances of 
 * this class are not thread safe.
 */
public class EMRContact extends EMREntity implements Contact {

	/** Serial version UID */
	private static final long serialVersionUID = 2020604373577512427L;
	
	/** The name of the 'MOBILE_EMR.Contact' entity type */
	public static final String ENTITY_TYPE = "MOBILE_EMR.Contact";
	
	/** The 'Id' key in OData */
	private static final String K_ID = "Id";
	
	/** The 'Name' key in OData */
	private static final String K_NAME = "Name";
	
	/** The 'EmailAddress' key in OData */
	private static final String K_EMAIL_ADDRESS = "EmailAddress";
	
	/** The 'Phone1' key in OData */
	private static final String K_PHONE_1 = "Phone1";
	
	/** The 'Phone2' key in OData */
	private static final String K_PHONE_2 = "Phone2";
	
	/** The 'Address' key in OData */
	private static final String K_ADDRESS = "Address";
	
	/** The 'FaxNumber' key in OData */
	private static final String K_FAX_NUMBER = "FaxNumber";
	
	/** The 'Country' key in OData */
	private static final String K_COUNTRY = "Country";

	/** Mapping strategy for mapping between {@link EMRContact} and {@link DataEntry} */
	public static final MappingStrategy<EMRContact> MAPPING_STRATEGY = new MappingStrategy<EMRContact>() {
		@Override
		public EMRContact map(DataEntry entry) {
			EMRContact contact = new EMRContact();
			
			// Every property is read with the same OData key that the reverse map writes, so an
			// entry mapped to a contact and back keeps its field values; a key renamed in one
			// direction only would break this round trip.
			contact.setId(entry.getString(K_ID));
			contact.setName(entry.getString(K_NAME));
			contact.setEmailAddress(entry.getString(K_EMAIL_ADDRESS));
			contact.setPhone1(entry.getString(K_PHONE_1));
			contact.setPhone2(entry.getString(K_PHONE_2));
			contact.setAddress(entry.getString(K_ADDRESS));
			contact.setFaxNumber(entry.getString(K_FAX_NUMBER));
			contact.setCountry(entry.getString(K_COUNTRY));
			
			// The associations are copied over unchanged, so the contact can follow them later;
			// the services look up the "Contacts" and "Diagnoses" links this way.
			Set<String> associationKeys = entry.getAssociationKeys();
			for (String key : associationKeys) {
				DataEntry.Association assoc = entry.getAssociation(key);
				contact.setAssociation(key, assoc);
			}
			return contact;
		}

		@Override
		public DataEntry map(EMRContact contact, DataEntry.Factory factory) {
			// The entry is created with ENTITY_TYPE, the same name that cache invalidation for all
			// patients uses in the contacts service.
			DataEntry entry = factory.newDataEntry(ENTITY_TYPE);
			
			entry.setString(K_ID, contact.getId());
			entry.setString(K_NAME, contact.getName());
			entry.setString(K_EMAIL_ADDRESS, contact.getEmailAddress());
			entry.setString(K_PHONE_1, contact.getPhone1());
			entry.setString(K_PHONE_2, contact.getPhone2());
			entry.setString(K_ADDRESS, contact.getAddress());
			entry.setString(K_FAX_NUMBER, contact.getFaxNumber());
			entry.setString(K_COUNTRY, contact.getCountry());
			
			// This carries back the associations taken from the source entry, so a contact read
			// from the backend and mapped again keeps its links.
			Set<String> associationKeys = contact.getAssociationKeys();
			for (String key : associationKeys) {
				DataEntry.Association assoc = contact.getAssociation(key);
				entry.addAssociation(key, assoc);
			}
			return entry;
		}
		
		@Override
		public Object getEntityAttribute(EMRContact contact, String oDataAttributeName) {
			Object value;
			
			// The names checked here must match the key constants used in both map methods; a
			// property added to one place and not the others cannot be reached by attribute name.
			if (K_ID.equals(oDataAttributeName)) {
				value = contact.getId();
			} else if (K_NAME.equals(oDataAttributeName)) {
				value = contact.getName();
			} else if (K_EMAIL_ADDRESS.equals(oDataAttributeName)) {
				value = contact.getEmailAddress();
			} else if (K_PHONE_1.equals(oDataAttributeName)) {
				value = contact.getPhone1();
			} else if (K_PHONE_2.equals(oDataAttributeName)) {
				value = contact.getPhone2();
			} else if (K_ADDRESS.equals(oDataAttributeName)) {
				value = contact.getAddress();
			} else if (K_FAX_NUMBER.equals(oDataAttributeName)) {
				value = contact.getFaxNumber();
			} else if (K_COUNTRY.equals(oDataAttributeName)) {
				value = contact.getCountry();
			} else {
				// An unknown attribute name fails at once and no null is returned, so a null
				// result always means a known property whose value is unset.
				throw new IllegalArgumentException("Error! The OData Attribute name '" + oDataAttributeName 
												   + "' cannot be mapped to an entity property.");
			}
			return value;
		}
	};

	/** The Id of the contact */
	private String id;
	
	/** The name of the contact */
	private String name;
	
	/** The email address of the contact */
	private String emailAddress;
	
	/** The primary phone number */
	private String phone1;
	
	/** The secondary phone number */
	private String phone2;
	
	/** The address */
	private String address;
	
	/** The fax number */
	private String faxNumber;
	
	/** The country */
	private String country;
	
	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getEmailAddress() {
		return emailAddress;
	}

	@Override
	public String getPhone1() {
		return phone1;
	}

	@Override
	public String getPhone2() {
		return phone2;
	}

	@Override
	public String getAddress() {
		return address;
	}

	@Override
	public String getFaxNumber() {
		return faxNumber;
	}

	@Override
	public String getCountry() {
		return country;
	}

	/**
	 * Sets the Id of the contact
	 * @param id - contact Id
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Sets the name of the contact
	 * @param name - name of the contact
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Sets the email address of the contact
	 * @param emailAddress - email address of the contact
	 */
	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	/**
	 * Sets the primary phone number of the contact
	 * @param phone1 - primary phone number of the contact
	 */
	public void setPhone1(String phone1) {
		this.phone1 = phone1;
	}

	/**
	 * Sets the secondary phone number of the contact
	 * @param phone2 - secondary phone number of the contact
	 */
	public void setPhone2(String phone2) {
		this.phone2 = phone2;
	}

	/**
	 * Sets the address of the contact
	 * @param address - address of the contact
	 */
	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * Sets the fax number of the contact
	 * @param faxNumber - fax number of the contact
	 */
	public void setFaxNumber(String faxNumber) {
		this.faxNumber = faxNumber;
	}

	/**
	 * Sets the country of the contact
	 * @param country - country of the contact
	 */
	public void setCountry(String country) {
		this.country = country;
	}
	
	@Override
	public String toString() {
		// Each field goes on its own labelled line, and an unset field prints as "null" instead of
		// being left out.
		StringBuilder b = new StringBuilder();
		
		b.append("Contact:\n");
		b.append("-- Id:            ").append(id).append("\n");
		b.append("-- Name:          ").append(name).append("\n");
		b.append("-- Email Address: ").append(emailAddress).append("\n");
		b.append("-- Phone1:        ").append(phone1).append("\n");
		b.append("-- Phone2:        ").append(phone2).append("\n");
		b.append("-- Address:       ").append(address).append("\n");
		b.append("-- Fax Number:    ").append(faxNumber).append("\n");
		b.append("-- Country:       ").append(country).append("\n");
		
		return b.toString();
	}
}
