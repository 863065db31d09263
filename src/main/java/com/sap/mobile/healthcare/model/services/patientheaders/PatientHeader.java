package com.sap.mobile.healthcare.model.services.patientheaders;

import com.sap.mobile.healthcare.model.base.entities.Entity;

/**
 * Patient header. Entity representing some general information about a patient.
 */
public interface PatientHeader extends Entity {

  String getId();

  /**
   * @return Gender name or null if no gender name available.
   */
  String getGender();

  /**
   * This string is a combination of existing fields, e.g. name
   * 
   * @return Desired freetext label or null if no freetext label available.
   */
  String getFreeTextLabel();

  /**
   * This string is a combination of existing fields, e.g. name
   * 
   * @return Desired name label or null if no name label available.
   */
  String getNameLabel();

  /**
   * @return Color code for patient status or null if no color code for patient status available.
   */
  String getStatusColorCode();

  /**
   * @return Label for patient status (long) or null if no label for patient status (long) available.
   */
  String getStatusColorCodeLongLabel();

  /**
   * @return Label for patient status (short) or null if no label for patient status (short) available.
   */
  String getStatusColorCodeShortLabel();

  /**
   * @return Does patient need attention
   */
  Boolean needsAttention();

  /**
   * @return Does patient have private insurance
   */
  Boolean hasPrivateInsurance();

  /**
   * @return Clinical description or null if no clinical description available.
   */
  String getClinicalDescription();
}
