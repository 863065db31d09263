/*
 * A titled workspace that reports its semantics and the collections it contains.
 */
package com.sap.mobile.healthcare.odata.metadata;

import java.util.Collection;

public interface Workspace extends ServiceDocumentChild 
{
  String getTitle();
  WorkspaceSemantics getSemantics();
  Collection<WorkspaceCollection> getCollections();
}
