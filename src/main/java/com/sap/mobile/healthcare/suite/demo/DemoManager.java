package com.sap.mobile.healthcare.suite.demo;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.sap.mobile.healthcare.caching.Cache;
import com.sap.mobile.healthcare.caching.impl.CompositeCache;
import com.sap.mobile.healthcare.caching.impl.SampleModeCache;
import com.sap.mobile.healthcare.suite.login.UserHistoryEntry;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * 
 * methods for demo support
 * 
 *
 */
public class DemoManager {

	/**
	 * Demo databases live in the context's database directory (getDatabasePath), while the user
	 * history and user images live in getFilesDir().
	 */
	private static final SAPLogger logger = SAPLogger.getCategoryLogger(DemoManager.class);
	private static final String UNLOCALIZED_DB_FILENAME = "unLocalizedCache";
	private static final String LOCALIZED_DB_FILENAME = "localizedCache";
	private static final String USER_HISTORY_FILENAME = "user.history";
	private static final String DATABASEFILESUFFIX = ".db";

	/**
	 * 
	 * copies files necessary for demo mode to private data directory of application
	 * 
	 * @param applicationContext - the Android context of the running activity
	 * @param currentLocale - the current locale of the system
	 */
	public static void switchToDemoMode(final Context applicationContext, final Locale currentLocale){
		copyDemoData(applicationContext, currentLocale);
	}

	/**
	 * 
	 * removes files used for demo mode from private data directory of application
	 * 
	 * @param applicationContext - the Android context of the running activity
	 */
	public static void switchToProductiveMode(final Context applicationContext){
		removeDemoData(applicationContext);
	}

	/**
	 * Builds the demo cache from the unlocalized DB plus one localized DB, picked with the same
	 * fallback as copyDemoData: language_country, then language, then English. For German in
	 * Germany the order is localizedCache_de_DE.db, localizedCache_de.db, localizedCache_en.db.
	 */
	public static Cache prepareDemoCache(final Context applicationContext, final Locale currentLocale){
		Cache localizedCache;
		Cache unLocalizedCache = new SampleModeCache(UNLOCALIZED_DB_FILENAME + DATABASEFILESUFFIX, applicationContext);

		if(assetExists(applicationContext, LOCALIZED_DB_FILENAME + "_" + currentLocale.getLanguage() + "_" + currentLocale.getCountry() + DATABASEFILESUFFIX)){
			localizedCache = new SampleModeCache(LOCALIZED_DB_FILENAME + "_" + currentLocale.getLanguage() + "_" + currentLocale.getCountry() + DATABASEFILESUFFIX, applicationContext);
		} else if(assetExists(applicationContext, LOCALIZED_DB_FILENAME + "_" + currentLocale.getLanguage() + DATABASEFILESUFFIX)){
			localizedCache = new SampleModeCache(LOCALIZED_DB_FILENAME + "_" + currentLocale.getLanguage() + DATABASEFILESUFFIX, applicationContext);
		} else {
			localizedCache = new SampleModeCache(LOCALIZED_DB_FILENAME + "_" + Locale.ENGLISH.getLanguage() + DATABASEFILESUFFIX, applicationContext);
		}

		CompositeCache demoCache = new CompositeCache(unLocalizedCache, localizedCache);
		return demoCache;
	}

	/**
	 * Removing first makes the fileExists check below always see a fresh state, and it clears
	 * localized DBs from an earlier locale that this copy would not overwrite.
	 */
	private static void copyDemoData(final Context applicationContext, final Locale currentLocale){
		// init cleanup so no databases remain which are not overwritten by current demo data
		removeDemoData(applicationContext);

		// check if the demo cache db was already created
		if(!fileExists(applicationContext, UNLOCALIZED_DB_FILENAME + DATABASEFILESUFFIX)){
			// make sure database directory exists
			boolean directoryPrepared = prepareDatabaseDirectory(applicationContext);
			// Failure is only logged; the copies below then fail with an IOException and are
			// logged as well.
			if(!directoryPrepared){
				logger.warn("Warning! Database Directory was not properly prepared.");
			}

			// check if DemoData exists, if this check fails, no static demodata was embedded in the package
			boolean sampleDataExists = assetExists(applicationContext, USER_HISTORY_FILENAME);
			// user.history acts as the marker that demo data was packaged; without it nothing is
			// copied at all.
			if(sampleDataExists){

				// COPY USER HISTORY
				// open a stream to the asset
				InputStream is = null;
				OutputStream os = null;

				// copy the user.history file to private directory for demo to work
				try {
					is = applicationContext.getAssets().open(USER_HISTORY_FILENAME);
					// The history must be written before it is read back below, since the image
					// names come from the user ids stored in it.
					os = new FileOutputStream(applicationContext.getFilesDir() + File.separator + USER_HISTORY_FILENAME);

					//transfer asset to application directory
					byte[] buf = new byte[1024];
					int len;
					while((len = is.read(buf)) > 0){
						os.write(buf,0,len);
					}

					// close streams
					os.close();
					is.close();

					logger.debug("Demo User History File written to disk...");

					// copy the user images over if they exist, one image per id in the user.history file
					// get the user list first, then retrieve all file names and copy the files over.
					// open a stream to the user.history file
					FileInputStream fis = null;
					ObjectInputStream ois = null;
					try {
						ArrayList<UserHistoryEntry> userHistoryList;
						fis = applicationContext.openFileInput(USER_HISTORY_FILENAME);
						ois = new ObjectInputStream(fis);

						// The history asset must be a serialized ArrayList of UserHistoryEntry;
						// any other content ends up in the generic catch below, and the images are
						// skipped.
						userHistoryList = (ArrayList<UserHistoryEntry>) ois.readObject();

						//close conversion / read streams
						fis.close();
						ois.close();

						// open a stream to the assets, transfer all demo user images if they exist
						for (UserHistoryEntry user : userHistoryList) {
							// check if the user image exists, abort the whole demo data creation if not
							if(!assetExists(applicationContext, user.getId())){
								logger.error("Sample Data does not exist in application package! Aborting Demo Data Creation");
								// Returning here also skips copying both cache DBs, so a single
								// missing image leaves demo mode without a database.
								return;
							}
							InputStream imageIs = null;
							OutputStream imageOs = null;
							try {
								AssetManager am = applicationContext.getAssets();
								imageIs = am.open(user.getId());
								// Images are decoded and written again as PNG rather than copied
								// byte for byte, so the stored file is always PNG whatever the
								// asset format is.
								Bitmap bmp = BitmapFactory.decodeStream(imageIs);
								imageOs = new FileOutputStream(applicationContext.getFilesDir() + File.separator + user.getId());
								bmp.compress(Bitmap.CompressFormat.PNG, 100, imageOs);
								imageOs.flush();
								imageOs.close();
								logger.debug("Demo User Image History File written to disk...");
							} catch (FileNotFoundException e) {
								logger.error(e.toString());
							} finally {
								if(imageIs != null)
									imageIs.close();
								if(imageOs != null)
									imageOs.close();
							}
						}
					} catch (Exception e) {
						logger.error("Copy Demo Data For Locale " + e);
					} finally {
						if(fis != null){
							fis.close();
						}
						if(ois != null){						
							ois.close();
						}
					}
				} catch (IOException ex) {
					logger.error("Copy Demo Data For Locale " + ex);
				} finally {
					try {
						if(is != null)
							is.close();
						if(os != null)
							os.close();
					} catch (IOException ex) {
						logger.error("Fatal Error! Could not close input / output streams.");
					}
				}


				// copy the language-neutral cache db

				try {
					is = applicationContext.getAssets().open(UNLOCALIZED_DB_FILENAME + DATABASEFILESUFFIX);
					// The unlocalized DB goes to the fixed path that removeDemoData checks; its
					// existence is what marks demo data as installed.
					os = new FileOutputStream(applicationContext.getDatabasePath(UNLOCALIZED_DB_FILENAME + DATABASEFILESUFFIX));

					//transfer asset to application directory
					byte[] buf = new byte[1024];
					int len;
					while((len = is.read(buf)) > 0){
						os.write(buf,0,len);
					}

					// close streams
					os.close();
					is.close();
					os.flush();

					logger.debug("Unlocalized Demo Cache DB written to disk...");

				} catch (IOException ex) {
					logger.error("Error copying unlocalized cache db for demo mode" + ex);
				}

				// copy the correct localized cache db based on the current locale
				// first, check if a file with language and country exists
				// then if not, fallback to language
				// and lastly to English

				try {
					String currentLanguage;
					// The file name written keeps the locale suffix, so prepareDemoCache must
					// resolve the same name through the same fallback order.
					if(assetExists(applicationContext, LOCALIZED_DB_FILENAME + "_" + currentLocale.getLanguage() + "_" + currentLocale.getCountry() + DATABASEFILESUFFIX)){
						logger.debug(currentLocale.getLanguage() + "_" + currentLocale.getCountry());
						is = applicationContext.getAssets().open(LOCALIZED_DB_FILENAME + "_" + currentLocale.getLanguage() + "_" + currentLocale.getCountry() + DATABASEFILESUFFIX);
						os = new FileOutputStream(applicationContext.getDatabasePath(LOCALIZED_DB_FILENAME + "_" + currentLocale.getLanguage() + "_" + currentLocale.getCountry() + DATABASEFILESUFFIX));
						currentLanguage = currentLocale.getLanguage() + "_" + currentLocale.getCountry();
					} else if (assetExists(applicationContext, LOCALIZED_DB_FILENAME + "_" + currentLocale.getLanguage() + DATABASEFILESUFFIX)){
						logger.debug(currentLocale.getLanguage());
						is = applicationContext.getAssets().open(LOCALIZED_DB_FILENAME + "_" + currentLocale.getLanguage() + DATABASEFILESUFFIX);
						os = new FileOutputStream(applicationContext.getDatabasePath(LOCALIZED_DB_FILENAME + "_" + currentLocale.getLanguage() + DATABASEFILESUFFIX));
						currentLanguage = currentLocale.getLanguage();
					} else {
						is = applicationContext.getAssets().open(LOCALIZED_DB_FILENAME + "_" + Locale.ENGLISH.getLanguage() + DATABASEFILESUFFIX);
						os = new FileOutputStream(applicationContext.getDatabasePath(LOCALIZED_DB_FILENAME + "_" + Locale.ENGLISH.getLanguage() + DATABASEFILESUFFIX));
						currentLanguage = Locale.ENGLISH.getLanguage();
					}

					//transfer asset to application directory
					byte[] buf = new byte[1024];
					int len;
					while((len = is.read(buf)) > 0){
						os.write(buf,0,len);
					}

					// close streams
					os.flush();
					os.close();					
					is.close();

					logger.debug("localized Demo Cache DB written to disk with locale: " + currentLanguage + " ...");

				} catch (FileNotFoundException e) {
					logger.error("Error copying unlocalized cache db for demo mode" + e);
				} catch (IOException e) {
					logger.error("Error copying unlocalized cache db for demo mode" + e);
				}

			}// end of sampleDataExists
			else{
				logger.error("Sample Data does not exist in application package! Aborting Demo Data Creation");
			}
		}
	}

	/**
	 * Everything hinges on the unlocalized DB: if it is absent, the history, images and localized
	 * DBs are left in place.
	 */
	private static void removeDemoData(final Context applicationContext){
		// check to see if file exists
		File demoUnlocalizedDbFile = applicationContext.getDatabasePath(UNLOCALIZED_DB_FILENAME + DATABASEFILESUFFIX);
		boolean fileOnDiskExists = demoUnlocalizedDbFile.exists();

		// if the DB we're trying to remove does not exist, do not remove anything.
		if(!fileOnDiskExists){
			logger.debug("No Demo Data available on disk. Not removing anything.");
		} else{
			// delete db
			demoUnlocalizedDbFile.delete();
			logger.debug("Unlocalized Demo DB removed from disk...");

			// delete user ids and image files, if available

			// by checking for the existence of user.history, we know if user images exist.
			// go through the user.history file and delete all files it references, then delete the user.history file
			if(fileExists(applicationContext, USER_HISTORY_FILENAME)){
				try {
					// open a stream to the user.history file
					FileInputStream fis = null;
					ObjectInputStream ois = null;
					try {
						ArrayList<UserHistoryEntry> userHistoryList;
						fis = applicationContext.openFileInput(USER_HISTORY_FILENAME);
						ois = new ObjectInputStream(fis);

						userHistoryList = (ArrayList<UserHistoryEntry>) ois.readObject();

						for (UserHistoryEntry user : userHistoryList) {
							// delete all demo user images from private directory
							if(fileExists(applicationContext, user.getId())){
								removeFile(applicationContext, user.getId());
								logger.debug("Demo User Image removed from disk...");
							}
						}

						//close conversion / read streams
						fis.close();
						ois.close();

					} catch (ClassNotFoundException e) {
						logger.error("removeDemoData" + e);
					} 		
				}catch (IOException e) {
					logger.error("removeDemoData" + e);		
				}finally{
					// The history file is deleted even when reading it failed, which leaves any
					// images it named behind.
					removeFile(applicationContext, USER_HISTORY_FILENAME);
				}
			}

			// finally delete the localized db files

			AssetManager am = applicationContext.getAssets();
			List<String> assetList;
			try {
				// Localized DBs are found by listing asset names, so only files whose names match
				// a packaged asset are deleted.
				assetList = Arrays.asList(am.list(""));
				for(String asset : assetList){
					// if the asset name contains the name of the localized cache...
					if(asset.contains(LOCALIZED_DB_FILENAME)){
						File localizedDbFile = applicationContext.getDatabasePath(asset);
						boolean localizedDbFileExists = localizedDbFile.exists();

						//check if the file exists and remove it.
						if(localizedDbFileExists){
							localizedDbFile.delete();
							logger.debug("Localized Demo Cache Database " + asset + " removed from disk...");
						}
					}
				}
			} catch (IOException e) {
				logger.error("" + e);
			}
		}
	}


	/**
	 * Lists only the top level of assets; if listing fails the list is empty and the result is
	 * false.
	 */
	private static boolean assetExists(final Context applicationContext, final String assetName){
		// check if asset with given name is contained in the asset list
		AssetManager am = applicationContext.getAssets();
		List<String> assetList = new ArrayList<String>();

		try {
			assetList = Arrays.asList(am.list(""));
		} catch (IOException e) {
			logger.error("" + e);
		}

		return assetList.contains(assetName);
	}

	/**
	 * Checks getFilesDir() only, not the databases directory.
	 */
	private static boolean fileExists(final Context applicationContext, final String fileName){
		File testFile = new File(applicationContext.getFilesDir() + File.separator + fileName);
		return testFile.exists();
	}

	private static void removeFile(final Context applicationContext, final String fileName){
		File testFile = new File(applicationContext.getFilesDir() + File.separator + fileName);
		if(testFile != null)
			testFile.delete();
	}


	private static boolean prepareDatabaseDirectory(final Context applicationContext){
		// The directory that getDatabasePath resolves into; mkdir does not create missing parent
		// directories.
		File databaseDir = applicationContext.getDatabasePath(UNLOCALIZED_DB_FILENAME + DATABASEFILESUFFIX).getParentFile();
		boolean success = false;

		// check if the directory exists and is a path, if so nothing does need to be done
		if(databaseDir.exists() && databaseDir.isDirectory()){
			success = true;
		} else {
			// if it doesn't exist, create the proper directory
			success = databaseDir.mkdir();
		}

		return success;
	}

}
