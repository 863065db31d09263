package com.sap.mobile.healthcare.suite.login;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.sap.mobile.healthcare.suite.R;
import com.sap.mobile.healthcare.util.logging.SAPLogManager;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.joda.time.DateTime;

public final class UserHistory implements Serializable{
	private static final SAPLogger logger = SAPLogManager.getCategoryLogger(UserHistory.class);
	private static final long serialVersionUID = 2620913201255286688L;
	private static final String USER_HISTORY_FILE_NAME = "user.history";
	private Context context;
	private Resources resources;
	
	/**The directory within the internal storage where the user logon data is stored.*/
	private File filesDirectory;
	/**A list of recently logged on users.*/
	private List<UserHistoryEntry> userHistoryList;
	
	public UserHistory(Context context){
		// Only the application context is kept, so this history does not hold on to an activity
		// that may be destroyed.
		this.context = context.getApplicationContext();
		this.resources = context.getResources();
		this.filesDirectory = context.getFilesDir();
		userHistoryList = new ArrayList<UserHistoryEntry>();
	}
	
	
	/**
	 * Get the entry which has the given system id. If no such entry is contained then <code>null</code> is returned.
	 * @param entrySystemId the id of the desired entry
	 * @return the matching entry, else <code>null</code>
	 */
	public UserHistoryEntry getEntryById(String entrySystemId){
		UserHistoryEntry result = null;
		for(UserHistoryEntry entry : userHistoryList){
			if(entry.getId().equals(entrySystemId)){
				result = entry;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Add a new {@link UserHistoryEntry} to this history. If a entry with the same id is already contained, do not add it.
	 * If now the maximum amount of entries is exceeded, remove the entry with the oldest login date.
	 * 
	 * @param user the {@link UserHistoryEntry} to be added to this history
	 */
	public void add(UserHistoryEntry user){
		if(user == null){
			throw new IllegalArgumentException("UserHistoryEntry instance must not be null.");
		}
		// Entries are equal when their ids match, so a user already in the list is not added again
		// and the stored entry keeps its old login date.
		if(!userHistoryList.contains(user)){
			userHistoryList.add(user);
		}
		// at most 5 entries are kept
		if(userHistoryList.size() > 5){
			UserHistoryEntry oldestEntry = getOldestEntry();
			if(oldestEntry != null){
				userHistoryList.remove(oldestEntry);
			}
		}
	}
	
	/**
	 * Get the {@link UserHistoryEntry} with the oldest login date.
	 */
	private UserHistoryEntry getOldestEntry(){
		UserHistoryEntry result = null;
		if(!userHistoryList.isEmpty()){
			Iterator<UserHistoryEntry> userHistoryEntryIterator = userHistoryList.iterator();
			result = userHistoryEntryIterator.next();
			while(userHistoryEntryIterator.hasNext()){
				UserHistoryEntry nextEntry = userHistoryEntryIterator.next();
				// Only a strictly later date replaces the candidate, so on equal login dates the
				// entry earliest in the list is the one treated as oldest.
				if(result.getLoginDate().isAfter(nextEntry.getLoginDate())){
					result = nextEntry;
				}
			}
		}
		return result;
	}
	
	/**
	 * Get the filepath to a specific user's {@link Bitmap}.
	 * The returned value can be used by calling {@link File#File(String)}.
	 * 
	 * @param entry an instance of a {@link UserHistoryEntry}
	 * @return a string to the location of the entry's image file
	 */
	private String getBitmapStoragePath(UserHistoryEntry entry){
		// This is the same file that openFileOutput and openFileInput reach by the entry id,
		// because both resolve names inside the files directory.
		return filesDirectory + "/" + entry.getId();
	}
	
	/**
	 * Save the {@link Bitmap} belonging to the given {@link UserHistoryEntry}.
	 * If the entry does not contain a {@link Bitmap}, a generic user image is used.
	 * @param userHistoryEntry the {@link UserHistoryEntry} owning said bitmap
	 */
	private void saveUserBitmap(UserHistoryEntry userHistoryEntry){
		OutputStream userBitmapOutputStream = null;
		try{
			Bitmap userBitmap = userHistoryEntry.getBitmap();
			if(userBitmap == null){
				// Entries without a bitmap still get an image file, so a later load finds a file
				// for every saved entry.
				userBitmap = BitmapFactory.decodeResource(resources, R.drawable.unknownperson);
			}
			String filePath = getBitmapStoragePath(userHistoryEntry);
			logger.debug("Storing UserHistoryEntry bitmap to file: " + filePath);
			
			// The file is named by the user id, so saving an entry again overwrites the previous
			// image for that user.
			userBitmapOutputStream = context.openFileOutput(userHistoryEntry.getId(), Context.MODE_PRIVATE);
			// PNG is lossless, so the quality value 100 has no effect on the output.
			userBitmap.compress(Bitmap.CompressFormat.PNG, 100, userBitmapOutputStream);
			userBitmapOutputStream.flush();
		}catch(FileNotFoundException e){
			logger.error("Error! There was an exception while saving user bitmap.", e);
		}catch (IOException e) {
			e.printStackTrace();
		}finally{
			if(userBitmapOutputStream != null){
				try {
					userBitmapOutputStream.close();
				} catch (IOException e) {
					logger.error("Error! There was an exception while closing user bitmap file stream. Memory leaks may be the result.", e);
				}
			}
		}
	}
	
	/**
	 * Load the {@link Bitmap} of the given {@link UserHistoryEntry}.
	 * If there is no stored image or it cannot be decoded, a generic image is used instead.
	 * 
	 * @param userHistoryEntry the entry to store the image for
	 */
	private void loadUserBitmap(UserHistoryEntry userHistoryEntry){
		InputStream userBitmapInputStream = null;
		try{
			String filePath = getBitmapStoragePath(userHistoryEntry);
			logger.debug("Loading user bitmap from filepath: "+ filePath);
			File userImageFile = new File(filePath);
			if(!userImageFile.exists()){
				// The bitmap is transient and so is null after deserialization; every loaded entry
				// is given the generic image when its own file is missing.
				userHistoryEntry.setBitmap(BitmapFactory.decodeResource(resources, R.drawable.unknownperson));
				return;
			}
			userBitmapInputStream = context.openFileInput(userHistoryEntry.getId());
			Bitmap userBitmap = BitmapFactory.decodeStream(userBitmapInputStream);
			if(userBitmap==null){
				// decodeStream returns null for content it cannot decode, and the generic image is
				// used in that case too.
				userHistoryEntry.setBitmap(BitmapFactory.decodeResource(resources, R.drawable.unknownperson));
				return;
			}
			userHistoryEntry.setBitmap(userBitmap);
		}catch(FileNotFoundException fnfe){
			logger.debug("Could not find image for user " + userHistoryEntry, fnfe);
		}finally{
			if(userBitmapInputStream != null){
				try {
					userBitmapInputStream.close();
				} catch (IOException e) {
					logger.debug("Error! There was an exception while closing user bitmap file stream. Memory leaks may be the result.", e);
				}
			}
		}
	}
	
	/**
	 * Remove the file storing the {@link Bitmap} associated with the {@link UserHistoryEntry}. 
	 */
	private void removeUserBitmap(UserHistoryEntry userHistoryEntry){
		File bitmapFile = new File(getBitmapStoragePath(userHistoryEntry));
		if(bitmapFile.exists()){
			bitmapFile.delete();
		}
	}
	
	/**
	 * Get the list of recently logged on users.
	 * 
	 * @return the list of recently logged on {@link UserHistoryEntry}s is this history
	 */
	public List<UserHistoryEntry> getUserHistory(){
		// The list is sorted in place, so the returned list is this history's own list, newest
		// login first, and changes to it change the history.
		Collections.sort(userHistoryList, new Comparator<UserHistoryEntry>() {
			@Override
			public int compare(UserHistoryEntry lh, UserHistoryEntry rh) {
				// Zero is never returned, so two entries with the same login date compare as
				// unequal in both directions.
				return lh.getLoginDate().isAfter(rh.getLoginDate()) ? -1 : 1;
			}
		});
		return userHistoryList;
	}
	
	/**
	 * Load the previosly store user history file and restore it to the user history.
	 * If <code>removeEntriesOlderThanTwoWeeks</code> is set to true, remove every {@link UserHistoryEntry} that
	 * was stored longer than two weeks ago.
	 * 
	 * @param removeEntriesOlderThanTwoWeeks set to <code>true</code> to remove all older {@link UserHistoryEntry}
	 */
	@SuppressWarnings("unchecked")
	public void load(boolean removeEntriesOlderThanTwoWeeks){
		// Clearing first means that a missing or unreadable file leaves the history empty rather
		// than holding earlier entries.
		userHistoryList.clear();
		FileInputStream userHistoryFileInputStream = null;
		try{
			File userHistoryFile = new File(filesDirectory + "/" + USER_HISTORY_FILE_NAME);
			if(!userHistoryFile.exists()){
				return;
			}
			userHistoryFileInputStream = context.openFileInput(USER_HISTORY_FILE_NAME);
			ObjectInputStream ois = new ObjectInputStream(userHistoryFileInputStream);
			
			// unchecked is necessary here because of the cast from readObject() to ArrayList<UserHistoryEntry>
			userHistoryList = (ArrayList<UserHistoryEntry>) ois.readObject();
			// get the bitmaps that are stored in separate files
			for(UserHistoryEntry user : userHistoryList){
				loadUserBitmap(user);
			}
			if(removeEntriesOlderThanTwoWeeks){
				removeEntriesOlderThanTwoWeeks();
			}
		}catch (FileNotFoundException e) {
			logger.error("Error loading user history.", e);
		}catch (StreamCorruptedException e) {
			logger.error("Error loading user history.", e);
		}catch (IOException e) {
			logger.error("Error loading user history.", e);
		}catch(ClassNotFoundException e){
			logger.error("Error loading user history.", e);
		}finally{
			if(userHistoryFileInputStream != null){
				try {
					userHistoryFileInputStream.close();
				} catch (IOException e) {
					logger.error("Error while trying to close file input stream for user history. Memory leaks may be the result.", e);
				}
			}
		}
	}
	
	/**
	 * Iterate through the list of user history entries and remove every entry that was saved longer than 2 weeks ago.
	 */
	private void removeEntriesOlderThanTwoWeeks(){
		// Fourteen days before the current moment, e.g. a login 15 days ago is removed and one 13
		// days ago is kept.
		DateTime twoWeeksAgo = (new DateTime()).minusDays(14);
		Iterator<UserHistoryEntry> entryIterator = userHistoryList.iterator();
		while(entryIterator.hasNext()){
			UserHistoryEntry userHistoryEntry = entryIterator.next();
			if(userHistoryEntry.getLoginDate().isBefore(twoWeeksAgo)){
				removeUserBitmap(userHistoryEntry);
				// Removal goes through the iterator because removing from the list during
				// iteration would throw ConcurrentModificationException.
				entryIterator.remove();
			}
		}
	}
	
	/**
	 * Save this {@link UserHistory} to internal storage.
	 * Each entry's {@link Bitmap} is stored to internal storage as its own file.
	 */
	public void save(){
		FileOutputStream userHistoryOutputStream = null;
		try{
			userHistoryOutputStream = context.openFileOutput(USER_HISTORY_FILE_NAME, Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(userHistoryOutputStream);
			// The entry list is written before any image file; if one bitmap fails to save, the
			// history file still holds every entry.
			oos.writeObject(userHistoryList);
			// store the bitmaps in separate files
			for(UserHistoryEntry userHistoryEntry : userHistoryList){
				saveUserBitmap(userHistoryEntry);
			}
		}catch(FileNotFoundException fnfe){
			logger.error("Error! There was an error saving the user history.", fnfe);
		}catch(IOException ioe){
			logger.error("Error! There was an error saving the user history.", ioe);
		}finally{
			if(userHistoryOutputStream != null){
				try {
					userHistoryOutputStream.close();
				} catch (IOException e) {
					logger.error("Error! There was an error closing the user history output stream. Memory leaks may be the result.", e);
				}
			}
		}
	}
	
	/**
	 * Delete this {@link UserHistory} and every {@link Bitmap} associated with it.
	 */
	public void delete(){
		// Images are removed only for entries currently in memory, so images of entries not loaded
		// are left in place.
		for(UserHistoryEntry userHistoryEntry : userHistoryList){
			removeUserBitmap(userHistoryEntry);
		}
		context.deleteFile(USER_HISTORY_FILE_NAME);
		userHistoryList.clear();
	}
	
	public boolean isEmpty(){
		return userHistoryList.isEmpty();
	}
}
