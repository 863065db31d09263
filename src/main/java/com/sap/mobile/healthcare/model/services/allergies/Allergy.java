/*
 * Read-only view of one allergy record: allergen, indication details and a raw status string,
 * alongside a qualified ValidityStatus.
 */
package com.sap.mobile.healthcare.model.services.allergies;

import com.sap.mobile.healthcare.model.base.entities.Entity;

import java.util.Date;

public interface Allergy extends Entity
{
    public String getId();

    public String getAllergen();

    public String getStatus();
    public ValidityStatus getStatusQualified();

    public Date getIndicationTimestamp();

    public String getIndicatingPersonName();

    public String getIndicationResult();

    public enum ValidityStatus
    {
        VALID,
        INVALID,
        UNKNOWN; // no status provided

        public static ValidityStatus fromString(final String status)
        {
            // Matching ignores case, so "VALID" or "valid" gives VALID; null or any other text,
            // such as "Pending", falls through to UNKNOWN.
            return "Valid".equalsIgnoreCase(status) ? VALID : "Invalid".equalsIgnoreCase(status) ? INVALID : UNKNOWN;
        }
    }
}
