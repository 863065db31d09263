/*
 * Serializable root of a service document that gives its xml:base value and its workspaces, either
 * all of them or only those with the given semantics.
 */
package com.sap.mobile.healthcare.odata.metadata;

import java.io.Serializable;
import java.util.Collection;

public interface ServiceDocument extends Serializable
{
  String getXmlBase();
  Collection<Workspace> getWorkspaces();
  Collection<Workspace> getWorkspaces(final WorkspaceSemantics semantics);
}
