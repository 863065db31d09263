/*
 * Describes one collection inside a workspace of a service document: its href, title, member title
 * and parent workspace. Equality and hashing use only the href. toString prints the fields plus
 * the title of the parent workspace.
 */
package com.sap.mobile.healthcare.odata.metadata.impl;

import com.sap.mobile.healthcare.odata.metadata.Workspace;
import com.sap.mobile.healthcare.odata.metadata.WorkspaceCollection;

public class WorkspaceCollectionImpl extends AbstractServiceDocumentChild
		implements WorkspaceCollection {

	private static final long serialVersionUID = -8376947367822757316L;
	private String title;
	private String href;
	private String memberTitle;
	/**
	 * Parent workspace. Neither constructor sets it, so setWorkspace must be called before
	 * toString.
	 */
	private Workspace workspace;
	private static final String NEWLINE = "\n";

	/**
	 * Passes the owning service document to the base class. Every other field stays null until its
	 * setter runs.
	 */
	public WorkspaceCollectionImpl(ServiceDocumentImpl serviceDocument) {
		super(serviceDocument);
	}

	public WorkspaceCollectionImpl(ServiceDocumentImpl serviceDocument,
			String title, String href, String memberTitel) {
		super(serviceDocument);
		this.title = title;
		this.href = href;
		this.memberTitle = memberTitel;
	}

	@Override
	public String getHref() {
		return href;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getMemberTitle() {
		return memberTitle;
	}

	public void setHref(String href) {
		this.href = href;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setMemberTitle(String memberTitle) {
		this.memberTitle = memberTitle;
	}

	/**
	 * Equal when both hrefs are non-null and equal, or when both are the same instance. Title and
	 * member title are ignored.
	 */
	@Override
	public boolean equals(Object other) {
		boolean areEqual = false;

		if (this == other) {
			areEqual = true;
		} else if (other != null && other instanceof WorkspaceCollectionImpl) {
			WorkspaceCollectionImpl otherCollection = (WorkspaceCollectionImpl) other;
			if (this.href != null && otherCollection.href != null) {
				areEqual = href.equals(otherCollection.href);
			}
		}

		return areEqual;
	}

	/**
	 * Matches equals: equal objects share an href and so share a hash. Without an href the
	 * identity hash is used, and equals then accepts only the same instance.
	 */
	@Override
	public int hashCode() {
		return href != null ? href.hashCode() : super.hashCode();
	}

	@Override
	public Workspace getWorkspace() {
		return workspace;
	}

	public void setWorkspace(Workspace workspace) {
		this.workspace = workspace;
	}

	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("Workspace Collection: ").append(NEWLINE);
		b.append("-- Href:             ").append(this.href).append(NEWLINE);
		b.append("-- Title:            ").append(this.title).append(NEWLINE);
		b.append("-- Member Title:     ").append(this.memberTitle).append(
				NEWLINE);
		b.append("-- Parent Workspace: ").append(this.workspace.getTitle())
				.append(NEWLINE);
		return b.toString();
	}

}
