package com.sap.mobile.healthcare.model.services.patientlists;

import com.sap.mobile.healthcare.model.base.entities.Entity;

/**
 * List filter. To be used to filter patient list with patient-specific sort criteria and status variants.
 */
public interface PatientListFilter extends Entity {

  String getId();

  /**
   * @return Localized long name, to be displayed to the user
   */
  String getLongName();

  /**
   * @return Localized short name, to be displayed to the user
   */
  String getShortName();

  /**
   * @return Filter key
   */
  Integer getPatientFilterKey();
}
