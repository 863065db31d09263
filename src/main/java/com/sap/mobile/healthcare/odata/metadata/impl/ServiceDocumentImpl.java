/*
 * Represents a parsed service document: its XML base and the workspaces it lists, kept in the
 * order they were added. Workspaces can be read all at once as a read-only view or filtered by
 * their semantics. Equality and hashing rest on the XML base alone.
 */
package com.sap.mobile.healthcare.odata.metadata.impl;

import com.sap.mobile.healthcare.odata.metadata.ServiceDocument;
import com.sap.mobile.healthcare.odata.metadata.Workspace;
import com.sap.mobile.healthcare.odata.metadata.WorkspaceSemantics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class ServiceDocumentImpl implements ServiceDocument {

	private static final long serialVersionUID = 3282265724999730679L;
	/**
	 * The list keeps insertion order and allows duplicates. The initial capacity of two is only a
	 * sizing hint.
	 */
	private final Collection<Workspace> workspaces = new ArrayList<Workspace>(2);
	private String xmlBase;
	private static final String NEWLINE = "\n";

	public ServiceDocumentImpl() {
	}

	public ServiceDocumentImpl(String xmlBase) {
		this.xmlBase = xmlBase;
	}

	@Override
	public Collection<Workspace> getWorkspaces() {
		return Collections.unmodifiableCollection(workspaces);
	}

	/**
	 * Returns a new list, which is empty when nothing matches. It calls equals on each workspace's
	 * semantics, so every stored workspace needs non-null semantics.
	 */
	@Override
	public Collection<Workspace> getWorkspaces(WorkspaceSemantics semantics) {
		Collection<Workspace> result = new ArrayList<Workspace>(1);
		for (Workspace workspace : workspaces) {
			if (workspace.getSemantics().equals(semantics)) {
				result.add(workspace);
			}
		}
		return result;
	}

	public boolean addWorkspace(Workspace workspace) {
		// ArrayList.add always succeeds, so this always returns true.
		return workspaces.add(workspace);
	}

	@Override
	public String getXmlBase() {
		return xmlBase;
	}

	public void setXmlBase(String xmlBase) {
		this.xmlBase = xmlBase;
	}

	@Override
	public int hashCode() {
		return this.xmlBase != null ? this.xmlBase.hashCode() : super
				.hashCode();
	}

	/**
	 * Documents that lack an XML base on either side are equal only to themselves.
	 */
	@Override
	public boolean equals(Object other) {
		boolean areEqual = false;
		if (this == other) {
			areEqual = true;
		} else if (other != null && other instanceof ServiceDocumentImpl) {
			ServiceDocumentImpl otherServiceDocument = (ServiceDocumentImpl) other;
			if (this.xmlBase != null && otherServiceDocument.xmlBase != null) {
				areEqual = this.xmlBase.equals(otherServiceDocument.xmlBase);
			}
		}
		return areEqual;
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("Service Document: ").append(NEWLINE);
		b.append("-- XML Base:         ").append(this.xmlBase).append(NEWLINE);

		b.append("-- Workspaces:       ").append(NEWLINE);
		for (Workspace workspace : workspaces) {
			b.append(workspace).append(NEWLINE);
		}
		return b.toString();
	}

}
