/*
 * Builds, hands out and tears down the app's data stack: a cache, a foundation layer driven by a
 * foundation strategy, and a model layer whose service strategy maps service interfaces to
 * implementations. initialiseModel chooses a demo or live path and stores the cache, the strategy,
 * the foundation and the model in fields that the other public methods read. getSharedCookieStore
 * needs that strategy, so it works only between initialiseModel and shutdownModel, and it copies
 * the strategy's cookies into new CookieImpl objects that can render themselves as header-style
 * strings. shutdownModel logs out, shuts down and clears the cache in that order, then nulls every
 * field so that a later initialiseModel starts from nothing.
 */
package com.sap.mobile.healthcare.suite;

import android.content.Context;

import com.sap.mobile.healthcare.caching.Cache;
import com.sap.mobile.healthcare.caching.CacheEntry;
import com.sap.mobile.healthcare.caching.impl.CompositeCache;
import com.sap.mobile.healthcare.caching.impl.DefaultCache;
import com.sap.mobile.healthcare.caching.impl.MemoryCache;
import com.sap.mobile.healthcare.caching.impl.RecordingCache;
import com.sap.mobile.healthcare.commons.cookie.SharedCookieStore;
import com.sap.mobile.healthcare.commons.preferences.Preferences;
import com.sap.mobile.healthcare.foundation.Foundation;
import com.sap.mobile.healthcare.foundation.FoundationProperties;
import com.sap.mobile.healthcare.foundation.defaults.DefaultFoundationImpl;
import com.sap.mobile.healthcare.foundation.impl.ODataFoundationStrategy;
import com.sap.mobile.healthcare.model.Model;
import com.sap.mobile.healthcare.model.ModelProperties;
import com.sap.mobile.healthcare.model.base.entities.Binary;
import com.sap.mobile.healthcare.model.defaults.DefaultModelImpl;
import com.sap.mobile.healthcare.model.exceptions.ServiceUnavailableException;
import com.sap.mobile.healthcare.model.impl.EMRModelServiceStrategy;
import com.sap.mobile.healthcare.model.impl.base.entities.EMRBinary;
import com.sap.mobile.healthcare.model.impl.services.allergies.EMRAllergiesService;
import com.sap.mobile.healthcare.model.impl.services.attachments.EMRAttachment;
import com.sap.mobile.healthcare.model.impl.services.attachments.EMRAttachmentService;
import com.sap.mobile.healthcare.model.impl.services.clinicalorders.EMRClinicalOrdersService;
import com.sap.mobile.healthcare.model.impl.services.configuration.EMRConfigurationService;
import com.sap.mobile.healthcare.model.impl.services.contacts.EMRContactsService;
import com.sap.mobile.healthcare.model.impl.services.diagnoses.EMRDiagnosesService;
import com.sap.mobile.healthcare.model.impl.services.doctors.EMRDoctorsService;
import com.sap.mobile.healthcare.model.impl.services.documents.EMRDocumentsService;
import com.sap.mobile.healthcare.model.impl.services.employers.EMREmployersService;
import com.sap.mobile.healthcare.model.impl.services.favoritecolorcode.EMRFavoriteColorCodeService;
import com.sap.mobile.healthcare.model.impl.services.images.EMRImageGroup;
import com.sap.mobile.healthcare.model.impl.services.images.EMRImagesService;
import com.sap.mobile.healthcare.model.impl.services.insurances.EMRInsurancesService;
import com.sap.mobile.healthcare.model.impl.services.labresults.EMRLabResultsService;
import com.sap.mobile.healthcare.model.impl.services.memos.EMRMemo;
import com.sap.mobile.healthcare.model.impl.services.memos.EMRMemosService;
import com.sap.mobile.healthcare.model.impl.services.nextofkin.EMRNextOfKinService;
import com.sap.mobile.healthcare.model.impl.services.patientheaders.EMRPatientHeaderService;
import com.sap.mobile.healthcare.model.impl.services.patientlists.EMRPatientListService;
import com.sap.mobile.healthcare.model.impl.services.patients.EMRPatient;
import com.sap.mobile.healthcare.model.impl.services.patients.EMRPatientService;
import com.sap.mobile.healthcare.model.impl.services.patientsummary.EMRPatientSummaryService;
import com.sap.mobile.healthcare.model.impl.services.physicians.EMRPhysiciansService;
import com.sap.mobile.healthcare.model.impl.services.problems.EMRProblemsService;
import com.sap.mobile.healthcare.model.impl.services.procedures.EMRProceduresService;
import com.sap.mobile.healthcare.model.impl.services.progressnotes.EMRProgressNote;
import com.sap.mobile.healthcare.model.impl.services.progressnotes.EMRProgressNotesService;
import com.sap.mobile.healthcare.model.impl.services.risks.EMRRisksService;
import com.sap.mobile.healthcare.model.impl.services.supportfiles.EMRSupportFile;
import com.sap.mobile.healthcare.model.impl.services.supportfiles.EMRSupportFileService;
import com.sap.mobile.healthcare.model.impl.services.texttemplates.EMRTextTemplateService;
import com.sap.mobile.healthcare.model.impl.services.timeintervals.EMRTimeIntervalService;
import com.sap.mobile.healthcare.model.impl.services.todos.EMRTodo;
import com.sap.mobile.healthcare.model.impl.services.todos.EMRTodosService;
import com.sap.mobile.healthcare.model.impl.services.vitalsigns.EMRVitalSignsService;
import com.sap.mobile.healthcare.model.impl.services.wards.EMRWardService;
import com.sap.mobile.healthcare.model.services.allergies.AllergiesService;
import com.sap.mobile.healthcare.model.services.attachments.Attachment;
import com.sap.mobile.healthcare.model.services.attachments.AttachmentService;
import com.sap.mobile.healthcare.model.services.clinicalorders.ClinicalOrdersService;
import com.sap.mobile.healthcare.model.services.configuration.ConfigurationService;
import com.sap.mobile.healthcare.model.services.contacts.ContactsService;
import com.sap.mobile.healthcare.model.services.diagnoses.DiagnosesService;
import com.sap.mobile.healthcare.model.services.doctors.DoctorsService;
import com.sap.mobile.healthcare.model.services.documents.DocumentsService;
import com.sap.mobile.healthcare.model.services.employers.EmployersService;
import com.sap.mobile.healthcare.model.services.favoritecolorcode.FavoriteColorCodeService;
import com.sap.mobile.healthcare.model.services.images.ImageGroup;
import com.sap.mobile.healthcare.model.services.images.ImagesService;
import com.sap.mobile.healthcare.model.services.insurances.InsurancesService;
import com.sap.mobile.healthcare.model.services.labresults.LabResultsService;
import com.sap.mobile.healthcare.model.services.memos.Memo;
import com.sap.mobile.healthcare.model.services.memos.MemosService;
import com.sap.mobile.healthcare.model.services.nextofkin.NextOfKinService;
import com.sap.mobile.healthcare.model.services.patientheaders.PatientHeaderService;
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
import com.sap.mobile.healthcare.model.services.supportfiles.SupportFile;
import com.sap.mobile.healthcare.model.services.supportfiles.SupportFileService;
import com.sap.mobile.healthcare.model.services.texttemplates.TextTemplateService;
import com.sap.mobile.healthcare.model.services.timeintervals.TimeIntervalService;
import com.sap.mobile.healthcare.model.services.todos.Todo;
import com.sap.mobile.healthcare.model.services.todos.TodosService;
import com.sap.mobile.healthcare.model.services.vitalsigns.VitalSignsService;
import com.sap.mobile.healthcare.model.services.wards.WardService;
import com.sap.mobile.healthcare.suite.demo.DefaultDemoFoundationStrategy;
import com.sap.mobile.healthcare.suite.demo.DefaultDemoModelImpl;
import com.sap.mobile.healthcare.suite.demo.DefaultDemoModelServiceStrategy;
import com.sap.mobile.healthcare.suite.demo.DemoManager;
import com.sap.mobile.healthcare.suite.demo.services.DemoAttachmentsService;
import com.sap.mobile.healthcare.suite.demo.services.DemoFavoriteColorCodeService;
import com.sap.mobile.healthcare.suite.demo.services.DemoImagesService;
import com.sap.mobile.healthcare.suite.demo.services.DemoMemosService;
import com.sap.mobile.healthcare.suite.demo.services.DemoPatientService;
import com.sap.mobile.healthcare.suite.demo.services.DemoProgressNotesService;
import com.sap.mobile.healthcare.suite.demo.services.DemoTodosService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.CookieStore;

/**
 * Holds one set of layers at a time. Each initialiseModel call overwrites all four fields and does
 * not shut down a set built earlier; releasing a set is left to shutdownModel.
 */
public class Configuration implements Serializable {

	/**
	 * Serialized instances carry this value, and changing it makes instances written with the old
	 * value fail to deserialize.
	 */
	private static final long serialVersionUID = 2520340837833426284L;

	/**
	 * The model returned by the last initialiseModel call; null before the first call and after
	 * shutdownModel.
	 */
	private Model modelLayer;
	/**
	 * Shut down and nulled by shutdownModel together with foundationStrategy.
	 */
	private Foundation foundationLayer;
	/**
	 * Kept apart from foundationLayer because the cookie store is read from the strategy. In demo
	 * mode it holds a DefaultDemoFoundationStrategy, which this field type can only hold as a
	 * subtype of ODataFoundationStrategy, so getSharedCookieStore works in both modes.
	 */
	private ODataFoundationStrategy foundationStrategy;
	/**
	 * The cache handed to the foundation strategy: the demo cache in demo mode, otherwise the
	 * memory and database composite from setupCache, possibly wrapped once more with a recording
	 * cache.
	 */
	private Cache cache;

	/**
	 * modelProps always reach the model. foundationProps are used only on the live path; in demo
	 * mode the foundation is built from properties stored in the demo cache instead. The returned
	 * Model is the same instance kept in modelLayer.
	 */
	public Model initialiseModel(ModelProperties modelProps, FoundationProperties foundationProps, Context appContext, boolean demoMode) {
		if (demoMode) {
			// Setup Cache
			cache = setupCache(appContext, true);

			// Get Demo properties from the cache
			final CacheEntry entry = cache.getEntry("foundationProperties");
			// The demo cache must contain an entry under this key, and its content is cast, so any
			// other type stored there fails here with a ClassCastException before any layer is
			// built.
			final FoundationProperties demoFoundationProps = (FoundationProperties) entry.getContent();
			
			// Setup Foundation Layer
			foundationStrategy = new DefaultDemoFoundationStrategy(cache, appContext);
			// Uses the properties from the cache, not the foundationProps argument, so a demo run
			// follows whatever was stored when the cache was recorded.
			foundationLayer =  new DefaultFoundationImpl(demoFoundationProps, foundationStrategy);

			// Setup Model Layer
			modelLayer = getDemoModel(modelProps, foundationLayer);
			// Same instance as the field, so shutdownModel later logs out exactly the model the
			// caller received.
			return modelLayer;
		} else {
			// Setup Cache to be clean
			cache = setupCache(appContext,false);
			// Empties the whole composite, including the part that setupCache backs with
			// DefaultCache, so a live session starts without entries left by an earlier one. This
			// runs before the recording cache is added, so the recording cache is never cleared
			// here.
			cache.clear();
			// Record mode (developer setting): the session's responses also go, never expiring and
			// never removed, into the unlocalized demo cache file that DemoManager.prepareDemoCache
			// reads first, with the "foundationProperties" entry that the demo branch above reads.
			if (new Preferences(appContext).isRecordMode()) {
				// The recording cache is not kept in a field; after this block it is reachable
				// only through the composite built below.
				final Cache recordingCache = new RecordingCache("unLocalizedCache.db", appContext);
				final CacheEntry entry = recordingCache.createEntry();
				entry.setContent(foundationProps);
				recordingCache.addEntry("foundationProperties", entry);
				// The cleared cache stays first and the recording cache second; the strategy
				// created next sees only this composite.
				cache = new CompositeCache(cache, recordingCache);
			}

			// Setup Foundation Layer
			foundationStrategy = new ODataFoundationStrategy(cache, appContext);
			// Live foundation built from the caller's properties, over the cache chosen above.
			foundationLayer =  new DefaultFoundationImpl(foundationProps, foundationStrategy);
			
			// Setup Model Layer
			modelLayer = getModel(modelProps, foundationLayer);
			// Same instance as the field, as on the demo path.
			return modelLayer;
		}
	}

	/**
	 * Returns a new snapshot on each call: cookies that the foundation receives later do not
	 * appear in a store returned earlier. Throws IllegalStateException before initialiseModel and
	 * after shutdownModel, since both leave foundationStrategy null.
	 */
	public SharedCookieStore getSharedCookieStore() {
		if (foundationStrategy == null) {
			throw new IllegalStateException("Error! You are trying to retrieve the shared cookie store but the Foundation Layer has not been initialized yet. Make sure you are logged in first.");
		}
		
		// Retrieve all cookies
		final CookieStore cookieStore = foundationStrategy.getCookieStore();
		final List<org.apache.http.cookie.Cookie> foundationCookies = cookieStore.getCookies();
		
		// Create new cookie store
		final SharedCookieStoreImpl sharedCookieStore = new SharedCookieStoreImpl();
		
		// Convert and save all the cookies
		convertAndAddCookies(foundationCookies, sharedCookieStore);
		
		// Return the created store
		return sharedCookieStore;
	}

	/**
	 * Copies each HttpClient cookie into a CookieImpl and adds it to the store, in list order. The
	 * persistence flag is turned into discard, and the absolute expiry date is replaced by a
	 * relative max age. A cookie with a null name or value makes CookieImpl throw
	 * IllegalArgumentException, which stops the copy and leaves getSharedCookieStore without a
	 * result.
	 */
	private void convertAndAddCookies(List<org.apache.http.cookie.Cookie> foundationCookies, SharedCookieStoreImpl sharedCookieStore) {
		for (org.apache.http.cookie.Cookie foundationCookie : foundationCookies) {
			final String name = foundationCookie.getName();
			final String value = foundationCookie.getValue();
			final String domain = foundationCookie.getDomain();
			final String path = foundationCookie.getPath();
			final Date expiryDate = foundationCookie.getExpiryDate();
			final int version = foundationCookie.getVersion();
			// The array reference is passed on, and setPorts stores it without making a copy.
			final int[] ports = foundationCookie.getPorts();
			final String comment = foundationCookie.getComment();
			final String commentUrl = foundationCookie.getCommentURL();
			// A cookie that is not persistent, a session cookie, is marked Discard in the copy.
			final boolean discard = !foundationCookie.isPersistent();
			final boolean secure = foundationCookie.isSecure();
			// Null when the cookie has no expiry date, which later makes toStandardString leave
			// out Max-Age.
			final Long maxAge = calculateMaxAge(expiryDate);
			
			final CookieImpl cookie = new CookieImpl(name, value);
			cookie.setDomain(domain);
			cookie.setPath(path);
			cookie.setVersion(version);
			cookie.setPorts(ports);
			cookie.setComment(comment);
			cookie.setCommentURL(commentUrl);
			cookie.setDiscard(discard);
			cookie.setSecure(secure);
			cookie.setMaxAge(maxAge);
			
			sharedCookieStore.addCookie(cookie);
		}
	}

	/**
	 * Returns null for a null expiry, otherwise whole seconds from now until expiry, never below
	 * zero. Long division truncates toward zero: an expiry 1,999 ms ahead gives 1, and one 500 ms
	 * ago gives 0 from the division alone.
	 */
	private Long calculateMaxAge(Date expiryDate) {
		Long maxAge;

		if (expiryDate == null) {
			maxAge = null;
		} else {
			final Calendar rightNow = Calendar.getInstance();
			final long rightNowInMillis = rightNow.getTimeInMillis();
			final long expiryInMillis = expiryDate.getTime();
			// Expiry is turned into a lifetime relative to the device clock at the moment of
			// conversion. For example, an expiry 90,000 ms after now gives 90. The value is
			// converted to seconds before being written out as Max-Age.
			maxAge = (expiryInMillis - rightNowInMillis) / 1000L;
			// An expiry that has already passed becomes 0 rather than a negative count: 3,500 ms
			// ago gives -3, which is set to 0.
			if (maxAge < 0) {
				maxAge = 0L;
			}
		}
		
		return maxAge;
	}

	/**
	 * Logs out through the model first, while the foundation beneath it is still running, then
	 * shuts down the foundation, then clears and closes the cache. Each step checks its field for
	 * null, so a second call, or a call before initialiseModel, does nothing.
	 */
	public void shutdownModel() {
		if (modelLayer != null) {
			modelLayer.logout();
			modelLayer = null;
		}
		if (foundationLayer != null) {
			foundationLayer.shutdown();
			foundationLayer = null;
			// Nulled together with the foundation so getSharedCookieStore reports the layer as not
			// initialised instead of reading cookies from a strategy that has been shut down.
			foundationStrategy = null;
		}
		if (cache != null) {
			// Clearing comes before closing because clear still needs an open cache; the cached
			// data is dropped rather than kept for the next start.
			cache.clear();
			cache.close();
			cache = null;
		}
	}

	/**
	 * Builds the live model. Every service interface is registered as an EMR implementation class
	 * and every entity interface as a Factory class on one strategy, and the model is created only
	 * after all registrations so that the strategy it receives is complete. Classes are registered
	 * rather than instances, so creating them is left to the strategy and the model.
	 */
	private Model getModel(ModelProperties props, Foundation foundationLayer) {

		// Setup the service overloading strategy
		final EMRModelServiceStrategy modelStrategy = new EMRModelServiceStrategy(foundationLayer);

		// Register Services
		modelStrategy.registerService(AllergiesService.class, EMRAllergiesService.class);
		modelStrategy.registerService(AttachmentService.class, EMRAttachmentService.class);
		modelStrategy.registerService(ClinicalOrdersService.class, EMRClinicalOrdersService.class);
		modelStrategy.registerService(ConfigurationService.class, EMRConfigurationService.class);
		modelStrategy.registerService(ContactsService.class, EMRContactsService.class);
		modelStrategy.registerService(DiagnosesService.class, EMRDiagnosesService.class);
		modelStrategy.registerService(DoctorsService.class, EMRDoctorsService.class);
		modelStrategy.registerService(DocumentsService.class, EMRDocumentsService.class);
		modelStrategy.registerService(EmployersService.class, EMREmployersService.class);
		modelStrategy.registerService(FavoriteColorCodeService.class, EMRFavoriteColorCodeService.class);
		modelStrategy.registerService(ImagesService.class, EMRImagesService.class);
		modelStrategy.registerService(InsurancesService.class, EMRInsurancesService.class);
		modelStrategy.registerService(LabResultsService.class, EMRLabResultsService.class);
		modelStrategy.registerService(MemosService.class, EMRMemosService.class);
		modelStrategy.registerService(NextOfKinService.class, EMRNextOfKinService.class);
		modelStrategy.registerService(PatientService.class, EMRPatientService.class);
		modelStrategy.registerService(PatientListService.class, EMRPatientListService.class);
		modelStrategy.registerService(PatientSummaryService.class, EMRPatientSummaryService.class);
		modelStrategy.registerService(PhysiciansService.class, EMRPhysiciansService.class);
		modelStrategy.registerService(ProblemsService.class, EMRProblemsService.class);
		modelStrategy.registerService(ProceduresService.class, EMRProceduresService.class);
		modelStrategy.registerService(ProgressNotesService.class, EMRProgressNotesService.class);
		modelStrategy.registerService(RisksService.class, EMRRisksService.class);
		modelStrategy.registerService(SupportFileService.class, EMRSupportFileService.class);
		modelStrategy.registerService(TextTemplateService.class, EMRTextTemplateService.class);
		modelStrategy.registerService(TimeIntervalService.class, EMRTimeIntervalService.class);
		modelStrategy.registerService(TodosService.class, EMRTodosService.class);
		modelStrategy.registerService(VitalSignsService.class, EMRVitalSignsService.class);
		modelStrategy.registerService(WardService.class, EMRWardService.class);
		modelStrategy.registerService(MemosService.class, EMRMemosService.class);
		modelStrategy.registerService(PatientHeaderService.class, EMRPatientHeaderService.class);

		// Register Entity Factories
		modelStrategy.registerEntityFactory(Patient.class, EMRPatient.Factory.class);
		modelStrategy.registerEntityFactory(Binary.class, EMRBinary.Factory.class);
		modelStrategy.registerEntityFactory(ProgressNote.class, EMRProgressNote.Factory.class);
		modelStrategy.registerEntityFactory(Todo.class, EMRTodo.Factory.class);
		modelStrategy.registerEntityFactory(Attachment.class, EMRAttachment.Factory.class);
		modelStrategy.registerEntityFactory(Memo.class, EMRMemo.Factory.class);
		modelStrategy.registerEntityFactory(ImageGroup.class, EMRImageGroup.Factory.class);
		modelStrategy.registerEntityFactory(SupportFile.class, EMRSupportFile.Factory.class);

		// Create and return the model
		final Model model = new DefaultModelImpl(props, modelStrategy);
		return model;
	}

	/**
	 * Builds the demo model in two stages over the same demo foundation. First, a strategy filled
	 * like the one in getModel backs a DefaultDemoModelImpl that exists only to supply productive
	 * service instances. Then a DefaultDemoModelServiceStrategy receives demo wrappers around some
	 * of those instances plus class registrations for other services, and the returned model is a
	 * plain DefaultModelImpl over that second strategy.
	 */
	private Model getDemoModel(ModelProperties props, Foundation foundationLayer) {

		// Setup the service overloading strategy
		final EMRModelServiceStrategy modelStrategy = new EMRModelServiceStrategy(foundationLayer);

		// Register Services
		modelStrategy.registerService(AllergiesService.class, EMRAllergiesService.class);
		modelStrategy.registerService(AttachmentService.class, EMRAttachmentService.class);
		modelStrategy.registerService(ClinicalOrdersService.class, EMRClinicalOrdersService.class);
		modelStrategy.registerService(ConfigurationService.class, EMRConfigurationService.class);
		modelStrategy.registerService(ContactsService.class, EMRContactsService.class);
		modelStrategy.registerService(DiagnosesService.class, EMRDiagnosesService.class);
		modelStrategy.registerService(DoctorsService.class, EMRDoctorsService.class);
		modelStrategy.registerService(DocumentsService.class, EMRDocumentsService.class);
		modelStrategy.registerService(EmployersService.class, EMREmployersService.class);
		modelStrategy.registerService(FavoriteColorCodeService.class, EMRFavoriteColorCodeService.class);
		modelStrategy.registerService(ImagesService.class, EMRImagesService.class);
		modelStrategy.registerService(InsurancesService.class, EMRInsurancesService.class);
		modelStrategy.registerService(LabResultsService.class, EMRLabResultsService.class);
		modelStrategy.registerService(MemosService.class, EMRMemosService.class);
		modelStrategy.registerService(NextOfKinService.class, EMRNextOfKinService.class);
		modelStrategy.registerService(PatientService.class, EMRPatientService.class);
		modelStrategy.registerService(PatientListService.class, EMRPatientListService.class);
		modelStrategy.registerService(PatientSummaryService.class, EMRPatientSummaryService.class);
		modelStrategy.registerService(PhysiciansService.class, EMRPhysiciansService.class);
		modelStrategy.registerService(ProblemsService.class, EMRProblemsService.class);
		modelStrategy.registerService(ProceduresService.class, EMRProceduresService.class);
		modelStrategy.registerService(ProgressNotesService.class, EMRProgressNotesService.class);
		modelStrategy.registerService(RisksService.class, EMRRisksService.class);
		modelStrategy.registerService(SupportFileService.class, EMRSupportFileService.class);
		modelStrategy.registerService(TextTemplateService.class, EMRTextTemplateService.class);
		modelStrategy.registerService(TimeIntervalService.class, EMRTimeIntervalService.class);		
		modelStrategy.registerService(TodosService.class, EMRTodosService.class);
		modelStrategy.registerService(VitalSignsService.class, EMRVitalSignsService.class);
		modelStrategy.registerService(WardService.class, EMRWardService.class);
		modelStrategy.registerService(MemosService.class, EMRMemosService.class);
		modelStrategy.registerService(PatientHeaderService.class, EMRPatientHeaderService.class);

		// Register Entity Factories
		modelStrategy.registerEntityFactory(Patient.class, EMRPatient.Factory.class);
		modelStrategy.registerEntityFactory(Binary.class, EMRBinary.Factory.class);
		modelStrategy.registerEntityFactory(ProgressNote.class, EMRProgressNote.Factory.class);
		modelStrategy.registerEntityFactory(Todo.class, EMRTodo.Factory.class);
		modelStrategy.registerEntityFactory(Attachment.class, EMRAttachment.Factory.class);
		modelStrategy.registerEntityFactory(Memo.class, EMRMemo.Factory.class);
		modelStrategy.registerEntityFactory(ImageGroup.class, EMRImageGroup.Factory.class);

		// Create the productive model
		final Model productiveDemoModel = new DefaultDemoModelImpl(props, modelStrategy);
		// Shares the demo foundation layer with the first strategy, so wrapped and unwrapped
		// services go through the same foundation and cache.
		final DefaultDemoModelServiceStrategy demoModelStrategy = new DefaultDemoModelServiceStrategy(foundationLayer);
		
		// Register Demo Services and Overloaded Services
		try {
			// Obtain productive service
			final AttachmentService productiveAttachmentService = productiveDemoModel.getService(AttachmentService.class);
			final TodosService productiveTodoService = productiveDemoModel.getService(TodosService.class);
			final ProgressNotesService productiveNotesService = productiveDemoModel.getService(ProgressNotesService.class);
			final MemosService productiveMemosService = productiveDemoModel.getService(MemosService.class);
			final FavoriteColorCodeService productiveFavoriteService = productiveDemoModel.getService(FavoriteColorCodeService.class);
			final PatientService productivePatientService = productiveDemoModel.getService(PatientService.class);
			final ImagesService productiveImageService = productiveDemoModel.getService(ImagesService.class);
			
			// Create Demo services
			final DemoAttachmentsService demoAttachmentsService = new DemoAttachmentsService(productiveAttachmentService);
			final DemoTodosService demoTodosService = new DemoTodosService(productiveTodoService, demoAttachmentsService);
			final DemoProgressNotesService demoProgressNotesService = new DemoProgressNotesService(productiveNotesService, demoAttachmentsService);
			final DemoMemosService demoMemosService = new DemoMemosService(productiveMemosService);
			final DemoFavoriteColorCodeService demoFavoritesService = new DemoFavoriteColorCodeService(productiveFavoriteService);
			final DemoPatientService demoPatientService = new DemoPatientService(productivePatientService);
			final DemoImagesService demoImagesService = new DemoImagesService(productiveImageService);
			
			// Register Demo services
			demoModelStrategy.registerDemoService(TodosService.class, demoTodosService);
			demoModelStrategy.registerDemoService(AttachmentService.class, demoAttachmentsService);
			demoModelStrategy.registerDemoService(ProgressNotesService.class, demoProgressNotesService);
			demoModelStrategy.registerDemoService(MemosService.class, demoMemosService);
			demoModelStrategy.registerDemoService(FavoriteColorCodeService.class, demoFavoritesService);
			demoModelStrategy.registerDemoService(PatientService.class, demoPatientService);
			demoModelStrategy.registerDemoService(ImagesService.class, demoImagesService);
			
			// Register Non-Demo Services
			demoModelStrategy.registerService(AllergiesService.class, EMRAllergiesService.class);
			demoModelStrategy.registerService(ClinicalOrdersService.class, EMRClinicalOrdersService.class);
			demoModelStrategy.registerService(ConfigurationService.class, EMRConfigurationService.class);
			demoModelStrategy.registerService(ContactsService.class, EMRContactsService.class);
			demoModelStrategy.registerService(DiagnosesService.class, EMRDiagnosesService.class);
			demoModelStrategy.registerService(DoctorsService.class, EMRDoctorsService.class);
			demoModelStrategy.registerService(DocumentsService.class, EMRDocumentsService.class);
			demoModelStrategy.registerService(EmployersService.class, EMREmployersService.class);
			demoModelStrategy.registerService(ImagesService.class, EMRImagesService.class);
			demoModelStrategy.registerService(InsurancesService.class, EMRInsurancesService.class);
			demoModelStrategy.registerService(LabResultsService.class, EMRLabResultsService.class);
			demoModelStrategy.registerService(NextOfKinService.class, EMRNextOfKinService.class);
			demoModelStrategy.registerService(PatientListService.class, EMRPatientListService.class);
			demoModelStrategy.registerService(PatientSummaryService.class, EMRPatientSummaryService.class);
			demoModelStrategy.registerService(PhysiciansService.class, EMRPhysiciansService.class);
			demoModelStrategy.registerService(ProblemsService.class, EMRProblemsService.class);
			demoModelStrategy.registerService(ProceduresService.class, EMRProceduresService.class);
			demoModelStrategy.registerService(RisksService.class, EMRRisksService.class);
			demoModelStrategy.registerService(SupportFileService.class, EMRSupportFileService.class);
			demoModelStrategy.registerService(TextTemplateService.class, EMRTextTemplateService.class);
			demoModelStrategy.registerService(TimeIntervalService.class, EMRTimeIntervalService.class);		
			demoModelStrategy.registerService(VitalSignsService.class, EMRVitalSignsService.class);
			demoModelStrategy.registerService(WardService.class, EMRWardService.class);
			demoModelStrategy.registerService(PatientHeaderService.class, EMRPatientHeaderService.class);
			
			// Register Entity Factories
			demoModelStrategy.registerEntityFactory(Patient.class, EMRPatient.Factory.class);
			demoModelStrategy.registerEntityFactory(Binary.class, EMRBinary.Factory.class);
			demoModelStrategy.registerEntityFactory(ProgressNote.class, EMRProgressNote.Factory.class);
			demoModelStrategy.registerEntityFactory(Todo.class, EMRTodo.Factory.class);
			demoModelStrategy.registerEntityFactory(Attachment.class, EMRAttachment.Factory.class);
			demoModelStrategy.registerEntityFactory(Memo.class, EMRMemo.Factory.class);
			demoModelStrategy.registerEntityFactory(ImageGroup.class, EMRImageGroup.Factory.class);
			
		} catch (ServiceUnavailableException e) {
			throw new RuntimeException("Error! Demo Mode wrongly implemented. Exception raised.", e);
		}

		// Create and return the Demo model
		final Model demoModel = new DefaultModelImpl(props, demoModelStrategy);
		return demoModel;
	}

	/**
	 * Returns the demo cache for the current default locale in demo mode, and otherwise a new
	 * composite of a memory cache and a DefaultCache. Locale.getDefault() is read on every call,
	 * so a locale change takes effect at the next demo initialisation.
	 */
	private Cache setupCache(Context appContext, boolean demoMode) {
		final Cache cache;

		if (demoMode) {
			// Load Demo Cache
			cache = DemoManager.prepareDemoCache(appContext, Locale.getDefault());
		} else {
			// Initialise the cache
			final Cache memoryCache = new MemoryCache(1024, 5120L);
			final Cache databaseCache = new DefaultCache(appContext, true);
			// The memory cache comes first in the composite and the database-backed cache second.
			cache = new CompositeCache(memoryCache, databaseCache);
		}

		return cache;
	}
	
	/**
	 * Append-only store filled once by convertAndAddCookies and then handed to the caller.
	 */
	private static class SharedCookieStoreImpl implements SharedCookieStore {
		
		private static final long serialVersionUID = 3156977927672137465L;
		/**
		 * An ArrayList keeps the order of the foundation's cookie list. Nothing filters
		 * duplicates, so two cookies with the same name and domain are both kept.
		 */
		private List<com.sap.mobile.healthcare.commons.cookie.Cookie> cookies = new ArrayList<com.sap.mobile.healthcare.commons.cookie.Cookie>();

		public SharedCookieStoreImpl() {
			super();
		}

		@Override
		public List<com.sap.mobile.healthcare.commons.cookie.Cookie> getCookies() {
			// The read-only view is backed by the list: later additions show through it, and any
			// change the caller tries throws UnsupportedOperationException.
			return Collections.unmodifiableList(cookies);
		}
		
		public void addCookie(com.sap.mobile.healthcare.commons.cookie.Cookie cookie) {
			// No check for null or duplicates; the cookie is appended as given.
			cookies.add(cookie);
		}
		
	}
	
	/**
	 * Cookie value object for the shared store. Name and value are required; the other attributes
	 * start as null, 0 or false and stay that way unless a setter is called, and toStandardString
	 * leaves out each absent attribute except Version.
	 */
	private static class CookieImpl implements com.sap.mobile.healthcare.commons.cookie.Cookie {
		
		private static final long serialVersionUID = 929959003186950535L;
		
		private String name;
		private String value;
		private String domain;
		private String path;
		private Long maxAge;
		private int version;
		private int[] ports;
		private String comment;
		private String commentURL;
		private boolean discard;
		private boolean secure;
		
		/**
		 * Rejects a null name or value with IllegalArgumentException. This is the only check; the
		 * setters accept any value, including null.
		 */
		public CookieImpl(String name, String value) {
			super();
			if (name == null) throw new IllegalArgumentException("Error! Cookie name must not be null.");
			if (value == null) throw new IllegalArgumentException("Error! Cookie value must not be null.");
			this.name = name;
			this.value = value;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getValue() {
			return value;
		}

		@Override
		public String getDomain() {
			return domain;
		}

		@Override
		public String getPath() {
			return path;
		}

		@Override
		public Long getMaxAge() {
			return maxAge;
		}

		@Override
		public int getVersion() {
			return version;
		}

		@Override
		public int[] getPorts() {
			// Returns the stored array itself, so changes made through it alter this cookie.
			return ports;
		}

		@Override
		public String getComment() {
			return comment;
		}

		@Override
		public String getCommentURL() {
			return commentURL;
		}

		@Override
		public boolean isDiscard() {
			return discard;
		}

		@Override
		public boolean isSecure() {
			return secure;
		}
		
		public void setDomain(String domain) {
			this.domain = domain;
		}
		
		public void setPath(String path) {
			this.path = path;
		}
		
		public void setMaxAge(Long maxAge) {
			this.maxAge = maxAge;
		}
		
		public void setVersion(int version) {
			this.version = version;
		}
		
		public void setPorts(int[] ports) {
			this.ports = ports;
		}
		
		public void setComment(String comment) {
			this.comment = comment;
		}
		
		public void setCommentURL(String commentURL) {
			this.commentURL = commentURL;
		}
		
		public void setSecure(boolean secure) {
			this.secure = secure;
		}
		
		public void setDiscard(boolean discard) {
			this.discard = discard;
		}
		
		/**
		 * Writes name=value first and then each present attribute in a fixed order, each one
		 * prefixed with "; ". For example, name sid, value abc, version 0, path "/", maxAge 90 and
		 * secure give "sid=abc; Version=0; Path=/; Max-Age=90; Secure", with Domain, Port,
		 * Comment, CommentURL and Discard left out because they are null or false.
		 */
		@Override
		public String toStandardString() {
			final StringBuilder cookieStringBuilder = new StringBuilder();
			
			appendNameValue(cookieStringBuilder);
			appendVersion(cookieStringBuilder);
			appendDomain(cookieStringBuilder);
			appendPath(cookieStringBuilder);
			appendMaxAge(cookieStringBuilder);
			appendPortList(cookieStringBuilder);
			appendComment(cookieStringBuilder);
			appendCommentUrl(cookieStringBuilder);
			appendDiscard(cookieStringBuilder);
			appendSecure(cookieStringBuilder);
			
			return cookieStringBuilder.toString();
		}

		/**
		 * A bare flag attribute with no value, written only when the flag is true.
		 */
		private void appendSecure(StringBuilder cookieStringBuilder) {
			if (secure) {
				cookieStringBuilder.append(";").append(" ").append("Secure");
			}
		}

		/**
		 * A bare flag attribute, written for cookies that were not persistent in the foundation
		 * store.
		 */
		private void appendDiscard(StringBuilder cookieStringBuilder) {
			if (discard) {
				cookieStringBuilder.append(";").append(" ").append("Discard");
			}
		}

		/**
		 * The URL is wrapped in double quotes; it is not escaped, so a quote inside it would
		 * appear as is.
		 */
		private void appendCommentUrl(StringBuilder cookieStringBuilder) {
			if (commentURL != null) {
				cookieStringBuilder.append(";").append(" ").append("CommentURL").append("=").append("\"").append(commentURL).append("\"");
			}
		}

		/**
		 * Unlike CommentURL, the comment is written without quotes or escaping.
		 */
		private void appendComment(StringBuilder cookieStringBuilder) {
			if (comment != null) {
				cookieStringBuilder.append(";").append(" ").append("Comment").append("=").append(comment);
			}
		}

		/**
		 * Joins the ports with commas and quotes the list, so {80, 8080} gives ";
		 * Port=\"80,8080\"". A null or empty array writes nothing, so the result never contains
		 * Port="".
		 */
		private void appendPortList(StringBuilder cookieStringBuilder) {
			if (ports != null && ports.length > 0) {
				final StringBuilder portList = new StringBuilder();
				for (int i = 0; i < ports.length; i++) {
					final int port = ports[i];
					portList.append(port);
					// Append separator unless end is reached
					if (i != ports.length - 1) {
						portList.append(",");
					}
				}
				cookieStringBuilder.append(";").append(" ").append("Port").append("=").append("\"").append(portList).append("\"");
			}
		}

		/**
		 * Left out when the source cookie had no expiry date; an expired cookie has maxAge 0 and
		 * so writes "Max-Age=0".
		 */
		private void appendMaxAge(StringBuilder cookieStringBuilder) {
			if (maxAge != null) {
				cookieStringBuilder.append(";").append(" ").append("Max-Age").append("=").append(maxAge);
			}
		}

		private void appendPath(StringBuilder cookieStringBuilder) {
			if (path != null) {
				cookieStringBuilder.append(";").append(" ").append("Path").append("=").append(path);
			}
		}

		private void appendDomain(StringBuilder cookieStringBuilder) {
			if (domain != null) {
				cookieStringBuilder.append(";").append(" ").append("Domain").append("=").append(domain);
			}
		}

		/**
		 * The only attribute written every time, so an unset version still gives "; Version=0".
		 */
		private void appendVersion(StringBuilder cookieStringBuilder) {
			cookieStringBuilder.append(";").append(" ").append("Version").append("=").append(version);
		}

		/**
		 * Written raw, without quotes or escaping; the constructor ensures that neither part is
		 * null, so the literal text "null" cannot appear here.
		 */
		private void appendNameValue(final StringBuilder cookieStringBuilder) {
			cookieStringBuilder.append(name).append("=").append(value);
		}

	}

}
