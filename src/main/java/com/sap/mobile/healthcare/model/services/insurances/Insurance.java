package com.sap.mobile.healthcare.model.services.insurances;

import com.sap.mobile.healthcare.model.base.entities.Entity;

/**
 * Insurance. Entity representing an insurance of a patient.
 */
public interface Insurance extends Entity {

  /**
   * @return Insurance key
   */
  String getId();

  /**
   * @return Insurance number
   */
  String getInsuranceNumber();

  /**
   * @return Insurer key
   */
  String getInsurerId();

  /**
   * @return Name of insurer
   */
  String getInsurerName();

  /**
   * @return Name of additional insurer
   */
  String getAdditionalInsurer();

}
