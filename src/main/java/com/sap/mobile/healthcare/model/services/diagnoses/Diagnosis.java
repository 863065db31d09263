/*
 * Read-only diagnosis record with description, code, type, class, a primary-diagnosis flag and an
 * observation time.
 */
package com.sap.mobile.healthcare.model.services.diagnoses;

import com.sap.mobile.healthcare.model.base.entities.Entity;

import java.util.Date;

public interface Diagnosis extends Entity
{
    public String getId();

    public String getDescription();

    public String getCode();

    public String getType();

    public String getDiagnosisClass();

    public Boolean isPrimaryDiagnosis();

    public Date getObservationTimestamp();
}
