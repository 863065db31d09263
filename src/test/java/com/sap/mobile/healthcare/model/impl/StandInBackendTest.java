/*
 * Tests of the model and foundation layers against a StubServer started once per class from the
 * data file, whose root URL every test shares. Before each test a fresh cache, foundation and
 * model are built and pointed at that URL. After each test the model logs out. Each test logs in
 * first, as one of two users, and then calls model services or sends a raw foundation request. The
 * server is shared across tests, so data that one test creates, such as a memo, stays visible to
 * later tests.
 */
package com.sap.mobile.healthcare.model.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.app.Application;

import com.sap.mobile.healthcare.caching.Cache;
import com.sap.mobile.healthcare.caching.impl.CompositeCache;
import com.sap.mobile.healthcare.caching.impl.DefaultCache;
import com.sap.mobile.healthcare.caching.impl.MemoryCache;
import com.sap.mobile.healthcare.foundation.DataEntry;
import com.sap.mobile.healthcare.foundation.FoundationProperties;
import com.sap.mobile.healthcare.foundation.defaults.DefaultFoundationImpl;
import com.sap.mobile.healthcare.foundation.impl.ODataFoundationStrategy;
import com.sap.mobile.healthcare.foundation.impl.odata.requests.BaseRequest;
import com.sap.mobile.healthcare.foundation.requests.ReadEntriesRequest;
import com.sap.mobile.healthcare.model.Model;
import com.sap.mobile.healthcare.model.ModelProperties;
import com.sap.mobile.healthcare.model.base.entities.Binary;
import com.sap.mobile.healthcare.model.base.entities.User;
import com.sap.mobile.healthcare.model.defaults.DefaultModelImpl;
import com.sap.mobile.healthcare.model.exceptions.LoginException;
import com.sap.mobile.healthcare.model.impl.services.configuration.EMRConfigurationService;
import com.sap.mobile.healthcare.model.impl.services.memos.EMRMemo;
import com.sap.mobile.healthcare.model.impl.services.memos.EMRMemosService;
import com.sap.mobile.healthcare.model.impl.services.patientlists.EMRPatientListService;
import com.sap.mobile.healthcare.model.impl.services.patients.EMRPatientService;
import com.sap.mobile.healthcare.model.impl.services.timeintervals.EMRTimeIntervalService;
import com.sap.mobile.healthcare.model.impl.services.vitalsigns.EMRVitalSignsService;
import com.sap.mobile.healthcare.model.services.configuration.ConfigurationService;
import com.sap.mobile.healthcare.model.services.configuration.Setting;
import com.sap.mobile.healthcare.model.services.memos.Memo;
import com.sap.mobile.healthcare.model.services.memos.MemosService;
import com.sap.mobile.healthcare.model.services.patientlists.PatientList;
import com.sap.mobile.healthcare.model.services.patientlists.PatientListService;
import com.sap.mobile.healthcare.model.services.patients.Patient;
import com.sap.mobile.healthcare.model.services.patients.PatientService;
import com.sap.mobile.healthcare.model.services.timeintervals.TimeInterval;
import com.sap.mobile.healthcare.model.services.timeintervals.TimeIntervalService;
import com.sap.mobile.healthcare.model.services.vitalsigns.Measurement;
import com.sap.mobile.healthcare.model.services.vitalsigns.VitalSignsService;
import com.sap.mobile.healthcare.stub.server.StubServer;

/**
 * The app's own model and foundation layers against the stand-in backend
 * (stubs/server), wired as suite/Configuration.initialiseModel wires them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StandInBackendTest {

	/**
	 * This is the application id that the settings and patient lists are requested under.
	 */
	private static final String APP = "com.sap.mobile.healthcare.emr";
	/**
	 * It is static because it is set in the BeforeClass method and read by every test's setup.
	 */
	private static String rootUrl;

	private Model model;
	/**
	 * The foundation is kept so tests can build and send raw requests.
	 */
	private DefaultFoundationImpl foundation;
	/**
	 * The cache is kept so a test can look up an entry by its key directly.
	 */
	private Cache cache;

	@BeforeClass
	public static void startServer() throws Exception {
		rootUrl = StubServer.start(new File("stubs/server/data.xml"), 0);
	}

	@AfterClass
	public static void stopServer() {
		StubServer.stop();
	}

	@Before
	public void setUpModel() {
		Application context = RuntimeEnvironment.getApplication();
		// A memory cache is combined with a DefaultCache on the application context.
		cache = new CompositeCache(new MemoryCache(1024, 5120L), new DefaultCache(context, true));
		// Clearing stops entries written by an earlier test from answering this test's requests.
		cache.clear();
		FoundationProperties foundationProps = new FoundationProperties(rootUrl);
		foundationProps.setClientId("100");
		ODataFoundationStrategy strategy = new ODataFoundationStrategy(cache, context);
		foundation = new DefaultFoundationImpl(foundationProps, strategy);
		EMRModelServiceStrategy modelStrategy = new EMRModelServiceStrategy(foundation);
		// Each service interface is mapped to its implementation. model.getService in the tests
		// resolves only the types registered here.
		modelStrategy.registerService(ConfigurationService.class, EMRConfigurationService.class);
		modelStrategy.registerService(PatientListService.class, EMRPatientListService.class);
		modelStrategy.registerService(PatientService.class, EMRPatientService.class);
		modelStrategy.registerService(TimeIntervalService.class, EMRTimeIntervalService.class);
		modelStrategy.registerService(VitalSignsService.class, EMRVitalSignsService.class);
		modelStrategy.registerService(MemosService.class, EMRMemosService.class);
		// This factory is what model.getEntityFactory(Memo.class) returns when a new memo is
		// created.
		modelStrategy.registerEntityFactory(Memo.class, EMRMemo.Factory.class);
		model = new DefaultModelImpl(new ModelProperties(), modelStrategy);
	}

	@After
	public void logout() {
		// Logging out after each test means the next test starts without a session.
		model.logout();
	}

	@Test
	public void loginWithGoodPasswordReturnsTheDoctor() throws Exception {
		model.login("AHALE", "Welcome1");
		User user = model.getUserSession().getUser();
		assertEquals("AHALE", user.getLogin());
		assertEquals("Hale", user.getLastName());
	}

	@Test
	public void loginWithWrongPasswordFails() {
		try {
			model.login("AHALE", "wrong");
			// This line is reached only if login returned normally.
			fail("LoginException expected");
		} catch (LoginException expected) {
			// the stand-in answered 401 to the Basic credentials
		}
	}

	@Test
	public void settingsAndStylesheetComeFromTheDataFile() throws Exception {
		// The settings test logs in with the second user's credentials.
		model.login("JBRANDT", "Welcome2");
		ConfigurationService configuration = model.getService(ConfigurationService.class);
		Map<String, Setting> settings = configuration.getSettings(APP);
		// Setting values come back as strings, even when they are numbers.
		assertEquals("900", settings.get("LOGIN_TIMEOUT").getValue());
		assertEquals("200", settings.get("/MEMR/EMR_SERVER_VERSION").getValue());
		// The stylesheet is fetched as binary data through its own setting.
		Binary stylesheet = configuration.getBinaryData(settings.get("/MEMR/CUSTOM_STYLESHEET"));
		assertEquals("application/json", stylesheet.getMimeType());
		String json = new String(stylesheet.getData(), StandardCharsets.UTF_8);
		assertTrue(json, json.startsWith("{\"colors\":{\"titleLabelColor\":\"#1B5E8C\""));
	}

	@Test
	public void vitalSignsOfOneTimeInterval() throws Exception {
		model.login("AHALE", "Welcome1");
		Patient patient = firstPatient();
		List<TimeInterval> intervals = model.getService(TimeIntervalService.class).getTimeIntervals(patient);
		TimeInterval earlier = null;
		// The loop keeps the last interval whose id matches. If none matches, earlier stays null
		// and the assertion after the loop fails.
		for (TimeInterval interval : intervals) {
			if ("TI-P1-2".equals(interval.getId())) {
				earlier = interval;
			}
		}
		assertNotNull(earlier);
		List<Measurement> measurements = model.getService(VitalSignsService.class).getVitalSigns(patient, earlier);
		List<String> values = new ArrayList<String>();
		for (Measurement m : measurements) {
			values.add(m.getType() + "=" + m.getValue());
		}
		// This fixes the returned order: two systolic and diastolic pairs, with values formatted
		// as doubles.
		assertEquals("[SYST_PRESS=138.0, DIAS_PRESS=86.0, SYST_PRESS=130.0, DIAS_PRESS=82.0]", values.toString());
	}

	@Test
	public void createdMemoIsReadBack() throws Exception {
		model.login("AHALE", "Welcome1");
		Patient patient = firstPatient();
		MemosService memos = model.getService(MemosService.class);
		// The count is taken first because the shared server may already hold memos from earlier
		// tests.
		int before = memos.getMemos(patient).size();
		Memo memo = model.getEntityFactory(Memo.class).newEntityInstance();
		memo.setText("Call the son after the ward round");
		Memo created = memos.createMemo(memo, patient);
		assertNotNull(created.getId());
		List<Memo> after = memos.getMemos(patient);
		assertEquals(before + 1, after.size());
		// The new memo is expected as the last one returned.
		assertEquals("Call the son after the ward round", after.get(after.size() - 1).getText());
	}

	@Test
	public void aReadNavigatedFromAPatientIsCachedAsEntriesOfTheLinkedType() throws Exception {
		model.login("AHALE", "Welcome1");
		// The request navigates from the patient with key 'P1' to its TimeIntervals.
		ReadEntriesRequest request = foundation.getRequestBuilder().readEntries("PatientCollection")
				.navigate("'P1'", "TimeIntervals");
		List<DataEntry> intervals = foundation.sendRequest(request).getData();
		assertEquals("Current stay", intervals.get(0).getString("Label"));
		// cached as time intervals, so invalidating those drops it
		foundation.getCacheControl().invalidateCache("MOBILE_EMR.TimeInterval");
		// The cache key is the request URI string, so a null entry shows the navigated read was
		// stored under the time-interval type.
		assertNull(cache.getEntry(((BaseRequest<?>) request).getRequestUri().toString()));
	}

	/** The first patient of the first patient list (Lindqvist, Marta: P1). */
	private Patient firstPatient() throws Exception {
		List<PatientList> lists = model.getService(PatientListService.class).getPatientLists(APP);
		List<Patient> patients = model.getService(PatientService.class).getPatients(lists.get(0));
		// Checking the id ensures the tests that use this helper work on the expected patient.
		assertEquals("P1", patients.get(0).getId());
		return patients.get(0);
	}
}
