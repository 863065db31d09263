package com.sap.mobile.healthcare.suite.afaria;

import android.content.Context;

import com.sap.mobile.healthcare.suite.afaria.exceptions.AfariaClientNotInstalledException;
import com.sap.mobile.healthcare.suite.afaria.exceptions.AuthenticationFailedException;
import com.sap.mobile.healthcare.suite.afaria.exceptions.ContentTypeNotAcceptableException;
import com.sap.mobile.healthcare.suite.afaria.exceptions.SeedDataLibraryException;

import java.io.File;

/**
 * A stand-in for the seed data library of the device-management client, which this machine does
 * not have. The real library fetches the seed data from the management server and hands back the
 * path of the file it wrote; this stand-in serves a seed data file that has been placed on the
 * device for it.
 * <p>
 * Place: the file {@value #SEED_DATA_FILE_NAME} in the app's files directory
 * ({@code Context.getFilesDir()}, e.g. /data/data/&lt;package&gt;/files/afaria_seed_data.json).
 * Content: JSON such as
 * {@code {"settings":{"backendurl":"http://127.0.0.1:8080/odata","clientid":"100","ssourl":"","infopageurl":""}}},
 * which AfariaHandler reads and imports. With no such file, the client counts as not installed.
 */
public final class AfariaSeedDataApi {

	/**
	 * Name of the seed data file in the app's files directory.
	 */
	public static final String SEED_DATA_FILE_NAME = "afaria_seed_data.json";

	private AfariaSeedDataApi() {
	}

	/**
	 * Returns the path of the seed data file.
	 * 
	 * @param context any context of the app; its files directory is searched
	 * @param seedDataName not used by this stand-in (callers pass null for the default seed data)
	 * @return the absolute path of the seed data file
	 * @throws AfariaClientNotInstalledException when no seed data file has been placed
	 * @throws SeedDataLibraryException when the file is there but cannot be read
	 * @throws AuthenticationFailedException never thrown by this stand-in
	 * @throws ContentTypeNotAcceptableException never thrown by this stand-in
	 */
	public static String retrieveSeedData(Context context, String seedDataName) throws AuthenticationFailedException,
			ContentTypeNotAcceptableException, SeedDataLibraryException, AfariaClientNotInstalledException {
		if (context == null) {
			throw new SeedDataLibraryException("No context given.");
		}
		File seedDataFile = new File(context.getFilesDir(), SEED_DATA_FILE_NAME);
		if (!seedDataFile.isFile()) {
			throw new AfariaClientNotInstalledException("No seed data file at " + seedDataFile.getAbsolutePath());
		}
		if (!seedDataFile.canRead()) {
			throw new SeedDataLibraryException("Seed data file cannot be read: " + seedDataFile.getAbsolutePath());
		}
		return seedDataFile.getAbsolutePath();
	}
}
