package com.sap.mobile.healthcare.suite.login;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import com.sap.mobile.healthcare.stub.server.StubServer;

/**
 * The start command (README, "Start"): the stand-in backend on a free loopback port with its
 * shipped data file (or -Dstub.data=FILE), the app's server URL and client id set to it with demo
 * mode off, the launcher activity started as a device starts it. Prints the texts the screen
 * shows and writes a picture of it to target/start.png. With -Dapp.demo=true it starts a fresh
 * install in demo mode instead, with no backend. Not a test of its own: surefire's normal
 * run leaves it out; run it with
 * <pre>mvn -q -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false</pre>
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	/**
	 * The parent directory must exist when the picture is written, or FileOutputStream throws
	 * FileNotFoundException.
	 */
	static final String PICTURE = "target/start.png";
	/** -Dapp.demo=true: the start of a fresh install, in demo mode (the default), with no backend. */
	static final String DEMO_PROPERTY = "app.demo";

	/**
	 * Every window the start opened, from the bottom up as the window manager stacks them by type
	 * (the activity, then its dialogs).
	 */
	private static List<View> shownWindows() {
		WindowManagerGlobal windowManager = WindowManagerGlobal.getInstance();
		List<View> windows = new ArrayList<View>();
		for (String name : windowManager.getViewRootNames()) {
			View window = windowManager.getRootView(name);
			// Skips names with no root view and windows that are added but not shown, so hidden
			// windows are neither printed nor drawn.
			if (window != null && window.isShown()) {
				windows.add(window);
			}
		}
		// Lower window types come first, so the activity is drawn before its dialogs and they
		// paint over it; Collections.sort is stable, so windows of equal type keep the order the
		// manager listed them in.
		Collections.sort(windows, new Comparator<View>() {
			public int compare(View a, View b) {
				// Every shown root must carry WindowManager.LayoutParams, or this cast throws
				// ClassCastException.
				return ((WindowManager.LayoutParams) a.getLayoutParams()).type
						- ((WindowManager.LayoutParams) b.getLayoutParams()).type;
			}
		});
		return windows;
	}

	@Test
	public void start() throws Exception {
		// True only when the property is set to "true" (any case); absent or any other value
		// starts against the backend.
		boolean demo = Boolean.getBoolean(DEMO_PROPERTY);
		// The server starts before the try, so a failed start never reaches the stop in finally.
		String rootUrl = demo ? null : AppRun.startServer();
		try {
			if (!demo) {
				AppRun.pointAt(rootUrl);
			}
			Activity launcher = AppRun.launch().get();
			AppRun.settle();

			System.out.println(demo ? "Demo mode: the packaged demo data, no backend" : "Stand-in backend: " + rootUrl);
			System.out.println("Launcher: " + launcher.getComponentName().getClassName());
			View screen = launcher.getWindow().getDecorView();
			// Sized to the activity's window; a window reaching past it is clipped, and a zero
			// width or height makes createBitmap throw.
			Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(picture);
			for (View window : shownWindows()) {
				System.out.println(window == screen ? "Screen:" : "Window above it:");
				for (String text : AppRun.texts(window)) {
					System.out.println("  " + text);
				}
				int[] location = new int[2];
				// Each window is drawn at its own screen offset, so a dialog lands where it sits
				// over the activity.
				window.getLocationOnScreen(location);
				// save/restore keeps one window's translation from adding to the next.
				canvas.save();
				canvas.translate(location[0], location[1]);
				window.draw(canvas);
				canvas.restore();
			}
			// getTextOfLatestToast is null when the start showed no toast.
			if (ShadowToast.getTextOfLatestToast() != null) {
				System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
			}
			File file = new File(PICTURE);
			OutputStream out = new FileOutputStream(file);
			try {
				// PNG is lossless, so the quality 100 has no effect.
				picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
			System.out.println("Picture: " + file.getAbsolutePath() + " (" + picture.getWidth() + "x" + picture.getHeight() + ")");
		} finally {
			if (!demo) {
				StubServer.stop();
			}
		}
	}
}
