/*
 * Runs the clinical tasks facet end to end under Robolectric on an extra-large landscape
 * configuration. It drives the app with helpers statically imported from CaptureJobsTest and
 * checks each outcome against the stub server over HTTP. The first test narrows the two-task list
 * by category, role and status, then completes the open task with its check button. It waits for
 * the server to record the completion and for the facet to rebuild its filter spinners, then
 * creates a task with a photo and verifies the stored fields and attachment. The second test
 * deletes a task on the server before completing it and expects the error toast.
 */
package com.sap.mobile.healthcare.emr.ui.facets;

import static com.sap.mobile.healthcare.emr.ui.facets.CaptureJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.sap.mobile.healthcare.emr.R;
import com.sap.mobile.healthcare.stub.server.StubServer;
import com.sap.mobile.healthcare.suite.login.AppRun;
import com.sap.mobile.healthcare.suite.login.StandInRun;

/**
 * Clinical tasks, through the app as it starts on a device (login, patient overview,
 * the patient's detail on a tablet), against the stand-in backend (stubs/server). The steps are
 * CaptureJobsTest's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class ClinicalTasksJobsTest extends StandInRun {

	@Before
	public void acceptEula() {
		// Marks the licence agreement accepted in the app's preferences before each test, ahead of
		// any activity being launched.
		AppRun.app().getPreferences().setEulaAccepted(true);
	}

	@Test
	public void clinicalTasksAreFilteredCompletedAndCreated() throws Exception {
		Activity detail = openDetail();
		// Waits for exactly two rows, the number of tasks the patient starts with; the filter and
		// completion steps below are written for that pair.
		final ListView list = (ListView) showFacet(detail, "todos", R.id.entity_container);
		AppRun.idleUntil("the clinical tasks", new AppRun.Condition() {
			public boolean holds() {
				return list.getChildCount() == 2;
			}
		});
		// The filter container holds one spinner per criterion at a fixed index: category at 0,
		// role at 1, status at 2.
		ViewGroup filters = (ViewGroup) detail.findViewById(R.id.filter_menu_container);
		Spinner category = (Spinner) filters.getChildAt(0);
		Spinner role = (Spinner) filters.getChildAt(1);
		Spinner status = (Spinner) filters.getChildAt(2);
		// Each spinner is given one value and then called again with nulls before the next spinner
		// is touched. Category laboratory and the nurse role both expect the potassium task, and
		// Completed expects the physiotherapy task.
		filter(list, category, "Laboratory", "Potassium and creatinine tomorrow morning");
		filter(list, category, null, null);
		filter(list, role, detail.getString(R.string.clinical_tasks_processor_role_nurse), "Potassium and creatinine tomorrow morning");
		filter(list, role, null, null);
		filter(list, status, detail.getString(R.string.clinical_tasks_status_completed), "Physiotherapy: mobilisation plan");
		filter(list, status, null, null);

		// the check button completes the open task
		final View check = rowWith(list, "Potassium and creatinine tomorrow morning").findViewById(R.id.checkTask);
		// The button starts unselected while the task is open; after the reload the same row's
		// button must report selected.
		assertFalse(check.isSelected());
		check.performClick();
		AppRun.idleUntil("the completed task at the stand-in", new AppRun.Condition() {
			public boolean holds() {
				try {
					// Polls the server's entry for TD1 until its status element reads COMPLETED.
					// holds() declares no checked exception, so a failing request is rethrown as
					// an AssertionError.
					return server("GET", "TodoCollection('TD1')").contains("<d:Status>COMPLETED</d:Status>");
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			}
		});
		// the facet reloads its tasks, and builds its filters anew
		final ViewGroup filterViews = filters;
		// status is reassigned below, so the anonymous class can only capture this final copy. The
		// identity test against it shows that the facet replaced its spinners rather than keeping
		// them.
		final Spinner oldStatus = status;
		AppRun.idleUntil("the reloaded tasks", new AppRun.Condition() {
			public boolean holds() {
				return filterViews.getChildCount() == 3 && filterViews.getChildAt(2) != oldStatus;
			}
		});
		AppRun.settle();
		// The row is looked up afresh because the list was reloaded.
		assertTrue(rowWith(list, "Potassium and creatinine tomorrow morning").findViewById(R.id.checkTask).isSelected());
		// The old status spinner was replaced by the rebuild, so the new one is read from the same
		// index.
		status = (Spinner) filters.getChildAt(2);
		// both tasks are completed now
		filter(list, status, detail.getString(R.string.clinical_tasks_status_completed), null);
		// Before completion the Completed status left one row; now both tasks are completed, so
		// the same filter leaves two.
		assertEquals(2, list.getChildCount());
		filter(list, status, null, null);

		// a new task with category, role in charge and a photo
		Activity capture = choose(detail, R.id.create_menu_clinical_task);
		final Spinner categories = (Spinner) capture.findViewById(R.id.category_spinner);
		AppRun.idleUntil("the categories", new AppRun.Condition() {
			public boolean holds() {
				// Waits until the category spinner is visible and holds more than one entry, so
				// the categories have arrived before one is chosen.
				return categories.isShown() && categories.getCount() > 1;
			}
		});
		select(categories, "Consultation");
		select((Spinner) capture.findViewById(R.id.role_spinner), capture.getString(R.string.clinical_tasks_processor_role_nurse));
		((EditText) capture.findViewById(R.id.capture_fulltext)).setText("Wound check before discharge.");
		takePhoto(capture);
		// Saves by calling the activity's options handler with the create item, whose id comes
		// from the commons resources rather than the emr ones.
		capture.onOptionsItemSelected(menu(capture).findItem(com.sap.mobile.healthcare.commons.R.id.create));
		awaitText(detail, "Wound check before discharge.");
		// The patient's task feed gives both the new entry, checked for category CONS and role
		// NURSE, and its id, which addresses its attachments.
		String todos = server("GET", "PatientCollection('P1')/Todos");
		String stored = entryWith(todos, "Wound check before discharge.");
		assertTrue(stored, stored.contains("<d:CategoryId>CONS</d:CategoryId>"));
		assertTrue(stored, stored.contains("<d:ProcessorRole>NURSE</d:ProcessorRole>"));
		String attachments = server("GET", "TodoCollection('" + idOf(todos, "Wound check before discharge.") + "')/Attachments");
		assertTrue(attachments, attachments.contains("<d:Name>Image 1</d:Name>"));
	}

	/** Error path of completing a task: the server's refusal reaches the user. */
	@Test
	public void completingATaskRemovedAtTheServerShowsTheServersReason() throws Exception {
		// Restarts the server first, so the deletion below acts on the data from its file.
		freshServer();
		Activity detail = openDetail();
		final ListView list = (ListView) showFacet(detail, "todos", R.id.entity_container);
		AppRun.idleUntil("the clinical tasks", new AppRun.Condition() {
			public boolean holds() {
				return list.getChildCount() == 2;
			}
		});
		// meanwhile someone else removes the open task (the tests after this one get a fresh stand-in)
		server("DELETE", "TodoCollection('TD1')");
		try {
			rowWith(list, "Potassium and creatinine tomorrow morning").findViewById(R.id.checkTask).performClick();
			// The error toast begins with this resource string. The wait checks only the prefix,
			// then the whole text is compared, with the server's reason after it.
			final String prefix = detail.getString(R.string.data_capture_create_update_error);
			AppRun.idleUntil("the error", new AppRun.Condition() {
				public boolean holds() {
					// The latest toast is null until one has been shown, hence the check before
					// startsWith.
					return ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith(prefix);
				}
			});
			assertEquals("The data could not be saved. Resource not found: TodoCollection('TD1')", ShadowToast.getTextOfLatestToast());
		} finally {
			// Runs even when an assertion fails, so the deleted task is back for the tests that
			// follow.
			freshServer();
		}
	}

	// ~ Helpers ====================================================================================

	/** Restarts the stand-in with the data of its file. */
	private static void freshServer() throws Exception {
		// Stops the running instance before a new one starts. The new root URL is stored in
		// rootUrl and passed to the app through pointAt, so later requests reach the restarted
		// server.
		StubServer.stop();
		rootUrl = AppRun.startServer();
		AppRun.pointAt(rootUrl);
	}
}
