/*
 * Parses OData error documents from the testdata directory with ODataParser.parseODataError and
 * checks the resulting ODataError. The first test checks only code and message; the second also
 * requires an inner error with a transaction id and a list of details. Values found are printed to
 * standard output for inspection; only the non-null checks and the detail count decide pass or
 * fail.
 */
package com.sap.mobile.healthcare.odata.parser.test;

import com.sap.mobile.healthcare.odata.ODataError;
import com.sap.mobile.healthcare.odata.ODataErrorDetail;
import com.sap.mobile.healthcare.odata.ODataInnerError;
import com.sap.mobile.healthcare.odata.parser.ODataParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.List;

import junit.framework.Assert;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TestErrorParsing {

	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testParseODataError() throws FileNotFoundException{
		ODataParser parser = new ODataParser();
		
		// The relative path resolves against the JVM working directory, so the tests must run from
		// the directory that holds testdata.
		File errorFile = new File("./testdata/error-tests/error.xml");
		FileInputStream errorIn = new FileInputStream(errorFile);
		
		ODataError error = parser.parseODataError(errorIn);
		Assert.assertNotNull(error);
		
		Assert.assertNotNull(error.getErrorCode());
		Assert.assertNotNull(error.getErrorMessage());
		
		System.out.println("Error Code:    " + error.getErrorCode());
		System.out.println("Error Message: " + error.getErrorMessage());
	}
	
	@Test
	public void testParseODataErrorWithInnerError() throws FileNotFoundException{
		ODataParser parser = new ODataParser();
		
		File errorFile = new File("./testdata/error-tests/serverError.xml");
		FileInputStream errorIn = new FileInputStream(errorFile);
		
		ODataError error = parser.parseODataError(errorIn);
		Assert.assertNotNull(error);
		
		Assert.assertNotNull(error.getErrorCode());
		Assert.assertNotNull(error.getErrorMessage());
		
		System.out.println("Error Code:    " + error.getErrorCode());
		System.out.println("Error Message: " + error.getErrorMessage());
		
		// getInnerError is asserted non-null, so serverError.xml must contain an inner error; the
		// first test puts no such demand on error.xml.
		ODataInnerError innerError = error.getInnerError();
		Assert.assertNotNull(innerError);
		
		String transactionId = innerError.getTransactionId();
		Assert.assertNotNull(transactionId);
		
		System.out.println("Error Transaction Id: " + transactionId);
		
		List<ODataErrorDetail> errorDetails = innerError.getErrorDetails();
		Assert.assertNotNull(errorDetails);
		Assert.assertFalse(errorDetails.isEmpty());
		// The count is tied to the fixture: serverError.xml must yield exactly three error
		// details, and changing that file means changing this number.
		Assert.assertEquals(3, errorDetails.size());
		
		// Every detail needs code, message and severity set; a detail missing any of them fails
		// the test.
		for(ODataErrorDetail errorDetail : errorDetails) {
			Assert.assertNotNull(errorDetail.getCode());
			Assert.assertNotNull(errorDetail.getMessage());
			Assert.assertNotNull(errorDetail.getSeverity());
			
			System.out.println("Error Detail:");
			System.out.println("Code:     " + errorDetail.getCode());
			System.out.println("Message:  " + errorDetail.getMessage());
			System.out.println("Severity: " + errorDetail.getSeverity());
		}
	}
	
	
}
