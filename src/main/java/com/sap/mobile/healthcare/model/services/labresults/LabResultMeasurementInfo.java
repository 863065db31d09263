package com.sap.mobile.healthcare.model.services.labresults;

import com.sap.mobile.healthcare.model.base.entities.Entity;

import java.util.Date;

/**
 * LabResultMeasurementInfo. Entity representing further lab result measurement information.
 */
public interface LabResultMeasurementInfo extends Entity {

  /**
   * @return Key of lab result measurement info
   */
  String getId();

  /**
   * @return Time stamp of lab result measurement info
   */
  Date getTimestamp();

  /**
   * @return Title of lab result measurement info
   */
  String getTitle();

  /**
   * @return Text of lab result measurement info
   */
  String getText();

}
