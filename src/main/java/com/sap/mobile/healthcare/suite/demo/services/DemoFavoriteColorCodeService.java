/*
 * Overlays local edits of favorite color codes on the server's list without writing them back.
 * updateFavoriteColorCode only records the edit by id. getFavoriteColorCodes drops each server
 * entry whose id was edited, then appends every edited code at the end of the list.
 */
package com.sap.mobile.healthcare.suite.demo.services;

import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.services.favoritecolorcode.FavoriteColorCode;
import com.sap.mobile.healthcare.model.services.favoritecolorcode.FavoriteColorCodeService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DemoFavoriteColorCodeService extends DemoService<FavoriteColorCodeService> implements FavoriteColorCodeService {
	
	private static final long serialVersionUID = 3798494201882854202L;
	
	//locally updated color codes by id; they replace the server's entries with the same id
	Map<String, FavoriteColorCode> updatedColorCodes = new HashMap<String, FavoriteColorCode>();

	public DemoFavoriteColorCodeService(FavoriteColorCodeService service) {
		super(service);
	}

	@Override
	public List<FavoriteColorCode> getFavoriteColorCodes() throws ServiceException {
		List<FavoriteColorCode> serverCodes = service.getFavoriteColorCodes();
		// Removing through the iterator filters the server list in place without a
		// ConcurrentModificationException.
		Iterator<FavoriteColorCode> serverCodesIt = serverCodes.iterator();
		while (serverCodesIt.hasNext()) {
			String serverCodeId = serverCodesIt.next().getId();
			FavoriteColorCode updatedCode = updatedColorCodes.get(serverCodeId);
			if(updatedCode != null) {
				serverCodesIt.remove();
			}
		}
		// Edited codes go at the end, so an edited entry leaves its server position, and an edited
		// id the server no longer returns is still added.
		serverCodes.addAll(updatedColorCodes.values());
		return serverCodes;
	}

	@Override
	public void updateFavoriteColorCode(FavoriteColorCode fav)throws ServiceException {
		// A later update with the same id replaces the earlier one.
		updatedColorCodes.put(fav.getId(), fav);
	}


}
