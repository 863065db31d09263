package com.sap.mobile.healthcare.model.services.nextofkin;

import com.sap.mobile.healthcare.model.base.entities.Entity;

/**
 * Next of kin. Entity representing additional caretaker/relative/representative.
 */
public interface NextOfKin extends Entity {

  /**
   * @return Next of kin key
   */
  String getId();

  /**
   * @return Name
   */
  String getName();

  /**
   * @return Address
   */
  String getAddress();

  /**
   * @return Phone number
   */
  String getPhone();

  /**
   * @return Email
   */
  String getEmail();

  /**
   * @return relationship type
   */
  String getRelationshipType();

}
