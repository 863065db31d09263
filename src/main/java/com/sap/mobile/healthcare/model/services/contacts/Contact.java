/*
 * Read-only contact record with name, country, address, two phone numbers, a fax number and an
 * email address.
 */
package com.sap.mobile.healthcare.model.services.contacts;

import com.sap.mobile.healthcare.model.base.entities.Entity;

public interface Contact extends Entity
{
    public String getId();

    public String getName();

    public String getCountry();

    public String getAddress();

    public String getPhone1();

    public String getPhone2();

    public String getFaxNumber();

    public String getEmailAddress();
}
