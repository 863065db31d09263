package com.sap.mobile.healthcare.charting.util;

import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.services.patients.Patient;
import com.sap.mobile.healthcare.model.services.timeintervals.TimeInterval;
import com.sap.mobile.healthcare.model.services.vitalsigns.Measurement;
import com.sap.mobile.healthcare.model.services.vitalsigns.MeasurementBounds;
import com.sap.mobile.healthcare.model.services.vitalsigns.MeasurementInfo;
import com.sap.mobile.healthcare.model.services.vitalsigns.MeasurementTimeframe;

import java.util.List;
import java.util.Map;
import java.util.NavigableSet;

/**
 * Wrapper interface, describes what values are applied requested by the charting library. Good for the documentation to understand what is needed.
 *
 */
public interface VitalSignsServiceWrapper {

    /**
     * Type ids for the vital signs this interface names, compared against Measurement.getType().
     */
    public static final String SYSTOLIC_PRESSURE = "SYST_PRESS";
    public static final String DIASTOLIC_PRESSURE = "DIAS_PRESS";
    public static final String PULSE = "HEART_RATE";
    public static final String TEMPERATURE = "BODY_TEMP";

    /**
     * Returns the vital signs for the specified timespan.
     * @param p patient object
     * @param timeInterval interval, which restricts the values in view
     * @return list of measurements
     * @throws ServiceException exceptions on the connection or backend errors
     */
    List<Measurement> getVitalSigns(final Patient p, final TimeInterval timeInterval) throws ServiceException;

    /**
     * Returns filled MeasurementInfo with the supported vital signs.
     * @return list of supported vitals
     * @throws ServiceException exceptions on the connection or backend errors
     */
    List<MeasurementInfo> getVitalSignTypes() throws ServiceException;

    /**
     * Returns the bounds, maximum and minimum for the type of vital signs.
     * @param typeId id of the type
     * @return encapsulated bounds
     * @throws ServiceException exceptions on the connection or backend errors
     */
    MeasurementBounds getMeasurementBounds(String typeId) throws ServiceException;

    /**
     * Returns the measurements, described by combination of type and timespan.
     * @param p patient object
     * @param typeId restricting type
     * @param interval restricting interval
     * @return list of measurements
     * @throws ServiceException exceptions on the connection or backend errors
     */
    List<Measurement> getVitalSigns(Patient p, final String typeId, MeasurementTimeframe interval) throws ServiceException;

    /**
     * Returns the timeframes for the type, encapsulated in a list.
     * @param p patient object
     * @param typeId type of vital sign
     * @return list of timeframes for vital sign
     * @throws ServiceException exceptions on the connection or backend errors
     */
    List<MeasurementTimeframe> getMeasurementTimeframes(Patient p, String typeId) throws ServiceException;

    /**
     * Returns all days contained in all the timeframes, handed in as map.
     * @param mapOfRanges lists of timeframes as a map
     * @return sorted set of all the contained days
     */
    NavigableSet<ChartDay> getMergedDaysOfMeasurementTimeframes(Map<String, List<MeasurementTimeframe>> mapOfRanges);
}
