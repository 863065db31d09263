/*
 * Checked exception for parser failures, with the four usual constructors that pass a message and
 * cause straight to Exception.
 */
package com.sap.mobile.healthcare.odata.parser.exceptions;

public class ODataParserException extends Exception {

	private static final long serialVersionUID = -1158227794817941052L;

	public ODataParserException() {
		super();
	}

	public ODataParserException(String arg0) {
		super(arg0);
	}

	public ODataParserException(Throwable arg0) {
		super(arg0);
	}

	public ODataParserException(String arg0, Throwable arg1) {
		super(arg0, arg1);
	}

}
