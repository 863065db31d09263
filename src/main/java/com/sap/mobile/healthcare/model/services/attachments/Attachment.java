/*
 * Mutable attachment entity whose id, name and binary payload can be set, so one can be filled in
 * before it is handed to a create call.
 */
package com.sap.mobile.healthcare.model.services.attachments;

import com.sap.mobile.healthcare.model.base.entities.Binary;
import com.sap.mobile.healthcare.model.base.entities.Entity;

public interface Attachment extends Entity
{
    public String getId();

    public void setId(final String attachmentId);

    public void setData(final Binary data);
    public Binary getData();

    public String getName();

    public void setName(final String name);
}
