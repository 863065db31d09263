/*
 * Inflates a row layout once at construction; subclasses bind an item to it through fill.
 */
package com.sap.mobile.healthcare.suite.patientlist;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class ViewHolderBase<T> {
	
	protected View baseView;
	
	public ViewHolderBase(LayoutInflater inflater, ViewGroup parent){
		// getBaseViewResource runs inside this constructor, so overrides must not read subclass
		// fields.
		baseView = inflater.inflate(getBaseViewResource(), parent, false);
	}
	
	public final View getBaseView(){
		return baseView;
	}
	
	public abstract void fill(T item);
	
	protected abstract int getBaseViewResource();
	
}
