package com.sap.mobile.healthcare.charting;

import java.io.Serializable;

/**
 * Chart-side description of one measurement type: its label and unit and the normal range that
 * marks values out of bounds. Charts keep these in a map keyed by the measurement type.
 */
public class ChartMeasurementInfo implements Serializable {

    /**
     * Fixed serialVersionUID: changing it, or the types of the fields, stops instances serialized
     * earlier from being read back.
     */
    private static final long serialVersionUID = 2518317360553174617L;

    private String id;
    private String label;
    private String unit;
    private String unitName;
    /**
     * The range fields are boxed Double, so null stands for an unset bound; unboxing a null one
     * into a double throws NullPointerException.
     */
    private Double normalRange;
    private Double upperRange;
    private Double lowerRange;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getUnitName() {
        return unitName;
    }

    public void setUnitName(String unitName) {
        this.unitName = unitName;
    }

    public Double getNormalRange() {
        return normalRange;
    }

    public void setNormalRange(Double normalRange) {
        this.normalRange = normalRange;
    }

    public Double getUpperRange() {
        return upperRange;
    }

    public void setUpperRange(Double upperRange) {
        this.upperRange = upperRange;
    }

    public Double getLowerRange() {
        return lowerRange;
    }

    public void setLowerRange(Double lowerRange) {
        this.lowerRange = lowerRange;
    }
}
