/*
 * Unchecked exception for parse and read failures; its message replaces each "{n}" marker with the
 * n-th parameter, counting from 1, and its cause is the given source exception.
 */
package com.sap.mobile.healthcare.xml;

import java.util.logging.Logger;

/**
 * An exception that indicates an (XML) parsing error .
 */
public class XmlParseException extends RuntimeException
{
    private static final long serialVersionUID = -7817461740460544868L;

    public XmlParseException(Logger logger, String message, Object[] parms, Throwable sourceException )
    {
        super(buildMessage(message, parms), sourceException);
    }

    /**
     * Example: "at {1} of {2}" with {"7", null} gives "at 7 of null"; null parms leave the message
     * as is.
     */
    private static final String buildMessage(String message, Object[] parms)
    {
        String msg = message;

        if (parms != null) {
            int i = 0;
            for (Object object : parms) {
                i++;
                String value = object != null ? object.toString() : "null";

                msg = msg.replace("{" + i + "}", value);
            }

            return msg;
        }
        else {
            return msg;
        }
    }
}
