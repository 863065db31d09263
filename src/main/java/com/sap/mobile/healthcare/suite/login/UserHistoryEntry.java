/*
 * Holds one recent login: an id, display name and login time, each checked non-null and written by
 * Java serialization, plus an image that is left out of that stream. Equality and hashing use only
 * the id.
 */
package com.sap.mobile.healthcare.suite.login;

import android.graphics.Bitmap;

import java.io.Serializable;

import org.joda.time.DateTime;

public class UserHistoryEntry implements Serializable{
	private static final long serialVersionUID = -7518919645283144800L;

	/**The user's unique id*/
	private String id;
	/**
	 * Being transient, this is null after deserialization until setBitmap supplies an image.
	 */
	private transient Bitmap bitmap;

	/**The user's display name*/
	private String displayName;

	/**The date when the user logged in*/
	private DateTime loginDate;
	
	public UserHistoryEntry(String id, String displayName, DateTime loginDate){
		if(id == null){
			throw new IllegalArgumentException("System user ID must not be null.");
		}
		if(displayName == null){
			throw new IllegalArgumentException("User display name must not be null.");
		}
		if(loginDate == null){
			throw new IllegalArgumentException("User login date must not be null.");
		}
		this.id = id;
		this.displayName = displayName;
		this.loginDate = loginDate;
	}
	
	@Override
	public int hashCode() {
		// Hashes the id alone to match equals; the constructor guarantees id is non-null.
		return id.hashCode();
	}
	
	@Override
	public boolean equals(Object other) {
		boolean result = false;
		if(other != null){
			if(other == this){
				result = true;
			}else if(other instanceof UserHistoryEntry){
				UserHistoryEntry user = (UserHistoryEntry) other;
				// Display name and login date are ignored, so entries with the same id but
				// different dates are equal.
				result = user.id.equals(this.id);
			}
		}
		return result;
	}
	
	
	public String getId(){
		return this.id;
	}
	
	public DateTime getLoginDate(){
		return this.loginDate;
	}
	
	public String getDisplayName(){
		return this.displayName;
	}
	
	public Bitmap getBitmap() {
		return this.bitmap;
	}
	
	public void setBitmap(Bitmap bitmap){
		this.bitmap = bitmap;
	}
	
}
