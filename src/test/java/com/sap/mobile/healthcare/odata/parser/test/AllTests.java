/*
 * Groups the parser, schema, service-document, map, expand, marshaller, error and serializability
 * test classes into one JUnit suite, run in the listed order.
 */
package com.sap.mobile.healthcare.odata.parser.test;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

@RunWith(Suite.class)
@Suite.SuiteClasses({
	TestParseServiceDocument.class,
	TestParseSchema.class,
	TestParseAtomFeed.class,
	TestCharArrayKeyMap.class,
	TestParseExpands.class,
	TestODataMarshaller.class,
	TestParseExpands.class,
	TestParseBuggyExpands.class,
	TestErrorParsing.class,
	TestSerializability.class
	})
public class AllTests {
}
