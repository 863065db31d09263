package com.sap.mobile.healthcare.emr.ui.facets.webfacet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.sap.mobile.healthcare.commons.capture.photo.activity.CameraActivity;
import com.sap.mobile.healthcare.emr.ui.facets.progressnotes.ProgressNotesFacet;
import com.sap.mobile.healthcare.emr.ui.patientdetail.FacetNavigationAdapter;
import com.sap.mobile.healthcare.facets.framework.FacetDescriptor;
import com.sap.mobile.healthcare.stub.server.StubServer;
import com.sap.mobile.healthcare.suite.login.AppRun;
import com.sap.mobile.healthcare.suite.login.StandInRun;

/**
 * The web facet and its JavaScript bridge, through the app as it joins itself: log in
 * on a tablet, select a patient, open the detail from the patient header, tap "Ward Portal" in
 * the navigation. The stand-in (stubs/server) names the page in its web facet configuration and
 * serves it. Robolectric renders no web pages: the tests hand the WebView's client the
 * emr-function: URLs the page's script would load, and read the answers from the last
 * javascript: URL the app loaded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class WebFacetJobsTest extends StandInRun {

	private static final String WEB_FACET_ID = "ward_portal";
	/** Marta Lindqvist (ExternalPatientId 100234) and her current stay (CaseId C-5521) in data.xml. */
	private static final String PAGE_PATH = "/emr/web/ward-portal?patient=100234&case=C-5521";

	private static String serverUrl;

	@BeforeClass
	public static void takeServerUrl() {
		// Everything in rootUrl before StubServer.SERVICE_PATH; the page URLs are built on it.
		// rootUrl must contain that path, or indexOf gives -1 and substring throws.
		serverUrl = rootUrl.substring(0, rootUrl.indexOf(StubServer.SERVICE_PATH));
	}

	@Before
	public void acceptEula() {
		AppRun.app().getPreferences().setEulaAccepted(true);
	}

	@Test
	public void wardPortalOpensWithTheSessionCookiesAndItsMenuGoesBackHomeAndReloads() throws Exception {
		Activity detail = openWardPortal();
		WebView web = webView(detail);

		// the configured URL with the patient's and the stay's values in place of $EMR...$
		String page = serverUrl + PAGE_PATH;
		assertEquals(page, shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());
		// the login's session cookie is handed to the WebView, and the stand-in opens the page to it
		String cookies = CookieManager.getInstance().getCookie(page);
		assertNotNull(cookies);
		assertTrue(cookies, cookies.startsWith(StubServer.SESSION_COOKIE + "="));
		assertTrue(get(page, cookies).contains("<title>Ward portal</title>"));
		assertEquals(401, status(page, null));

		// the user follows a link on the page: the WebView loads it itself
		String link = serverUrl + "/emr/web/ward-portal?patient=100234&view=beds";
		// false: the client leaves an ordinary link to the WebView, unlike the bridge calls below.
		assertFalse(pageLoads(web, link));
		// Robolectric's WebView keeps only the history pushed to it. pageLoaded pushed the page,
		// so the history is page then link, and going back lands on the page.
		shadowOf(web).pushEntryToHistory(link);
		select(detail, R.id.webfacet_back);
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertEquals(page, web.getUrl());
		select(detail, R.id.webfacet_reload);
		assertEquals(1, shadowOf(web).getReloadInvocations());
		select(detail, R.id.webfacet_home);
		// Home loads the configured page again, whatever the history holds.
		assertEquals(page, shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void bridgeCallsFromThePageAreAnsweredThroughResultForCallback() throws Exception {
		Activity detail = openWardPortal();
		WebView web = webView(detail);

		// Each call takes three callback ids (see bridgeUrl), so the ids here step by 3 (1, 4, 7,
		// ...) and no two calls share one.
		JSONArray init = new JSONArray(call(web, "init", 1, null));
		assertEquals("v2.0.0", init.getJSONObject(0).getString("version"));
		assertEquals(Arrays.asList("init", "getActualFacetList", "switchToFacetWithContext", "getContextForFacet",
				"getHostUrl", "getClientId", "getLocales", "setIsRetained", "getIsRetained", "createCamPicture"),
				strings(init.getJSONObject(0).getJSONArray("api")));
		List<String> facets = strings(new JSONArray(call(web, "getActualFacetList", 4, null)).getJSONArray(0));
		Collections.sort(facets);
		assertEquals(Arrays.asList("charts", "clinical_orders", "coded_data", "demographics", "documents", "images",
				"lab_results", "notes", "patient_summary", "todos", WEB_FACET_ID), facets);
		// org.json writes "/" as "\/", hence the replace on the expected host URL.
		assertEquals("[\"" + rootUrl.replace("/", "\\/") + "\"]", call(web, "getHostUrl", 7, null));
		assertEquals("[\"" + AppRun.CLIENT_ID + "\"]", call(web, "getClientId", 10, null));
		assertEquals("[\"en\"]", call(web, "getLocales", 13, null));
		assertEquals("null", call(web, "getContextForFacet", 16, null)); // opened from the navigation
		assertEquals("[false]", call(web, "getIsRetained", 19, null));
		// Only shows that the app takes the call; its answer is not read. The getter after it
		// shows the flag changed.
		assertTrue(pageLoads(web, bridgeUrl("setIsRetained", 22, "[true]")));
		assertEquals("[true]", call(web, "getIsRetained", 25, null));
	}

	@Test
	public void aBridgeCallWithABrokenEscapeInItsArgumentsIsStillAnswered() throws Exception {
		WebView web = webView(openWardPortal());

		// "%" starts no valid escape, yet the app still answers, and on the first callback id, 31.
		assertTrue(pageLoads(web, "emr-function:getIsRetained:31:%:32:33"));
		assertEquals("javascript:SAPjios.resultForCallback(31,[false])", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void switchToFacetWithContextShowsTheNamedFacet() throws Exception {
		final Activity detail = openWardPortal();
		final WebView web = webView(detail);

		// to a web facet: its page is loaded again and reads the context it was given
		assertTrue(pageLoads(web, bridgeUrl("switchToFacetWithContext", 1, "[\"ward_portal\",{\"bed\":\"3B-12\"}]")));
		// Switching to the shown web facet replaces it: wait until the old view is gone, then
		// report the new page loaded.
		AppRun.idleUntil("the web facet loading again", new AppRun.Condition() {
			public boolean holds() {
				return !web.isShown();
			}
		});
		pageLoaded(web);
		assertEquals(serverUrl + PAGE_PATH, shadowOf(web).getLastLoadedUrl());
		// The context handed over in the switch comes back wrapped in the result array.
		assertEquals("[{\"bed\":\"3B-12\"}]", call(web, "getContextForFacet", 4, null));

		// to a native facet: it replaces the web facet
		assertTrue(pageLoads(web, bridgeUrl("switchToFacetWithContext", 7, "[\"notes\",{\"from\":\"ward_portal\"}]")));
		AppRun.idleUntil("the progress notes facet", new AppRun.Condition() {
			public boolean holds() {
				Fragment facet = facetFragment(detail);
				return facet instanceof ProgressNotesFacet && facet.getView() != null
						&& AppRun.texts(facet.getView()).contains("Slept well, no oxygen needed.");
			}
		});
		ListView navigation = (ListView) navigation(detail);
		// The checked row follows the switch to the notes facet.
		assertEquals(AppRun.facetIds(navigation).indexOf("notes"), navigation.getCheckedItemPosition());
	}

	@Test
	public void createCamPictureAnswersWithTheCameraPicture() throws Exception {
		Activity detail = openWardPortal();
		WebView web = webView(detail);

		// a device with a back camera (Robolectric's)
		shadowOf(AppRun.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);

		// The first two numbers bound the picture's width and height, as the check below shows.
		assertTrue(pageLoads(web, bridgeUrl("createCamPicture", 1, "[320,240,80]")));
		Intent intent = shadowOf(detail).getNextStartedActivity();
		assertTrue(intent.getStringExtra(CameraActivity.LINE_ONE_TEXT).startsWith("Lindqvist, Marta"));
		File picture = new File(((Uri) intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		Activity camera = AppRun.start(intent).get();
		// Robolectric's surface view reports no surface of its own; the preview is told it has one.
		SurfaceView preview = (SurfaceView) ((ViewGroup) camera
				.findViewById(com.sap.mobile.healthcare.commons.R.id.camera_preview)).getChildAt(0);
		// Each callback registered on the holder is told of the surface, as a real surface would
		// do when created.
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(preview.getHolder());
		}
		camera.findViewById(com.sap.mobile.healthcare.commons.R.id.button_camera_capture).performClick();
		// the camera focuses and takes the picture into the file it was given (Robolectric's camera
		// hands over an empty one, which its bitmap decoder turns into a blank image)
		Camera device = ReflectionHelpers.getField(camera, "camera");
		// A successful focus makes the activity take the picture and finish.
		shadowOf(device).invokeAutoFocusCallback(true, device);
		assertTrue(camera.isFinishing());
		assertTrue(picture.exists());
		// Robolectric only records started activities; the camera's result is handed back to the
		// detail by hand.
		shadowOf(detail).receiveResult(intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
		AppRun.idle();

		String answer = shadowOf(web).getLastLoadedUrl();
		String prefix = "javascript:SAPjios.resultForCallback(1,";
		assertTrue(answer, answer.startsWith(prefix));
		// Between the prefix and the closing ")" is a JSON array; its first string is the Base64
		// JPEG.
		byte[] jpeg = Base64.decode(new JSONArray(answer.substring(prefix.length(), answer.length() - 1)).getString(0),
				Base64.DEFAULT);
		Bitmap sent = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length); // a JPEG within the asked size
		assertTrue(sent.getWidth() + "x" + sent.getHeight(), sent.getWidth() <= 320 && sent.getHeight() <= 240);
		// The picture file is gone once its content has been sent.
		assertFalse(picture.exists());

		// the user leaves the camera without a picture
		assertTrue(pageLoads(web, bridgeUrl("createCamPicture", 4, "[320,240,80]")));
		intent = shadowOf(detail).getNextStartedActivity();
		ActivityController<? extends Activity> cancelled = AppRun.start(intent);
		cancelled.get().onBackPressed();
		// A back press leaves no result intent.
		shadowOf(detail).receiveResult(intent, shadowOf(cancelled.get()).getResultCode(), null);
		AppRun.idle();
		assertEquals("javascript:SAPjios.resultForCallback(6,[\"\"])", shadowOf(web).getLastLoadedUrl());
	}

	// ~ Helpers ===================================================================================

	/** Logs in, opens the first patient's detail (AppRun) and taps the web facet in its navigation. */
	private static Activity openWardPortal() throws Exception {
		final Activity detail = AppRun.loginAndOpenPatientDetail("AHALE", "Welcome1", 0).get();
		AppRun.idleUntil("the facet navigation", new AppRun.Condition() {
			public boolean holds() {
				AdapterView<?> navigation = navigation(detail);
				return navigation != null && navigation.getCount() > 0 && facetFragment(detail) != null;
			}
		});
		AdapterView<?> navigation = navigation(detail);
		int position = -1;
		// Finds the web facet's row; position stays -1 when it is absent, which the assert below
		// reports.
		for (int i = 0; i < navigation.getCount(); i++) {
			if (WEB_FACET_ID.equals(((FacetDescriptor) navigation.getItemAtPosition(i)).getId())) {
				position = i;
			}
		}
		assertTrue("the web facet is in the navigation", position >= 0);
		// Scroll the row into view first, because performItemClick is given the row's child view,
		// found by its offset from the first visible position.
		navigation.setSelection(position);
		AppRun.settle();
		navigation.performItemClick(navigation.getChildAt(position - navigation.getFirstVisiblePosition()), position,
				navigation.getItemIdAtPosition(position));
		AppRun.idleUntil("the web facet's page", new AppRun.Condition() {
			public boolean holds() {
				WebView web = webView(detail);
				// A loaded URL means the facet has started its page; pageLoaded plays the rest.
				return web != null && shadowOf(web).getLastLoadedUrl() != null;
			}
		});
		pageLoaded(webView(detail));
		return detail;
	}

	/**
	 * The page the web facet loads has loaded (Robolectric loads none, so the test tells the
	 * client as the WebView does); waits for the facet to show it.
	 */
	private static void pageLoaded(final WebView web) throws Exception {
		String url = shadowOf(web).getLastLoadedUrl();
		// In the order the WebView uses: the URL goes into the history (for getUrl and goBack),
		// then the page is started, then finished.
		shadowOf(web).pushEntryToHistory(url);
		shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		AppRun.idleUntil("the web facet shown", new AppRun.Condition() {
			public boolean holds() {
				return web.isShown();
			}
		});
	}

	private static AdapterView<?> navigation(Activity detail) {
		return AppRun.findAdapterView(detail.getWindow().getDecorView(), FacetNavigationAdapter.class);
	}

	private static Fragment facetFragment(Activity detail) {
		return detail.getFragmentManager().findFragmentById(com.sap.mobile.healthcare.emr.R.id.facet_content);
	}

	private static WebView webView(Activity detail) {
		Fragment facet = facetFragment(detail);
		// null while another facet is shown or the web facet has no view yet; the callers wait on
		// that.
		return facet instanceof WebFacet && facet.getView() != null
				? (WebView) facet.getView().findViewById(R.id.web_view) : null;
	}

	/** Picks an item of the options menu the detail shows, as the action bar hands it over. */
	private static void select(Activity detail, int itemId) {
		Menu menu = shadowOf(detail).getOptionsMenu();
		MenuItem item = menu.findItem(itemId);
		assertNotNull("menu item " + detail.getResources().getResourceEntryName(itemId), item);
		// The options-panel feature id, as the action bar passes it.
		detail.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
	}

	/** The URL the page's SAPjios.call(name, args) loads: callback ids id, id + 1, id + 2. */
	private static String bridgeUrl(String function, int id, String jsonArguments) throws Exception {
		// The arguments are URL-encoded, e.g. [true] as %5Btrue%5D; null arguments go out as the
		// text "null" through String.valueOf.
		return "emr-function:" + function + ":" + id + ":" + URLEncoder.encode(String.valueOf(jsonArguments), "UTF-8")
				+ ":" + (id + 1) + ":" + (id + 2);
	}

	/** Hands the WebView's client a URL the page loads; true when the app takes it over (a bridge call). */
	private static boolean pageLoads(WebView web, String url) {
		boolean handled = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
		// Lets the app's answer, a javascript: load, run before the caller reads it.
		AppRun.idle();
		return handled;
	}

	/** Calls a bridge function as the page does; returns the result array the app answers with. */
	private static String call(WebView web, String function, int id, String jsonArguments) throws Exception {
		assertTrue(pageLoads(web, bridgeUrl(function, id, jsonArguments)));
		String answer = shadowOf(web).getLastLoadedUrl();
		String prefix = "javascript:SAPjios.resultForCallback(" + id + ",";
		assertTrue(answer, answer.startsWith(prefix) && answer.endsWith(")"));
		// E.g. javascript:SAPjios.resultForCallback(13,["en"]) gives ["en"].
		return answer.substring(prefix.length(), answer.length() - 1);
	}

	private static List<String> strings(JSONArray array) throws Exception {
		List<String> strings = new ArrayList<String>();
		for (int i = 0; i < array.length(); i++) {
			strings.add(array.getString(i));
		}
		return strings;
	}

	private static int status(String url, String cookies) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (cookies != null) {
			connection.setRequestProperty("Cookie", cookies);
		}
		// Any status is returned, error codes included; no Cookie header is sent when cookies is
		// null.
		return connection.getResponseCode();
	}

	private static String get(String url, String cookies) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestProperty("Cookie", cookies);
		// The body is read only after a 200.
		assertEquals(200, connection.getResponseCode());
		InputStream in = connection.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Reads until read() reports the end with -1.
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		in.close();
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
