package com.sap.mobile.healthcare.emr.v2.ui.facets.documents;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * {@link android.content.ContentProvider} contract definitions used to read documents.
 * Defines the constants for Uri creation, as well as utility methods for writing the document file.
 * <p>
 * Also checks if a given Uri is a valid Document Provider path for EMR, hence its path starts with the
 * EMR-Document prefix.
 */
public final class DocumentProviderContract {

    /**
     * Shared filename prefix, which is applied to all documents stored for the EMR {@link DocumentProvider}.
     * Required for Uri resolution and Uri validity checks.
     */
    public static final String DOCUMENT_FILE_NAME_PREFIX = "EMRDocument_";

    /**
     * Subfolder, which is used in combination with Application Context to store all document files.
     */
    private static final String DOCUMENT_SUBFOLDER = "documents";

    /**
     * Authority identifier, based on the DocumentProvider class name.
     */
    private static final String DOCUMENT_PROVIDER_AUTHORITY = DocumentProvider.class.getCanonicalName();

    /**
     * Checks if the content URI starts with the {@link #DOCUMENT_FILE_NAME_PREFIX}.
     * If that is the case, it is assumed that this Uri was built by the contract utility.
     *
     * @param contentUri Uri to be checked if it represents a valid {@link DocumentProvider} path.
     * @return true if it has the correct filename pattern, false otherwise.
     */
    public static boolean isValidContentUri(final Uri contentUri) {
        // This check expects a path of the form "/EMRDocument_...". Only the first character is
        // dropped before the prefix check, so a path with more than one segment never matches.
        final String uriPath = contentUri.getPath();

        // Without this guard, substring(1) on an empty path would throw
        // StringIndexOutOfBoundsException.
        if ((uriPath != null) && (!uriPath.isEmpty())) {
            // For example, "/EMRDocument_1234" becomes "EMRDocument_1234", which passes the check,
            // while "/other" fails.
            return uriPath.substring(1).startsWith(DOCUMENT_FILE_NAME_PREFIX);
        }

        return false;
    }

    /**
     * Creates a valid {@link android.content.ContentProvider} Uri for a given document file.
     * It extracts the file name and use it as last segment in the new {@link Uri} to be returned.
     *
     * @param documentFile Document file, on which the {@link Uri} will point to.
     * @return Created {@link android.content.ContentProvider} Uri, which can be used to access the document.
     */
    public static Uri createContentUri(final File documentFile) {
        final Uri.Builder contentUriBuilder = new Uri.Builder();
        // The file name becomes the single path segment, which gives the "/EMRDocument_..." shape
        // that isValidContentUri and readDocumentFile rely on.
        contentUriBuilder.scheme(ContentResolver.SCHEME_CONTENT)
                .authority(DOCUMENT_PROVIDER_AUTHORITY)
                .appendPath(documentFile.getName());

        return contentUriBuilder.build();
    }

    /**
     * Writes a document file of a given payload. Localizes the document folder of the
     * {@link Context} and uses the global filename prefix with a randomly generated {@link java.util.UUID} string.
     *
     * @param context  Context used to localize the document folder.
     * @param fileData Data bytes of document, which will be stored in the created file.
     * @return Resulting document file.
     * @throws FileNotFoundException File can't be created and opened while writing.
     * @throws IOException           File can't be written.
     */
    public static File writeDocumentFile(final Context context, final byte[] fileData) throws FileNotFoundException,
            IOException {
        // A random UUID gives each write its own file name, so an existing document is not
        // overwritten. The prefix makes the file pass isValidContentUri.
        final String documentFileName = DOCUMENT_FILE_NAME_PREFIX + UUID.randomUUID().toString();
        // getDir creates the folder if it is missing. With MODE_PRIVATE, the file is reachable by
        // other apps only through the provider.
        final File documentsDir = context.getDir(DOCUMENT_SUBFOLDER, Context.MODE_PRIVATE);

        final File documentFile = new File(documentsDir, documentFileName);
        // If write throws, close is never reached and the stream stays open until it is collected.
        final FileOutputStream fos = new FileOutputStream(documentFile);
        fos.write(fileData);
        fos.flush();
        fos.close();

        return documentFile;
    }

    /**
     * Reads an existing document file based on the given {@link Uri} and the {@link Context} to get the document
     * folder of the application. If the used {@link Uri} was created by the {@link #createContentUri(File)},
     * the needed file must exist and can be read.
     *
     * @param context    Context used to localize the document folder.
     * @param contentUri Uri, on which the existing document file will be resolved and retrieved. This {@link Uri}
     *                   must originate from a {@link DocumentProviderContract#createContentUri(File)} call,
     *                   otherwise the file can not be read (non-existing).
     * @return The document file, if it is existing for the given {@link Uri} path.
     */
    public static File readDocumentFile(final Context context, final Uri contentUri) {
        // This is null when the Uri has no path segments, and new File(null) would then throw
        // NullPointerException.
        final String documentFileName = contentUri.getLastPathSegment();
        final File documentsDir = context.getDir(DocumentProviderContract.DOCUMENT_SUBFOLDER, Context.MODE_PRIVATE);

        // only the plain file name is used, so the file stays inside the documents folder
        final File documentFile = new File(documentsDir, new File(documentFileName).getName());
        // The returned File may not exist. Callers must check before opening it.
        return documentFile;
    }
}
