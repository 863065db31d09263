/*
 * Base for the parts of a service document that can return the document that owns them.
 */
package com.sap.mobile.healthcare.odata.metadata;

import java.io.Serializable;

public interface ServiceDocumentChild extends Serializable 
{
  ServiceDocument getServiceDocument();
}
