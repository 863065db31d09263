/*
 * Base for metadata elements that can return their owning Schema. It extends Serializable, so
 * implementations must be serializable too.
 */
package com.sap.mobile.healthcare.odata.metadata;

import java.io.Serializable;

public interface SchemaChild extends Serializable
{
  Schema getSchema();
}
