/*
 * Reads all favorite color codes and writes one back through the foundation layer. The read names
 * the entity set directly and maps the returned entries with
 * EMRFavoriteColorCode.MAPPING_STRATEGY. The update does three steps in order: it converts the
 * entity back into a DataEntry, sends a non-deep update request, and then clears cached entries of
 * the color code type. Each checked foundation exception is wrapped in ServiceExceptionImpl. If
 * cache control is unsupported, the service only logs it.
 */
package com.sap.mobile.healthcare.model.impl.services.favoritecolorcode;

import com.sap.mobile.healthcare.foundation.DataEntry;
import com.sap.mobile.healthcare.foundation.RequestBuilder;
import com.sap.mobile.healthcare.foundation.Response;
import com.sap.mobile.healthcare.foundation.exceptions.AuthenticationException;
import com.sap.mobile.healthcare.foundation.exceptions.BackendConnectionException;
import com.sap.mobile.healthcare.foundation.exceptions.CacheControlUnsupportedException;
import com.sap.mobile.healthcare.foundation.exceptions.DataFormatException;
import com.sap.mobile.healthcare.foundation.exceptions.MappingException;
import com.sap.mobile.healthcare.foundation.exceptions.RequestBuilderException;
import com.sap.mobile.healthcare.foundation.requests.ReadEntriesRequest;
import com.sap.mobile.healthcare.foundation.requests.UpdateEntryRequest;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.impl.EMRFoundationBasedService;
import com.sap.mobile.healthcare.model.impl.ServiceExceptionImpl;
import com.sap.mobile.healthcare.model.impl.utils.EntryListMapper;
import com.sap.mobile.healthcare.model.services.favoritecolorcode.FavoriteColorCode;
import com.sap.mobile.healthcare.model.services.favoritecolorcode.FavoriteColorCodeService;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.util.List;

/**
 * Implementation of {@link FavoriteColorCodeService}.
 */
public class EMRFavoriteColorCodeService extends EMRFoundationBasedService implements
        FavoriteColorCodeService {

    /** Serial Version UID. */
    private static final long serialVersionUID = 8908960963747527432L;

    /** Logger. */
    private static final SAPLogger logger =
        SAPLogger.getCategoryLogger(EMRFavoriteColorCodeService.class);

    /** EntitySet name of favorite color code type. */
    private static final String FAVORITE_COLLECTION = "FavoriteColorCodeTypeCollection";

    @Override
    public List<FavoriteColorCode> getFavoriteColorCodes() throws ServiceException {
        // The whole entity set is read by name with no filter, so every color code is returned.
        try {
            final ReadEntriesRequest request =
                this.foundationLayer.getRequestBuilder().readEntries(
                        FAVORITE_COLLECTION);
            final Response<List<DataEntry>> response =
                this.foundationLayer.sendRequest(request);

            final List<DataEntry> dataEntries = response.getData();
            // When the response has no data, null is returned instead of an empty list.
            return dataEntries == null ? null : EntryListMapper.map(
                    dataEntries,
                    EMRFavoriteColorCode.MAPPING_STRATEGY);

        } catch (BackendConnectionException e) {
            // Each foundation checked exception is wrapped, so callers only handle
            // ServiceException.
            throw new ServiceExceptionImpl(e);
        } catch (MappingException e) {
            throw new ServiceExceptionImpl(e);
        } catch (RequestBuilderException e) {
            throw new ServiceExceptionImpl(e);
        } catch (DataFormatException e) {
            throw new ServiceExceptionImpl(e);
        } catch (AuthenticationException e) {
            throw new ServiceExceptionImpl(e);
        }
    }

    @Override
    public void updateFavoriteColorCode(FavoriteColorCode fav) throws ServiceException {
        try {

            // IllegalArgumentException is not caught below, so it propagates unchecked and is not
            // wrapped.
            if (fav == null) {
                throw new IllegalArgumentException("Error! FacvoriteColorCode must "
                        + "not be null.");
            }

            // The mapping strategy works on the concrete class, so other FavoriteColorCode
            // implementations are rejected before mapping.
            if (!(fav instanceof EMRFavoriteColorCode)) {
                throw new IllegalArgumentException("Error! Unsupported FacvoriteColorCode"
                        + " implementation.");
            }
            final EMRFavoriteColorCode code = (EMRFavoriteColorCode) fav;

            final RequestBuilder rb = this.foundationLayer.getRequestBuilder();
            final DataEntry.Factory dataEntryFactory = rb.getDataEntryFactory();
            // The whole entity is converted, so the request carries all four properties and every
            // association, not just a changed label.
            final DataEntry dataEntry = EMRFavoriteColorCode.MAPPING_STRATEGY.map(
                    code, dataEntryFactory);

            /*
             * Update Entry.
             */
            final UpdateEntryRequest request =
                rb.updateEntry(dataEntry, false /* no deep */);
            // The response is not read. A failed update surfaces only as one of the caught
            // exceptions, and in that case the cache is not invalidated.
            this.foundationLayer.sendRequest(request);

            // The update has already been sent at this point. Missing cache control is logged and
            // not rethrown, so a successful update is not reported as failed.
            try {
                // This clears cached entries for the whole color code type, not just the entry
                // that was updated.
                this.foundationLayer.getCacheControl().invalidateCache(
                        EMRFavoriteColorCode.ENTITY_TYPE);
            } catch (CacheControlUnsupportedException e) {
                logger.error("Error! Cache Control not supported. Cannot invalidate cache"
                    + " entry after favorite color code update.", e);
            }

        } catch (AuthenticationException e) {
            // Wrapped the same way as in getFavoriteColorCodes.
            throw new ServiceExceptionImpl(e);
        } catch (RequestBuilderException e) {
            throw new ServiceExceptionImpl(e);
        } catch (MappingException e) {
            throw new ServiceExceptionImpl(e);
        } catch (BackendConnectionException e) {
            throw new ServiceExceptionImpl(e);
        } catch (DataFormatException e) {
            throw new ServiceExceptionImpl(e);
        }
    }
}
