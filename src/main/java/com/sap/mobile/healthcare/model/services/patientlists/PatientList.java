package com.sap.mobile.healthcare.model.services.patientlists;

import com.sap.mobile.healthcare.model.base.entities.Entity;

/**
 * Patient list. List containing patients.
 */
public interface PatientList extends Entity {

  /**
   * @return List pattern
   */
  String getSearchName();

  /**
   * @return Name of list the user sees
   */
  String getName();

  /**
   * @return Further name of list
   */
  String getSubName();

  /**
   * @return Search parameter
   */
  String getSearchParameter();

  /**
   * @return Identifier
   */
  String getIdentifier();
}
