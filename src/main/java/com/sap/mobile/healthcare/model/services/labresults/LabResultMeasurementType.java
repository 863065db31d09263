package com.sap.mobile.healthcare.model.services.labresults;

import com.sap.mobile.healthcare.model.base.entities.Entity;

/**
 * Lab result measurement type. Entity representing a measurement type.
 */
public interface LabResultMeasurementType extends Entity {

  /**
   * @return ID of measurement type
   */
  String getId();

  /**
   * @return Group of measurement type
   */
  String getGroup();

  /**
   * @return Name of measurement type
   */
  String getName();

}
