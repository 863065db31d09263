/*
 * Request for calling a function that reads entries. Each p-prefixed method adds one named
 * parameter of one data type and returns a FunctionRequest, so parameters can be chained, and
 * pNull names a parameter without a value. It inherits the query options of ReadEntriesRequest,
 * whose methods return the wider ReadEntriesRequest type, so chaining them ends the
 * FunctionRequest typing.
 */
package com.sap.mobile.healthcare.foundation.requests;

import java.util.Date;

public interface FunctionRequest extends ReadEntriesRequest {
    public FunctionRequest pBinary(String name, byte[] value);
    public FunctionRequest pBoolean(String name, Boolean value);
    public FunctionRequest pByte(String name, Short value);
    public FunctionRequest pDateTime(String name, Date value);
    public FunctionRequest pDateTimeOffset(String name, Date value);
    public FunctionRequest pDecimal(String name, Long value);
    public FunctionRequest pDouble(String name, Double value);
    public FunctionRequest pGuid(String name, String value);
    public FunctionRequest pInt16(String name, Short value);
    public FunctionRequest pInt32(String name, Integer value);
    public FunctionRequest pInt64(String name, Long value);
    public FunctionRequest pNull(String name);
    public FunctionRequest pSByte(String name, Byte value);
    public FunctionRequest pSingle(String name, Float value);
    public FunctionRequest pString(String name, String value);
    public FunctionRequest pTime(String name, Date value);
}
