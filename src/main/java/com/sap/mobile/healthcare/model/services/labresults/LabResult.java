package com.sap.mobile.healthcare.model.services.labresults;

import com.sap.mobile.healthcare.model.base.entities.Entity;

import java.util.Date;

/**
 * Lab result. Entity representing a lab result.
 */
public interface LabResult extends Entity {

  /**
   * @return Key of lab result
   */
  String getId();

  /**
   * @return Time stamp of lab result
   */
  Date getTimestamp();

  /**
   * @return Type of measurement
   */
  String getMeasurementType();

  /**
   * @return Lab result value
   */
  String getResultValue();

  /**
   * @return Normal range
   */
  String getNormalRange();

  /**
   * @return Abnormal indicator
   */
  String getAbnormalIndicator();

  /**
   * @return Lab result comment
   */
  String getResultComment();

}
