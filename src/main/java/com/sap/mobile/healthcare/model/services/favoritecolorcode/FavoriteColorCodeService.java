package com.sap.mobile.healthcare.model.services.favoritecolorcode;

import com.sap.mobile.healthcare.model.Service;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;

import java.util.List;

/**
 * Favorite color code service. Service for accessing favorite color codes.
 */
public interface FavoriteColorCodeService extends Service {

  /**
   * Fetch color code categories.
   * 
   * @return List of favorite color codes or empty list if no such color codes defined.
   * @throws ServiceException In case of any error.
   */
  List<FavoriteColorCode> getFavoriteColorCodes() throws ServiceException;

  /**
   * Update given favorite color code.
   * 
   * @param favoriteColorCode Favorite color code to be updated.
   * @throws ServiceException In case of any error.
   */
  void updateFavoriteColorCode(FavoriteColorCode favoriteColorCode)
      throws ServiceException;
}
