/*
 * Read-only clinical order record with an entity id and a separate order id, plus title,
 * department and phone, status, type and creation time.
 */
package com.sap.mobile.healthcare.model.services.clinicalorders;

import com.sap.mobile.healthcare.model.base.entities.Entity;

import java.util.Date;

public interface ClinicalOrder extends Entity
{
    public String getId();

    public String getOrderId();

    public String getTitle();

    public String getDepartment();

    public String getDepartmentPhone();

    public String getStatus();

    public Date getCreationTimestamp();

    public String getType();
}
