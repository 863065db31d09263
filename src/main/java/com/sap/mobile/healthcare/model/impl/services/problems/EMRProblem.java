/*
 * Holds one clinical problem: its id, description, title and observation timestamp, plus the
 * associations kept by EMREntity. MAPPING_STRATEGY converts between this entity and a generic
 * DataEntry in both directions, keyed by the K_ constants. It also resolves an OData attribute
 * name to the value of the matching getter. Reading copies each scalar field and then every
 * association of the entry. Writing creates an entry typed ENTITY_TYPE and fills it the same way
 * in reverse, so the key strings must match the backend field names on both sides.
 */
package com.sap.mobile.healthcare.model.impl.services.problems;

import com.sap.mobile.healthcare.foundation.DataEntry;
import com.sap.mobile.healthcare.model.impl.base.entities.EMREntity;
import com.sap.mobile.healthcare.model.impl.utils.MappingStrategy;
import com.sap.mobile.healthcare.model.services.problems.Problem;

import java.util.Date;
import java.util.Set;

public class EMRProblem extends EMREntity implements Problem {

	/**
	 * Type name given to the factory when a problem is written to a DataEntry; EMRProblemsService
	 * also uses it to invalidate cached problems of all patients.
	 */
	public static final String ENTITY_TYPE = "MOBILE_EMR.Problem";
	/**
	 * Backend field names; each key is used in both map directions and in getEntityAttribute, so
	 * changing one string affects all three places.
	 */
	private static final String K_OBSERVATION_TIMESTAMP = "ObservationTimestamp";

	private static final String K_DESCRIPTION = "ProblemDescription";

	private static final String K_ID = "Id";
	
	private static final String K_TITLE = "Title";

	/**
	 * Fixed serialization id; changing it makes instances serialized with the old value fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = -6462070041784016162L;
	
	private String id;
	private String description;
	private String title;
	private Date observationTimestamp;
	
	@Override
	public String getId() {
		return id;
	}
	
	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public String getTitle() {
		return title;
	}
	
	@Override
	public Date getObservationTimestamp() {
		return observationTimestamp;
	}
	
	public void setId(String id) {
		this.id = id;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setObservationTimestamp(Date observationTimestamp) {
		this.observationTimestamp = observationTimestamp;
	}
	
	/**
	 * Multi-line debug text; a null field prints as the word null, since StringBuilder.append
	 * writes null that way.
	 */
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("Problem:\n");
		b.append("-- Id:          ").append(id).append("\n");
		b.append("-- Description: ").append(description).append("\n");
		b.append("-- Title:       ").append(title).append("\n");
		b.append("-- Timestamp:   ").append(observationTimestamp).append("\n");
		return b.toString();
	}

	/**
	 * A single stateless instance shared by all callers; EMRProblemsService passes it to
	 * EntryListMapper when turning response entries into problems.
	 */
	public static final MappingStrategy<EMRProblem> MAPPING_STRATEGY = new MappingStrategy<EMRProblem>() {

		@Override
		public EMRProblem map(DataEntry entry) {
			EMRProblem problem = new EMRProblem();
			problem.setId(entry.getString(K_ID));
			problem.setDescription(entry.getString(K_DESCRIPTION));
			problem.setTitle(entry.getString(K_TITLE));
			problem.setObservationTimestamp(entry.getDate(K_OBSERVATION_TIMESTAMP));
			// Associations are copied key by key, so the mapped problem keeps the links of its
			// source entry and can later be used to follow them.
			Set<String> associationKeys = entry.getAssociationKeys();
			for (String key : associationKeys) {
				DataEntry.Association assoc = entry.getAssociation(key);
				problem.setAssociation(key, assoc);
			}
			return problem;
		}

		@Override
		public DataEntry map(EMRProblem problem, DataEntry.Factory factory) {
			DataEntry entry = factory.newDataEntry(ENTITY_TYPE);
			entry.setString(K_ID, problem.getId());
			entry.setString(K_DESCRIPTION, problem.getDescription());
			entry.setString(K_TITLE, problem.getTitle());
			entry.setDate(K_OBSERVATION_TIMESTAMP, problem.getObservationTimestamp());
			// Writes back every association the entity holds, so an entry built from a mapped
			// problem carries the same links it was read with.
			Set<String> associationKeys = problem.getAssociationKeys();
			for (String key : associationKeys) {
				DataEntry.Association assoc = problem.getAssociation(key);
				entry.addAssociation(key, assoc);
			}
			return entry;
		}

		// Matches the exact, case-sensitive field name: "Title" returns getTitle(), while "title"
		// or any unknown name throws IllegalArgumentException.
		@Override
		public Object getEntityAttribute(EMRProblem problem, String oDataAttributeName) {
			Object value;
			if (K_ID.equals(oDataAttributeName)) {
				value = problem.getId();
			} else if (K_DESCRIPTION.equals(oDataAttributeName)) {
				value = problem.getDescription();
			} else if (K_TITLE.equals(oDataAttributeName)) {
				value = problem.getTitle();
			} else if (K_OBSERVATION_TIMESTAMP.equals(oDataAttributeName)) {
				value = problem.getObservationTimestamp();
			} else {
				throw new IllegalArgumentException("Error! The OData Attribute name '" + oDataAttributeName + "' cannot be mapped to an entity property.");
			}
			return value;
		}
		
	};
}
