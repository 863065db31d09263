/*
 * Records the packaged demo files in two phases, then copies them into the assets folder. In the
 * first phase, each demo user logs in against a locally started stub server with record mode on,
 * and the test reads everything a session shows through the model services. In the second phase,
 * demo mode is on and the server is stopped, and the test repeats the same logins and reads.
 * readSession reads the configuration, the patient lists and the patients, then calls readPatient
 * once per patient and readFacets once per display context. readAttachments fetches the binaries
 * of note and task attachments. logout pumps the main looper between users until the app starts
 * its next screen. The files are copied only after both phases succeed and no write-ahead log is
 * left.
 */
package com.sap.mobile.healthcare.suite.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.sap.mobile.healthcare.commons.preferences.Preferences;
import com.sap.mobile.healthcare.model.Model;
import com.sap.mobile.healthcare.model.base.entities.User;
import com.sap.mobile.healthcare.model.services.allergies.AllergiesService;
import com.sap.mobile.healthcare.model.services.attachments.Attachment;
import com.sap.mobile.healthcare.model.services.attachments.AttachmentService;
import com.sap.mobile.healthcare.model.services.clinicalorders.ClinicalOrdersService;
import com.sap.mobile.healthcare.model.services.configuration.ConfigurationService;
import com.sap.mobile.healthcare.model.services.configuration.FacetConfig;
import com.sap.mobile.healthcare.model.services.configuration.Setting;
import com.sap.mobile.healthcare.model.services.configuration.WebFacetConfig;
import com.sap.mobile.healthcare.model.services.contacts.ContactsService;
import com.sap.mobile.healthcare.model.services.diagnoses.DiagnosesService;
import com.sap.mobile.healthcare.model.services.documents.Document;
import com.sap.mobile.healthcare.model.services.documents.DocumentsService;
import com.sap.mobile.healthcare.model.services.employers.EmployersService;
import com.sap.mobile.healthcare.model.services.favoritecolorcode.FavoriteColorCodeService;
import com.sap.mobile.healthcare.model.services.images.Image;
import com.sap.mobile.healthcare.model.services.images.ImageGroup;
import com.sap.mobile.healthcare.model.services.images.ImagesService;
import com.sap.mobile.healthcare.model.services.insurances.InsurancesService;
import com.sap.mobile.healthcare.model.services.labresults.LabResultsService;
import com.sap.mobile.healthcare.model.services.memos.MemosService;
import com.sap.mobile.healthcare.model.services.nextofkin.NextOfKinService;
import com.sap.mobile.healthcare.model.services.patientheaders.PatientHeaderService;
import com.sap.mobile.healthcare.model.services.patientlists.PatientList;
import com.sap.mobile.healthcare.model.services.patientlists.PatientListService;
import com.sap.mobile.healthcare.model.services.patients.Patient;
import com.sap.mobile.healthcare.model.services.patients.PatientService;
import com.sap.mobile.healthcare.model.services.patientsummary.PatientSummaryService;
import com.sap.mobile.healthcare.model.services.physicians.PhysiciansService;
import com.sap.mobile.healthcare.model.services.problems.ProblemsService;
import com.sap.mobile.healthcare.model.services.procedures.ProceduresService;
import com.sap.mobile.healthcare.model.services.progressnotes.ProgressNote;
import com.sap.mobile.healthcare.model.services.progressnotes.ProgressNotesService;
import com.sap.mobile.healthcare.model.services.risks.RisksService;
import com.sap.mobile.healthcare.model.services.texttemplates.TextTemplateService;
import com.sap.mobile.healthcare.model.services.timeintervals.TimeInterval;
import com.sap.mobile.healthcare.model.services.timeintervals.TimeIntervalService;
import com.sap.mobile.healthcare.model.services.todos.Todo;
import com.sap.mobile.healthcare.model.services.todos.TodosService;
import com.sap.mobile.healthcare.model.services.vitalsigns.VitalSignsService;
import com.sap.mobile.healthcare.stub.server.StubServer;
import com.sap.mobile.healthcare.suite.SuiteFramework;
import com.sap.mobile.healthcare.suite.login.UserHistory;
import com.sap.mobile.healthcare.suite.login.UserHistoryEntry;

/**
 * Makes the demo assets in src/main/assets from the stand-in backend (stubs/server), run on demand
 * (surefire's includes leave it out of a plain "mvn test"):
 *
 * <pre>mvn -q -B test -Dtest=DemoAssetsRecorder -Dsurefire.failIfNoSpecifiedTests=false</pre>
 *
 * The app is the manifest's (EMRApp). With the developer setting "record mode" on, suite/Configuration
 * records every response of a live session into unLocalizedCache.db, with the "foundationProperties"
 * entry. Each demo user logs in against the stand-in as the login screen does (SuiteFramework.login,
 * loadAndApplyServerSettings, the user history entry) and reads, through the app's services, what a
 * demo session shows. The recording is then replayed in demo mode with the stand-in stopped, so
 * every read must come from the recorded file; the demo cache creates localizedCache_en.db (empty:
 * the recorded file answers first). Only then are the files copied into src/main/assets.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DemoAssetsRecorder {

	/**
	 * Identifier passed to getPatientLists, and to getSettings whenever the backend offers
	 * application-specific settings.
	 */
	private static final String APP = "com.sap.mobile.healthcare.emr";
	/**
	 * Each row is a login id and the password the stub server expects for it. The loop order also
	 * decides which user's answers are recorded last.
	 */
	private static final String[][] DEMO_USERS = { { "JBRANDT", "Welcome2" }, { "AHALE", "Welcome1" } };
	/**
	 * In the replay phase every demo user logs in with this one password instead of the backend
	 * password in DEMO_USERS.
	 */
	private static final String DEMO_PASSWORD = "password";
	/**
	 * The names ending in ".db" are databases, and the others are files in the app's files
	 * directory. The two login-id names are per-user files named after the logins.
	 */
	private static final String[] ASSETS = { "unLocalizedCache.db", "localizedCache_en.db", "user.history", "JBRANDT", "AHALE" };

	@Test
	public void recordDemoAssets() throws Exception {
		SuiteFramework app = (SuiteFramework) RuntimeEnvironment.getApplication();
		// Pins the default locale so the recorded content does not depend on the locale of the
		// machine that runs the build.
		Locale.setDefault(Locale.US);
		Preferences preferences = app.getPreferences();
		// Demo mode is off for the first phase, so logins go to the backend URL set on the next
		// line.
		preferences.setDemoMode(false);
		// StubServer.start returns the URL that the app then uses as its backend.
		preferences.setBackendUrl(StubServer.start(new File("stubs/server/data.xml"), 0));
		preferences.setBackendClientId("100");
		// commit() writes synchronously, unlike apply(), so the record flag is stored before the
		// first login reads it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("preferences_record_mode", true).commit();

		// record: live sessions against the stand-in; the last user's answers win for shared keys
		UserHistory userHistory = app.getUserHistory();
		// The finally block stops the stub server even when a login or a read fails, so a failed
		// run does not leave it running.
		try {
			for (String[] user : DEMO_USERS) {
				// The returned User supplies the display name for the history entry below. When
				// the name is null, the login id is used instead.
				User doctor = app.login(user[0], user[1]);
				app.loadAndApplyServerSettings();
				// The server settings are loaded before the reads, as after a real login, so the
				// settings-dependent availability checks answer as in a real session.
				readSession(app.getModel());
				// as LoginActivity does after a login
				userHistory.add(new UserHistoryEntry(user[0], doctor.getName() != null ? doctor.getName() : user[0], new DateTime()));
				// Saving after each add keeps user.history on disk complete for every user logged
				// in so far, before the session ends.
				userHistory.save();
				// Waiting for the logout to finish ensures the next login never runs on a model
				// that is still shutting down.
				logout(app);
			}
		} finally {
			StubServer.stop();
		}

		// replay: demo mode on the recorded file, the stand-in stopped
		preferences.setDemoMode(true);
		// Replays the same sequence. Each demo login must return a user whose login id matches the
		// one it was asked for.
		for (String[] user : DEMO_USERS) {
			assertEquals(user[0], app.login(user[0], DEMO_PASSWORD).getLogin());
			app.loadAndApplyServerSettings();
			readSession(app.getModel());
			logout(app);
		}

		// A relative path, resolved against the working directory, which is the module root when
		// run through Maven.
		File assets = new File("src/main/assets");
		for (String asset : ASSETS) {
			// For example, "unLocalizedCache.db" resolves through getDatabasePath, while
			// "user.history" resolves to a file under getFilesDir.
			File recorded = asset.endsWith(".db") ? app.getDatabasePath(asset) : new File(app.getFilesDir(), asset);
			assertTrue(recorded + " was not written", recorded.isFile());
			// A leftover "-wal" file can hold writes not yet merged into the main database, and
			// the copied .db alone would lack them.
			assertFalse("write-ahead log left for " + asset, new File(recorded.getPath() + "-wal").exists());
			// REPLACE_EXISTING overwrites the assets from any earlier run.
			Files.copy(recorded.toPath(), new File(assets, asset).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/** Logs out and waits until the model is shut down (the login screen is then started). */
	private static void logout(SuiteFramework app) throws InterruptedException {
		app.logout();
		// The logout gets a deadline of 30 seconds from now, checked on each pass of the loop.
		long end = System.currentTimeMillis() + 30000;
		// Each pass lets queued main-thread work run, then sleeps 20 ms so background threads can
		// progress. The loop ends once any activity start is observed.
		while (shadowOf(app).getNextStartedActivity() == null) {
			assertTrue("logout did not finish", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/**
	 * The reads of a session: the server settings and branding of the login, the patient lists with
	 * their filters, patients and photos, the facet configuration and icons, and for every patient
	 * the preview (no time interval) and the detail facets for each of its time intervals, with the
	 * documents, images and attachments they open, the capture screens' categories and templates.
	 */
	private static void readSession(Model model) throws Exception {
		ConfigurationService configuration = model.getService(ConfigurationService.class);
		// A null app id selects the settings that are not application-specific.
		String appId = configuration.applicationSpecificSettingsAvailable() ? APP : null;
		for (Setting setting : configuration.getSettings(appId).values()) {
			// Only the stylesheet and app-icon settings have their binary data fetched. The
			// assertion makes the run fail if either one comes back null.
			if (setting.getKey().equals("/MEMR/CUSTOM_STYLESHEET") || setting.getKey().equals("CUSTOM_APP_ICON")) {
				assertNotNull(configuration.getBinaryData(setting));
			}
		}
		for (FacetConfig facetConfig : configuration.getFacetConfigs()) {
			// Boolean.TRUE.equals treats a null flag as false. A facet with no disabled flag
			// therefore counts as enabled, and one with no icon flag as having no icon.
			if (!Boolean.TRUE.equals(facetConfig.isFacetDisabled()) && Boolean.TRUE.equals(facetConfig.hasIcon())) {
				configuration.getBinaryData(facetConfig);
			}
		}
		model.getService(FavoriteColorCodeService.class).getFavoriteColorCodes();
		TextTemplateService textTemplates = model.getService(TextTemplateService.class);
		if (textTemplates.textTemplatesAvailable()) {
			textTemplates.getTodoTextTemplates();
			textTemplates.getProgressNoteTextTemplates();
		}
		model.getService(VitalSignsService.class).getVitalSignTypes();

		PatientListService patientLists = model.getService(PatientListService.class);
		PatientService patients = model.getService(PatientService.class);
		// The result is discarded. The call is made only so that it takes place during the
		// session.
		patients.isUpdateFavoriteColorCodeAvailable();
		List<Patient> shown = new ArrayList<Patient>();
		List<PatientList> lists = patientLists.getPatientLists(APP);
		// An empty result would leave no patients to read, so the run stops here instead of
		// recording an empty session.
		assertFalse(lists.isEmpty());
		for (PatientList list : lists) {
			patientLists.getFilters(list);
			// A patient shown in several lists is added to shown once per list, so its reads run
			// once for each list.
			for (Patient patient : patients.getPatients(list)) {
				if (Boolean.TRUE.equals(patient.hasPhoto())) {
					patients.getBinaryData(patient);
				}
				shown.add(patient);
			}
		}
		for (Patient patient : shown) {
			List<TimeInterval> intervals = new ArrayList<TimeInterval>();
			// The null entry stands for the preview, which has no time interval. For example, a
			// patient with two intervals gets three readFacets calls: null, then each interval.
			intervals.add(null);
			intervals.addAll(model.getService(TimeIntervalService.class).getTimeIntervals(patient));
			// The reads that take no interval run once per patient, before that patient's facets
			// are read.
			readPatient(model, patient);
			for (TimeInterval interval : intervals) {
				readFacets(model, patient, interval);
			}
		}
	}

	/** Preview and demographics: the reads that take no time interval. */
	private static void readPatient(Model model, Patient patient) throws Exception {
		model.getService(AllergiesService.class).getAllergies(patient);
		RisksService risks = model.getService(RisksService.class);
		if (risks.risksAvailable()) {
			risks.getRisks(patient);
		}
		model.getService(ContactsService.class).getContacts(patient);
		model.getService(EmployersService.class).getEmployers(patient);
		model.getService(InsurancesService.class).getInsurances(patient);
		model.getService(NextOfKinService.class).getNextOfKinInformation(patient);
		model.getService(PhysiciansService.class).getPhysicians(patient);
		MemosService memos = model.getService(MemosService.class);
		if (memos.memosAvailable()) {
			memos.getMemos(patient);
		}
		model.getService(PatientSummaryService.class).getPatientSummaryEntries(patient);
	}

	/** The facets of one display context (patient, time interval or none). */
	private static void readFacets(Model model, Patient patient, TimeInterval interval) throws Exception {
		ConfigurationService configuration = model.getService(ConfigurationService.class);
		for (WebFacetConfig webFacet : configuration.getWebFacetConfigs(patient, interval)) {
			// The expanded URL is requested only for web facets that report they may need
			// expansion.
			if (configuration.mayNeedURLExpansion(webFacet)) {
				configuration.getExpandedURL(webFacet, patient, interval);
			}
		}
		PatientHeaderService headers = model.getService(PatientHeaderService.class);
		// Patient headers need an interval, so the preview pass (null interval) skips them.
		if (interval != null && headers.patientHeadersAvailable()) {
			headers.getPatientHeader(patient, interval);
		}
		model.getService(VitalSignsService.class).getVitalSigns(patient, interval);
		LabResultsService labResults = model.getService(LabResultsService.class);
		labResults.getLabResults(patient, interval);
		labResults.getLabMeasurementTypes(patient, interval);
		if (labResults.labResultMeasurementInfosAvailable()) {
			labResults.getLabResultMeasurementInfos(patient, interval);
		}
		model.getService(ClinicalOrdersService.class).getClinicalOrders(patient, interval);
		model.getService(DiagnosesService.class).getDiagnoses(patient, interval);
		model.getService(ProblemsService.class).getProblems(patient, interval);
		model.getService(ProceduresService.class).getProcedures(patient, interval);

		DocumentsService documents = model.getService(DocumentsService.class);
		// Each listed document is followed by a fetch of its binary content, as opening it would
		// do.
		for (Document document : documents.getDocuments(patient, interval)) {
			documents.getBinary(document);
		}
		ImagesService images = model.getService(ImagesService.class);
		// For every image group, the series is read, then each image's thumbnail and full image
		// data.
		for (ImageGroup group : images.getImageGroups(patient, interval)) {
			images.getImageSeries(group);
			for (Image image : images.getImages(group)) {
				images.getThumbnailData(image);
				images.getImageData(image);
			}
		}

		AttachmentService attachments = model.getService(AttachmentService.class);
		ProgressNotesService notes = model.getService(ProgressNotesService.class);
		// Notes are skipped when the service reports them unavailable. When attachment download is
		// offered, the notes are read with their attachments and each attachment binary is
		// fetched; otherwise only the plain notes are read.
		if (notes.progressNotesAvailable()) {
			if (notes.categoriesAvailable()) {
				notes.getCategories();
			}
			// The result is unused; the call only has to take place in the session.
			notes.attachmentsUploadAvailable();
			if (notes.attachmentsDownloadAvailable()) {
				for (ProgressNote note : notes.getProgressNotesIncludingAttachments(patient, interval)) {
					readAttachments(attachments, note.getAttachments());
				}
			} else {
				notes.getProgressNotes(patient, interval);
			}
		}
		TodosService todos = model.getService(TodosService.class);
		// Follows the same branches as the progress notes above: categories, the upload check,
		// then tasks with or without attachments.
		if (todos.todosAvailable()) {
			if (todos.categoriesAvailable()) {
				todos.getCategories();
			}
			todos.attachmentsUploadAvailable();
			if (todos.attachmentsDownloadAvailable()) {
				for (Todo todo : todos.getTodosIncludingAttachments(patient, interval)) {
					readAttachments(attachments, todo.getAttachments());
				}
			} else {
				todos.getTodos(patient, interval);
			}
		}
	}

	private static void readAttachments(AttachmentService attachments, List<Attachment> list) throws Exception {
		// A null attachment list is treated as having no attachments.
		if (list != null) {
			for (Attachment attachment : list) {
				attachments.getBinaryData(attachment);
			}
		}
	}
}
