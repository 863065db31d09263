package com.sap.mobile.healthcare.odata.metadata.impl;

import com.sap.mobile.healthcare.odata.metadata.Workspace;
import com.sap.mobile.healthcare.odata.metadata.WorkspaceCollection;
import com.sap.mobile.healthcare.odata.metadata.WorkspaceSemantics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * This class captures information on a workspace in the service document file.
 */
public final class WorkspaceImpl extends AbstractServiceDocumentChild
		implements Workspace {

	// ///////////////////////////////////////////////////////////////////////////////////////////////
	// Constants.
	// ///////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * A newline character ("\n").
	 */
	private static final String NEWLINE = "\n";

	// ///////////////////////////////////////////////////////////////////////////////////////////////
	// Generated variables.
	// ///////////////////////////////////////////////////////////////////////////////////////////////

	private static final long serialVersionUID = 8297445879252824260L;

	// ///////////////////////////////////////////////////////////////////////////////////////////////
	// Variables.
	// ///////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * The title for this workspace (might be <code>NULL</code>).
	 */
	private String title;

	/**
	 * The semantics of this workspace.
	 */
	private WorkspaceSemantics semantics;

	/**
	 * The workspace collections in this workspace.
	 */
	private final ArrayList<WorkspaceCollection> workspaceCollections;

	// ///////////////////////////////////////////////////////////////////////////////////////////////
	// Constructors.
	// ///////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Creates a new {@link WorkspaceImpl} instance.
	 * 
	 * 
	 * @param serviceDocument
	 *            The service document instance to which this document child is
	 *            attached (must not be <code>NULL</code>).
	 */
	public WorkspaceImpl(ServiceDocumentImpl serviceDocument) {
		super(serviceDocument);
		// The list is created once here and never replaced, so every view handed out by
		// getCollections stays live for the life of this workspace.
		this.workspaceCollections = new ArrayList<WorkspaceCollection>();
	}

	/**
	 * Creates a new {@link WorkspaceImpl} instance.
	 * 
	 * 
	 * @param serviceDocument
	 *            The service document instance to which this document child is
	 *            attached (must not be <code>NULL</code>).
	 * @param title
	 *            The title for this workspace (might be <code>NULL</code>).
	 * @param semantics
	 *            The semantics of this workspace.
	 */
	public WorkspaceImpl(ServiceDocumentImpl serviceDocument, String title,
			WorkspaceSemantics semantics) {
		super(serviceDocument);
		this.workspaceCollections = new ArrayList<WorkspaceCollection>();
		this.title = title;
		this.semantics = semantics;
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////
	// Query methods.
	// ///////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public WorkspaceSemantics getSemantics() {
		return semantics;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public Collection<WorkspaceCollection> getCollections() {
		// Callers get a read-only view, not a copy: later addCollection calls show up in a view
		// already returned, and attaching must go through addCollection.
		return Collections.unmodifiableCollection(workspaceCollections);
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////
	// OData Provider methods.
	// ///////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Attaches a given {@link WorkspaceCollection} instance to this workspace.
	 * 
	 * 
	 * @param workspaceCollection
	 *            The {@link WorkspaceCollection} instance to attach (must not
	 *            be <code>NULL</code>).
	 * 
	 * @return {@link ArrayList#add(Object)}
	 */
	public boolean addCollection(WorkspaceCollectionImpl workspaceCollection) {
		// No duplicate or null check is made, so the same collection can be attached twice and
		// then appears twice in getCollections and toString.
		return workspaceCollections.add(workspaceCollection);
	}

	/**
	 * Changes the semantics of this workspace.
	 * 
	 * 
	 * @param semantics
	 *            The new semantics of this workspace.
	 */
	public void setSemantics(WorkspaceSemantics semantics) {
		this.semantics = semantics;
	}

	/**
	 * Changes the title for this workspace.
	 * 
	 * 
	 * @param title
	 *            The new title for this workspace (might be <code>NULL</code>).
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////
	// Overwritten methods.
	// ///////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public String toString() {
		// A null title or semantics prints as "null" through StringBuilder.append; each collection
		// is written on its own line using its own toString.
		final StringBuilder b = new StringBuilder();
		b.append("Workspace: ").append(NEWLINE);
		b.append("-- Title:                 ").append(title).append(NEWLINE);
		b.append("-- Semantics:             ").append(semantics).append(
				NEWLINE);
		b.append("-- Workspace Collections: ").append(NEWLINE);
		for (WorkspaceCollection collection : workspaceCollections) {
			b.append(collection).append(NEWLINE);
		}
		return b.toString();
	}
}
