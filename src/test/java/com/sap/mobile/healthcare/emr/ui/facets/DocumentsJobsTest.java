package com.sap.mobile.healthcare.emr.ui.facets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sap.mobile.healthcare.emr.R;
import com.sap.mobile.healthcare.emr.ui.facets.documents.DocumentActivity;
import com.sap.mobile.healthcare.emr.v2.ui.facets.documents.DocumentProvider;
import com.sap.mobile.healthcare.stub.server.StubServer;
import com.sap.mobile.healthcare.suite.login.AppRun;
import com.sap.mobile.healthcare.suite.login.StandInRun;

/**
 * The documents of Dr. Hale's first patient (Lindqvist, current stay in
 * stubs/server/data.xml) on a tablet, from the login screen on: the grid and its filters, opening
 * a document through the DocumentProvider, a document whose viewer is missing; and of her second
 * patient (Okafor) with a document that names no department.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class DocumentsJobsTest extends StandInRun {

	@Test
	public void documentsGridFiltersByDepartmentAndType() throws Exception {
		Activity detail = AppRun.loginAndOpenPatientDetail("AHALE", "Welcome1", 0).get();
		// The wait is on the grid's last expected title, so both cells are loaded before the
		// titles are compared.
		Fragment documents = AppRun.awaitFacetText(detail, "documents", "Chest X-ray");
		GridView grid = (GridView) documents.getView().findViewById(R.id.entity_container);
		assertEquals(Arrays.asList("Echocardiography report", "Chest X-ray"), AppRun.titles(grid));
		ViewGroup filters = (ViewGroup) documents.getView().findViewById(R.id.filter_menu_container);
		// The filter container holds the spinners in a fixed order: the department spinner is
		// child 0 and the type spinner is child 1.
		Spinner departments = (Spinner) filters.getChildAt(0);
		Spinner types = (Spinner) filters.getChildAt(1);
		assertEquals(Arrays.asList("Department (All)", "Cardiology Diagnostics", "Radiology"), AppRun.items(departments));

		// Selecting one department leaves only its documents in the grid and turns on the filter
		// label that names it.
		AppRun.select(departments, "Radiology");
		assertEquals(Arrays.asList("Chest X-ray"), AppRun.titles(grid));
		TextView filterLabel = (TextView) documents.getView().findViewById(R.id.filter_label);
		assertTrue(filterLabel.isShown());
		assertEquals("Filter: Radiology", filterLabel.getText().toString());

		// Resetting the department first means the type check below starts from the full grid, not
		// from the Radiology subset.
		AppRun.select(departments, "Department (All)");
		// the document type is the short text the server gives each document
		assertEquals(Arrays.asList("Document type (All)", "Findings report", "Imaging report"), AppRun.items(types));
		AppRun.select(types, "Findings report");
		assertEquals(Arrays.asList("Echocardiography report"), AppRun.titles(grid));
	}

	@Test
	public void documentWithoutDepartmentIsLeftOutOfTheDepartmentFilter() throws Exception {
		// Dr. Hale's second patient (Okafor, stubs/server/data.xml) with a second document, one with no department
		StubServer.stop();
		// The closing tag is replaced by a new entry plus the tag, which appends one document to
		// the collection. The new entry carries no department attribute, and the match must be
		// exact text for the replacement to take effect.
		rootUrl = AppRun.startServerReplacing("</DocumentCollection>", "<e PatientId=\"P2\" TimeInterval=\"TI-P2-1\""
				+ " Id=\"DOC6\" Type=\"Note\" Title=\"Ward round note\" ShortText=\"Afebrile\" Status=\"Final\""
				+ " Timestamp=\"2026-12-12T09:00:00\"/></DocumentCollection>");
		AppRun.pointAt(rootUrl);
		// The last argument is 1 here, not 0 as in the other tests, so a different patient's
		// detail is opened.
		Activity detail = AppRun.loginAndOpenPatientDetail("AHALE", "Welcome1", 1).get();
		Fragment documents = AppRun.awaitFacetText(detail, "documents", "Ward round note");
		GridView grid = (GridView) documents.getView().findViewById(R.id.entity_container);
		ViewGroup filters = (ViewGroup) documents.getView().findViewById(R.id.filter_menu_container);
		Spinner departments = (Spinner) filters.getChildAt(0);
		// The document without a department adds no entry of its own, so only "(All)" and
		// Radiology remain.
		assertEquals(Arrays.asList("Department (All)", "Radiology"), AppRun.items(departments));

		AppRun.select(departments, "Radiology");
		// Filtering by Radiology drops the new note, because it has no department to match.
		assertEquals(Arrays.asList("Chest CT"), AppRun.titles(grid));
	}

	@Test
	public void aBrandingWithWhiteIconsTintsTheIconOfAViewableDocumentWhite() throws Exception {
		StubServer.stop();
		// This swaps the stylesheet's icon colour for white. The search text includes the key and
		// its quote, so it must match the data file's JSON exactly.
		rootUrl = AppRun.startServerReplacing("iconColor\":\"#1B5E8C\"", "iconColor\":\"#FFFFFF\"");
		AppRun.pointAt(rootUrl);
		Activity detail = AppRun.loginAndOpenPatientDetail("AHALE", "Welcome1", 0).get();
		Fragment documents = AppRun.awaitFacetText(detail, "documents", "Echocardiography report");
		GridView grid = (GridView) documents.getView().findViewById(R.id.entity_container);

		// Cell 0 is the Echocardiography report, the plain-text document that can be viewed.
		ImageView icon = (ImageView) grid.getChildAt(0).findViewById(R.id.gridviewItemImage);
		assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN), icon.getColorFilter());
	}

	@Test
	public void openedDocumentIsServedToTheViewerByTheDocumentProvider() throws Exception {
		Activity detail = AppRun.loginAndOpenPatientDetail("AHALE", "Welcome1", 0).get();
		Fragment documents = AppRun.awaitFacetText(detail, "documents", "Echocardiography report");
		GridView grid = (GridView) documents.getView().findViewById(R.id.entity_container);

		// Passing the child view, the position and the adapter's id imitates a tap on the first
		// cell.
		grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
		// Robolectric records started activities instead of launching them, so the recorded intent
		// is taken and started by hand.
		final Activity document = AppRun.start(shadowOf(detail).getNextStartedActivity()).get();
		assertEquals(DocumentActivity.class, document.getClass());
		// A one-element array lets the anonymous Condition hand the intent it found back to the
		// test.
		final Intent[] view = new Intent[1];
		// The hand-off to a viewer happens only after the document has loaded.
		// getNextStartedActivity removes the intent it returns, which is why it is kept in
		// view[0].
		AppRun.idleUntil("the document to be handed to a viewer", new AppRun.Condition() {
			public boolean holds() {
				view[0] = shadowOf(document).getNextStartedActivity();
				return view[0] != null;
			}
		});

		assertEquals(Intent.ACTION_VIEW, view[0].getAction());
		assertEquals("text/plain", view[0].getType());
		// Without the read grant, a viewer app could not open the provider's content URI.
		assertTrue((view[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		Uri uri = view[0].getData();
		assertEquals("content", uri.getScheme());
		// The provider's authority is its own canonical class name.
		assertEquals(DocumentProvider.class.getCanonicalName(), uri.getAuthority());
		// The segment is used as the failure message, so a mismatch shows the actual name.
		assertTrue(uri.getLastPathSegment(), uri.getLastPathSegment().startsWith("EMRDocument_"));
		// DocumentActivity finishes itself once it has passed the document on.
		assertTrue(document.isFinishing());
		// what the viewer reads through the provider: the document the stand-in serves
		assertEquals("ECHOCARDIOGRAPHY REPORT\nPatient: Lindqvist, Marta (100234)\nDilated left ventricle, LVEF 30 %.\n"
				+ "Moderate mitral regurgitation.\nSigned: Dr. Amelia Hale", read(uri));
	}

	@Test
	public void documentWhoseViewerIsMissingShowsAnError() throws Exception {
		Activity detail = AppRun.loginAndOpenPatientDetail("AHALE", "Welcome1", 0).get();
		Fragment documents = AppRun.awaitFacetText(detail, "documents", "Chest X-ray");
		GridView grid = (GridView) documents.getView().findViewById(R.id.entity_container);

		// a PDF; the settings name a PDF reader app that is not installed
		Activity document = openShowingAnError(detail, grid, 1);
		TextView error = (TextView) document.findViewById(R.id.document_error_textview);

		assertEquals(document.getString(R.string.documents_activity_external_application_not_found),
				error.getText().toString());
		// No viewer is started and the activity stays open, so its error text remains visible.
		assertNull(shadowOf(document).getNextStartedActivity());
		assertFalse(document.isFinishing());
	}

	@Test
	public void documentNoInstalledAppCanViewShowsTheOpeningError() throws Exception {
		Activity detail = AppRun.loginAndOpenPatientDetail("AHALE", "Welcome1", 0).get();
		Fragment documents = AppRun.awaitFacetText(detail, "documents", "Echocardiography report");
		GridView grid = (GridView) documents.getView().findViewById(R.id.entity_container);

		// plain text, with no viewer app named in the settings and none installed that views it
		shadowOf(AppRun.app()).checkActivities(true);
		Activity document = openShowingAnError(detail, grid, 0);
		TextView error = (TextView) document.findViewById(R.id.document_error_textview);

		// This is a different error string from the missing-viewer case above.
		assertEquals(document.getString(R.string.documents_activity_error_opening), error.getText().toString());
		assertFalse(document.isFinishing());
	}

	// ------------------------------------------------------------------------------------------

	/** Opens the document at the position and returns its screen once that shows its error. */
	private static Activity openShowingAnError(Activity detail, GridView grid, int position) throws Exception {
		grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
		Activity document = AppRun.start(shadowOf(detail).getNextStartedActivity()).get();
		// The error view is looked up once, before waiting. The condition then only polls whether
		// it is shown.
		final TextView error = (TextView) document.findViewById(R.id.document_error_textview);
		AppRun.idleUntil("the error", new AppRun.Condition() {
			public boolean holds() {
				return error.isShown();
			}
		});
		return document;
	}


	/**
	 * Reads what the content URI serves, as the viewer app would. (The descriptor is left open:
	 * closing one under Robolectric on Java 17 needs java.io opened to it.)
	 */
	private static String read(Uri uri) throws Exception {
		// The URI is opened read-only, as a viewer would open it.
		ParcelFileDescriptor descriptor = AppRun.app().getContentResolver().openFileDescriptor(uri, "r");
		InputStream in = new FileInputStream(descriptor.getFileDescriptor());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// The loop stops when read returns -1 at end of stream. For example, a 150-byte document
		// is read in one pass and then ends.
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		// Decoding as UTF-8 gives back the text, including its newlines, for an exact comparison.
		return bytes.toString("UTF-8");
	}
}
