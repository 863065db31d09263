/*
 * A collection entry with a title, a member title, an href and its owning workspace.
 */
package com.sap.mobile.healthcare.odata.metadata;

public interface WorkspaceCollection extends ServiceDocumentChild 
{
  String getTitle();
  String getMemberTitle();
  String getHref();
  Workspace getWorkspace();
}
