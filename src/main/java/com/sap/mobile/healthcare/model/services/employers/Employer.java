package com.sap.mobile.healthcare.model.services.employers;

import com.sap.mobile.healthcare.model.base.entities.Entity;

/**
 * Employer. Entity representing an employer of a patient.
 */
public interface Employer extends Entity {

  /**
   * @return Address
   */
  String getAddress();

  /**
   * @return Job title
   */
  String getJobTitle();

  /**
   * @return Employer key
   */
  String getId();

  /**
   * @return Employer name
   */
  String getName();
}
