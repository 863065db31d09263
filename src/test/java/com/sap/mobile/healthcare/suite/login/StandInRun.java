package com.sap.mobile.healthcare.suite.login;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

import com.sap.mobile.healthcare.stub.server.StubServer;

/**
 * Base of the job test classes that share one stand-in backend per class: started before the
 * class's tests, stopped after them, and the app pointed at it before each test.
 */
public abstract class StandInRun {

	/** The stand-in's root URL; a class that restarts the stand-in sets it again. */
	protected static String rootUrl;

	@BeforeClass
	public static void startStandIn() throws Exception {
		rootUrl = AppRun.startServer();
	}

	@AfterClass
	public static void stopStandIn() {
		StubServer.stop();
	}

	@Before
	public void pointAppAtStandIn() {
		// Repeated per test, since each test gets a fresh application.
		AppRun.pointAt(rootUrl);
	}
}
