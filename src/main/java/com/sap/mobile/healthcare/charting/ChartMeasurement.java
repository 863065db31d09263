/*
 * Holds one measured value with its id, type, timestamp and an out-of-bounds flag, as a
 * serializable bean with plain getters and setters. ChartDescription uses the type to look up a
 * unit and formats the timestamp and value for display.
 */
package com.sap.mobile.healthcare.charting;

import java.io.Serializable;
import java.util.Date;

public class ChartMeasurement implements Serializable {


    private static final String NEWLINE = "\n";

    private static final long serialVersionUID = -1242791200116165331L;
    
    private String id;   
    private String type;         // type of the measurement
    private Date timestamp;      // timestamp of when the measurement was taken
    /**
     * Boxed so it can be null; ChartDescription then shows no number for it.
     */
    private Double value;        // the value 
    private boolean outOfBounds; //boolean containing true if the upper or lower bound was trespassed
    
    public String getId() {
        return id;
    }
    
    public void setId(String id) {
        this.id = id;
    }
    
    public String getType() {
        return type;
    }
    
    public void setType(String type) {
        this.type = type;
    }
    
    public Date getTimestamp() {
        return timestamp;
    }
    
    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }
    
    public Double getValue() {
        return value;
    }
    
    public void setValue(Double value) {
        this.value = value;
    }

    public boolean isOutOfBounds() {
        return outOfBounds;
    }

    public void setOutOfBounds(boolean outOfBounds) {
        this.outOfBounds = outOfBounds;
    }

    /**
     * Prints every field on its own line after a header line; null fields print as "null".
     */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("ChartMeasurement:").append(NEWLINE);
        b.append("-- Id:    ").append(id).append(NEWLINE);
        b.append("-- Value: ").append(value).append(NEWLINE);
        b.append("-- OutOfBounds: ").append(outOfBounds).append(NEWLINE);
        b.append("-- Timestamp: ").append(timestamp).append(NEWLINE);
        b.append("-- Type: ").append(type).append(NEWLINE);        
        
        return b.toString();
    }

}
