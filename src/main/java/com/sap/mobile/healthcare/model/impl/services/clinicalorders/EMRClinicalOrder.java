/*
 * Holds one clinical order as plain fields and converts it to and from the foundation layer's
 * generic DataEntry form. The static mapping strategy reads each keyed attribute of a DataEntry
 * into a new instance and copies every association across by key. The reverse direction builds a
 * DataEntry of ENTITY_TYPE from the getters and adds the same associations back.
 * getEntityAttribute resolves an attribute by its name through the same key constants, so a key
 * renamed in one place must match in all three mapping methods.
 */
package com.sap.mobile.healthcare.model.impl.services.clinicalorders;

import com.sap.mobile.healthcare.foundation.DataEntry;
import com.sap.mobile.healthcare.model.impl.base.entities.EMREntity;
import com.sap.mobile.healthcare.model.impl.utils.MappingStrategy;
import com.sap.mobile.healthcare.model.services.clinicalorders.ClinicalOrder;

import java.util.Date;
import java.util.Set;

public class EMRClinicalOrder extends EMREntity implements ClinicalOrder {

	private static final long serialVersionUID = 7602379933183968300L;

	/**
	 * Passed to the factory when an entry is built. EMRClinicalOrdersService also passes it to the
	 * cache control to invalidate clinical-order data for all patients.
	 */
	public final static String ENTITY_TYPE = "MOBILE_EMR.MedicalRequest";
	
	/**
	 * Attribute names inside a DataEntry. Both map directions and getEntityAttribute use these
	 * same constants, so what is written under a name is read back under the same spelling.
	 */
	private final static String K_CREATION_TIMESTAMP = "CreationTimestamp";
	private final static String K_DEPARTMENT = "Department";
	private final static String K_DEPARTMENT_PHONE = "DepartmentPhone";
	private final static String K_ID = "Id";
	private final static String K_ORDER_ID = "OrderId";
	private final static String K_STATUS = "Status";
	private final static String K_TITLE = "Title";
	private final static String K_TYPE = "Type";
	
	private String id;
	private String status;
	private String title;
	private String orderId;
	private String department;
	private String departmentPhone;
	private Date creationTimestamp;
	private String type;
	
	/**
	 * One shared, stateless strategy. EntryListMapper applies it to each entry of a read, turning
	 * a list of DataEntry objects into clinical orders.
	 */
	public static final MappingStrategy<EMRClinicalOrder> MAPPING_STRATEGY = new MappingStrategy<EMRClinicalOrder>() {

		@Override
		public EMRClinicalOrder map(DataEntry source) {
			// A fresh entity for each entry; every field is filled only from the keyed values of
			// this one source entry.
			EMRClinicalOrder target = new EMRClinicalOrder();
			target.setId(source.getString(K_ID));
			target.setStatus(source.getString(K_STATUS));
			target.setTitle(source.getString(K_TITLE));
			target.setOrderId(source.getString(K_ORDER_ID));
			target.setDepartment(source.getString(K_DEPARTMENT));
			target.setDepartmentPhone(source.getString(K_DEPARTMENT_PHONE));
			target.setCreationTimestamp(source.getDate(K_CREATION_TIMESTAMP));
			target.setType(source.getString(K_TYPE));
			//map associations
			Set<String> associationKeys = source.getAssociationKeys();
			// Keeps the entry's links on the entity under their original keys, so later code can
			// fetch one by name through getAssociation.
			for (String associationKey : associationKeys) {
				DataEntry.Association association = source.getAssociation(associationKey);
				target.setAssociation(associationKey, association);
			}
			return target;
		}

		@Override
		public DataEntry map(EMRClinicalOrder source, DataEntry.Factory factory) {
			// The factory tags the new entry with ENTITY_TYPE; the attribute values and
			// associations are then filled in from the entity's getters.
			DataEntry target = factory.newDataEntry(ENTITY_TYPE);
			target.setString(K_ID, source.getId());
			target.setString(K_STATUS, source.getStatus());
			target.setString(K_TITLE, source.getTitle());
			target.setString(K_ORDER_ID, source.getOrderId());
			target.setString(K_DEPARTMENT, source.getDepartment());
			target.setString(K_DEPARTMENT_PHONE, source.getDepartmentPhone());
			target.setDate(K_CREATION_TIMESTAMP, source.getCreationTimestamp());
			target.setString(K_TYPE, source.getType());
			//map associations
			Set<String> associationKeys = source.getAssociationKeys();
			for (String associationKey : associationKeys) {
				DataEntry.Association association = source.getAssociation(associationKey);
				target.addAssociation(associationKey, association);
			}
			return target;
		}

		@Override
		public Object getEntityAttribute(EMRClinicalOrder entity, String oDataAttributeName) {
			Object result = null;
			if (K_ID.equals(oDataAttributeName)) {
				result = entity.getId();
			} else if (K_STATUS.equals(oDataAttributeName)) {
				result = entity.getStatus();
			} else if (K_TITLE.equals(oDataAttributeName)) {
				result = entity.getTitle();
			} else if (K_ORDER_ID.equals(oDataAttributeName)) {
				result = entity.getOrderId();
			} else if (K_DEPARTMENT.equals(oDataAttributeName)) {
				result = entity.getDepartment();
			} else if (K_DEPARTMENT_PHONE.equals(oDataAttributeName)) {
				result = entity.getDepartmentPhone();
			} else if (K_CREATION_TIMESTAMP.equals(oDataAttributeName)) {
				result = entity.getCreationTimestamp();
			} else if (K_TYPE.equals(oDataAttributeName)) {
				result = entity.getType();
			} else {
				throw new IllegalArgumentException("Error! The OData Attribute name '" + oDataAttributeName + "' cannot be mapped to an entity property.");
			}
			return result;
		}
		
	};
	
	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getStatus() {
		return status;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getOrderId() {
		return orderId;
	}

	@Override
	public String getDepartment() {
		return department;
	}

	@Override
	public String getDepartmentPhone() {
		return departmentPhone;
	}

	@Override
	public Date getCreationTimestamp() {
		return creationTimestamp;
	}

	@Override
	public String getType() {
		return type;
	}
	
	public void setId(String id) {
		this.id = id;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public void setDepartmentPhone(String departmentPhone) {
		this.departmentPhone = departmentPhone;
	}

	public void setCreationTimestamp(Date creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Builds a multi-line, labelled dump with one field per line, padded so the values line up.
	 * StringBuilder prints unset fields as "null", and the timestamp uses Date's own toString
	 * format.
	 */
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("Clinical Order:\n");
		b.append("-- Id:               ");
		b.append(id);
		b.append("\n");
		b.append("-- Type:             ");
		b.append(type);
		b.append("\n");
		b.append("-- Timestamp:        ");
		b.append(creationTimestamp);
		b.append("\n");
		b.append("-- Status:           ");
		b.append(status);
		b.append("\n");
		b.append("-- Title:            ");
		b.append(title);
		b.append("\n");
		b.append("-- Order Id:         ");
		b.append(orderId);
		b.append("\n");
		b.append("-- Department:       ");
		b.append(department);
		b.append("\n");
		b.append("-- Department Phone: ");
		b.append(departmentPhone);
		b.append("\n");
		return b.toString();
	}

}
