/*
 * Wraps another Image and passes each Image getter it overrides straight through to that image. On
 * top of this it keeps two values of its own, a sequence number and a selection flag, which the
 * wrapped image does not hold. getImage hands back the wrapped instance.
 */
package com.sap.mobile.healthcare.emr.ui.facets.images.helper;

import com.sap.mobile.healthcare.model.services.images.Image;

import java.util.Date;

public class ClientImage implements Image {

	private static final long serialVersionUID = -1173301453750685956L;

	/**
	 * Set only by the constructor, which does not check it, so a null img makes every forwarding
	 * getter throw NullPointerException.
	 */
	private Image image;
	/**
	 * Stays 0 until setSequenceNumber is called.
	 */
	private int sequenceNumber;
	/**
	 * Stays false until setSelectionActive is called.
	 */
	private boolean selectionActive;

	public ClientImage(Image img) {
		this.image = img;
	}

	@Override
	public Integer getHeight() {
		return image.getHeight();
	}

	@Override
	public String getId() {
		return image.getId();
	}

	@Override
	public Integer getNumber() {
		return image.getNumber();
	}

	@Override
	public String getSeries() {
		return image.getSeries();
	}

	@Override
	public Integer getWidth() {
		return image.getWidth();
	}

	@Override
	public Boolean isKeyImage() {
		return image.isKeyImage();
	}

	@Override
	public String getLabel() {
		return image.getLabel();
	}

	@Override
	public Date getTimestamp() {
		return image.getTimestamp();
	}

	@Override
	public Boolean isDeleteAllowed() {
		return image.isDeleteAllowed();
	}

	@Override
	public Integer getNumberOfFrames() {
		return image.getNumberOfFrames();
	}

	@Override
	public String getMimeType() {
		return image.getMimeType();
	}

	/**
	 * Returns the same reference that was passed to the constructor.
	 */
	public Image getImage() {
		return image;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public boolean isSelectionActive() {
		return selectionActive;
	}

	public void setSelectionActive(boolean selectionActive) {
		this.selectionActive = selectionActive;
	}
}
