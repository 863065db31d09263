package com.sap.mobile.healthcare.model.services.favoritecolorcode;

import com.sap.mobile.healthcare.model.base.entities.Entity;

/**
 * Favorite color code. Entity representing a color code category.
 */
public interface FavoriteColorCode extends Entity {

  /**
   * @return ID of color code category
   */
  String getId();

  /**
   * @return Code of color code category
   */
  String getCode();

  /**
   * @return Customized label of color code category, null if no customized label available
   */
  String getLabel();

  /**
   * Set customized label of color code category (or null if no customized label desired).
   * 
   * @param colorCodeLabel label for this color code
   */
  void setLabel(String colorCodeLabel);

  /**
   * Defines whether the label for the color code category can be updated in principle.
   * 
   * @return true if update is allowed in principle
   */
  Boolean isUpdateAllowed();
}
