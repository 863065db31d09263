package com.sap.mobile.healthcare.emr.v2.ui.facets.documents;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the document files written through {@link DocumentProviderContract} to the external
 * viewer app, read-only. The viewer gets access through the read grant of the view intent; the
 * provider itself is not exported. Documents can only be opened: query, insert, update and delete
 * do nothing.
 */
public class DocumentProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // Nothing to set up; each file is resolved per request.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(final Uri uri, final String mode) throws FileNotFoundException {
        // Any uri the contract does not recognise is rejected before a file is derived from it.
        if (!DocumentProviderContract.isValidContentUri(uri)) {
            throw new FileNotFoundException("Not a document uri: " + uri);
        }

        final File documentFile = DocumentProviderContract.readDocumentFile(getContext(), uri);
        // A document removed since its uri was handed out gives FileNotFoundException, so the
        // viewer sees a failed open.
        if (!documentFile.exists()) {
            throw new FileNotFoundException("Document does not exist (any more): " + uri);
        }

        // Whatever mode is asked for, the document is only handed out for reading.
        return ParcelFileDescriptor.open(documentFile, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * The MIME type travels with the view intent, so the provider does not know it.
     */
    @Override
    public String getType(final Uri uri) {
        return null;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
            final String[] selectionArgs, final String sortOrder) {
        // No cursor: documents are reachable only through openFile.
        return null;
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        // Nothing can be written through the provider; documents come only through the contract.
        return null;
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection,
            final String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        return 0;
    }
}
