/*
 * These tests check that parsed OData objects survive a Java serialization round trip. Each test
 * parses fixture files under testdata with ODataParser, writes the resulting objects to its own
 * file in the working directory through an ObjectOutputStream, reads them back with an
 * ObjectInputStream, and asserts on the restored copies. Objects come back strictly in the order
 * they were written, so every read sequence mirrors its write sequence. Details of the restored
 * data are also printed to standard output for manual inspection.
 */
package com.sap.mobile.healthcare.odata.parser.test;

import com.sap.mobile.healthcare.odata.ODataCollection;
import com.sap.mobile.healthcare.odata.ODataEntry;
import com.sap.mobile.healthcare.odata.ODataEntryLink;
import com.sap.mobile.healthcare.odata.ODataError;
import com.sap.mobile.healthcare.odata.ODataErrorDetail;
import com.sap.mobile.healthcare.odata.ODataInnerError;
import com.sap.mobile.healthcare.odata.ODataMediaLinkEntry;
import com.sap.mobile.healthcare.odata.metadata.Schema;
import com.sap.mobile.healthcare.odata.metadata.ServiceDocument;
import com.sap.mobile.healthcare.odata.parser.ODataParser;
import com.sap.mobile.healthcare.odata.properties.ODataProperty;
import com.sap.mobile.healthcare.odata.properties.ODataStringProperty;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.List;

import junit.framework.Assert;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TestSerializability {

    /**
     * Nothing is prepared here because each test opens its own fixture and serialization streams.
     */
    @Before
    public void setUp() throws Exception {
    }

    /**
     * Nothing is released here because each test closes the streams it needs to close.
     */
    @After
    public void tearDown() throws Exception {
    }

    /**
     * Round-trips a service document, schema and patient feed, then checks that every restored
     * entry still has a non-empty Id and its full set of links.
     */
    @Test
    public void test() throws Exception {
        final ODataParser parser = new ODataParser();
        
        // Relative paths resolve against the working directory, so the tests must run from the
        // directory that contains testdata.
        final File serviceFile = new File("./testdata/service_document.xml");
        final FileInputStream serviceFileIn = new FileInputStream(serviceFile);
        
        final File schemaFile = new File("./testdata/metadata.xml");
        final FileInputStream schemaIn = new FileInputStream(schemaFile);
        
        final File feedFile = new File("./testdata/patient_collection.xml");
        final FileInputStream feedIn = new FileInputStream(feedFile);
        
        // Parse the service document, the schema and the feed
        final ServiceDocument serviceDocument = parser.parseServiceDocument(serviceFileIn);
        // The schema is parsed before the feed because parseODataCollection takes it as an
        // argument to interpret the entries; the third argument is passed as null.
        final Schema schema = parser.parseSchema(schemaIn);
        final ODataCollection feed = parser.parseODataCollection(feedIn, schema, null);
        
        // Serialize 
        final FileOutputStream serializationOutputStream = new FileOutputStream(".//serialized.inout");
        // writeObject walks each object's whole graph, so any non-serializable object reachable
        // from the document, schema or feed makes it throw NotSerializableException and fails the
        // test.
        final ObjectOutputStream oos = new ObjectOutputStream(serializationOutputStream);
        // The write order here (service document, schema, feed) is the contract that the reads
        // below depend on.
        oos.writeObject(serviceDocument);
        oos.writeObject(schema);
        oos.writeObject(feed);
        oos.close();
        
        // Read the deserialized data 
        final FileInputStream serializationInputStream = new FileInputStream(".//serialized.inout");
        final ObjectInputStream ois = new ObjectInputStream(serializationInputStream);
        // readObject returns objects in the order they were written, so these three casts must
        // follow that order or a ClassCastException is thrown.
        final ServiceDocument document = (ServiceDocument) ois.readObject();
        final Schema deserializedSchema = (Schema) ois.readObject();
        final ODataCollection deserializedFeed = (ODataCollection) ois.readObject();
        ois.close();
        
        // Check the deserialized data
        Assert.assertNotNull(deserializedSchema.getEntityType("MOBILE_EMR.Patient"));
        Assert.assertNotNull(deserializedFeed);
        List<ODataEntry> oDataEntries = deserializedFeed.getEntries();
        // 21 is the number of entries in patient_collection.xml, so this count must change
        // whenever that fixture does.
        Assert.assertEquals(21, oDataEntries.size());
        
        for(ODataEntry oDataEntry : oDataEntries) {
            Collection<ODataProperty> properties = oDataEntry.getProperties();
            boolean idFound = false;
            for(ODataProperty property : properties) {
                // The Id property is found by the name of its entity type property, so the
                // metadata link on each property must also survive the round trip.
                if ( property.getEntityTypeProperty().getName().equals("Id")) {
                    // The cast assumes the schema types Id as a string; a property of any other
                    // type would throw ClassCastException here.
                    ODataStringProperty stringProperty = (ODataStringProperty) property;
                    Assert.assertNotNull(stringProperty.getValue());
                    Assert.assertTrue(stringProperty.getValue().length() > 0);
                    idFound = true;
                }
            }
            // An entry without an Id property fails here, and each entry is also expected to carry
            // 23 links, a figure tied to the fixture.
            Assert.assertTrue(idFound);
            Assert.assertEquals(23, oDataEntry.getLinks().size());
        }

        // Serialization was ok --> close the other streams
        serviceFileIn.close();
        schemaIn.close();
        feedIn.close();
        
        // Print the feed
        System.out.println(deserializedFeed);        
    }
    
    /**
     * Round-trips a parsed OData error document and checks that its code, message, inner error,
     * transaction id and three details all survive.
     */
    @Test
    public void testErrorSerialization() throws Exception {
        final ODataParser parser = new ODataParser();
        
        final File errorFile = new File("./testdata/error-tests/serverError.xml");
        final FileInputStream errorIn = new FileInputStream(errorFile);
        
        // Parse the error document (contains an inner error with details)
        final ODataError error = parser.parseODataError(errorIn);
        
        // Serialize
        final FileOutputStream serializationOutputStream = new FileOutputStream(".//serializedErrors.inout");
        // Opening the reader before anything is written works because the FileOutputStream above
        // has already created the file. Nothing is read until the ObjectInputStream is built after
        // oos.close() has flushed every byte.
        final FileInputStream serializationInputStream = new FileInputStream(".//serializedErrors.inout");
        final ObjectOutputStream oos = new ObjectOutputStream(serializationOutputStream);
        oos.writeObject(error);
        oos.close();
        
        // Deserialize
        final ObjectInputStream ois = new ObjectInputStream(serializationInputStream);
        final ODataError deserializedError = (ODataError) ois.readObject();
        ois.close();
        
        // Assertions and output
        Assert.assertNotNull(deserializedError);
        Assert.assertNotNull(deserializedError.getErrorCode());
        Assert.assertNotNull(deserializedError.getErrorMessage());
        System.out.println("Error Code:    " + deserializedError.getErrorCode());
        System.out.println("Error Message: " + deserializedError.getErrorMessage());
        
        // The inner error is a nested object and is checked separately to prove that the
        // serialization reaches beyond the top-level error fields.
        final ODataInnerError innerError = deserializedError.getInnerError();
        Assert.assertNotNull(innerError);
        
        final String transactionId = innerError.getTransactionId();
        Assert.assertNotNull(transactionId);
        System.out.println("Error Transaction Id: " + transactionId);
        
        final List<ODataErrorDetail> errorDetails = innerError.getErrorDetails();
        Assert.assertNotNull(errorDetails);
        Assert.assertFalse(errorDetails.isEmpty());
        // Three details is the number in serverError.xml; each one must keep its code, message and
        // severity.
        Assert.assertEquals(3, errorDetails.size());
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
    
    /**
     * Round-trips data from an expanded feed and checks that links with inline entries keep those
     * entries after deserialization.
     */
    @Test
    public void testExpandSerialization() throws Exception {
        final File schemaFile = new File("./testdata/expand-tests/metadata_document.xml");
        final FileInputStream schemaIn = new FileInputStream(schemaFile);
        
        // Parse the schema document
        final ODataParser parser = new ODataParser();
        final Schema schema = parser.parseSchema(schemaIn);
        
        // Also parse the service document
        final File serviceDocumentFile = new File("./testdata/expand-tests/service_document.xml");
        final FileInputStream serviceDocumentIn = new FileInputStream(serviceDocumentFile);
        
        // Parse the service document
        final ODataParser sdParser = new ODataParser();
        final ServiceDocument serviceDocument = sdParser.parseServiceDocument(serviceDocumentIn);
        
        // And the feed
        final File feedFile = new File("./testdata/expand-tests/expanded_collection.xml");
        final FileInputStream feedIn = new FileInputStream(feedFile);
        
        final ODataCollection feed = parser.parseODataCollection(feedIn, schema, null);

        // Serialize the data
        final FileOutputStream serializationOutputStream = new FileOutputStream(".//serializedExpands.inout");
        final FileInputStream serializationInputStream = new FileInputStream(".//serializedExpands.inout");
        final ObjectOutputStream oos = new ObjectOutputStream(serializationOutputStream);
        oos.writeObject(serviceDocument);
        oos.writeObject(schema);
        oos.writeObject(feed);
        oos.close();

        // Deserialize the data
        final ObjectInputStream ois = new ObjectInputStream(serializationInputStream);
        final ServiceDocument deserializedServiceDocument = (ServiceDocument) ois.readObject();
        final Schema deserializedSchema = (Schema) ois.readObject();
        final ODataCollection deserializedFeed = (ODataCollection) ois.readObject();
        ois.close();
        
        Assert.assertNotNull(deserializedSchema);
        Assert.assertNotNull(deserializedServiceDocument);
        // The namespace check confirms that the schema's own fields, and not just its entity
        // types, were restored.
        Assert.assertEquals("MOBILE_EMR", deserializedSchema.getNamespace());
        Assert.assertNotNull(deserializedFeed);
        Assert.assertNotNull(deserializedFeed.getEntries());
        Assert.assertFalse(deserializedFeed.getEntries().isEmpty());

        Assert.assertNotNull(deserializedSchema.getEntityType("MOBILE_EMR.ImageGroup"));
        
        // Assertions and output
        int numberOfExpandedLinks = 0;
        for(ODataEntry entry : deserializedFeed.getEntries()) {
            final Collection<ODataEntryLink> links = entry.getLinks();
            Assert.assertNotNull(links);
            // Every entry in this fixture is expected to have at least one navigation link.
            Assert.assertFalse(links.isEmpty());
            
            for(ODataEntryLink link : links) {
                // hasInlineEntries separates expanded links, whose target entries were embedded in
                // the feed, from plain links that only reference them.
                if ( link.hasInlineEntries()) {
                    numberOfExpandedLinks++;
                    System.out.println("Found an expanded link: " + link.getTitle());
                    final List<ODataEntry> expandedEntries = link.getInlineEntries();
                    Assert.assertNotNull(expandedEntries);
                    // An expanded link must keep a non-empty list of inline entries after
                    // deserialization.
                    Assert.assertFalse(expandedEntries.isEmpty());
                    System.out.println("Number of expands: " + expandedEntries.size());
                    
                    for(ODataEntry expandedEntry : expandedEntries) {
                        System.out.println("Expanded Entry ID: " + expandedEntry.getId());
                    }
                } else {
                    System.out.println("Link is not expanded: " + link.getTitle() + " Rel: " + link.getRel());
                }
            }
        }
        
        // Assert all expanded links are there
        Assert.assertEquals(7, numberOfExpandedLinks);
    }
    
    /**
     * Uses the same round trip as the expand test, but on a feed whose inline entries are media
     * link entries, and checks that their media-specific data survives.
     */
    @Test
    public void testMediaLinkEntryExpandSerialization() throws Exception {
        final File schemaFile = new File("./testdata/expand-tests/metadata_document.xml");
        final FileInputStream schemaIn = new FileInputStream(schemaFile);
        
        // Parse the schema document
        final ODataParser parser = new ODataParser();
        final Schema schema = parser.parseSchema(schemaIn);
        
        // Also parse the service document
        final File serviceDocumentFile = new File("./testdata/expand-tests/service_document.xml");
        final FileInputStream serviceDocumentIn = new FileInputStream(serviceDocumentFile);
        
        // Parse the service document
        final ODataParser sdParser = new ODataParser();
        final ServiceDocument serviceDocument = sdParser.parseServiceDocument(serviceDocumentIn);
        
        // And the feed
        final File feedFile = new File("./testdata/expand-tests/expanded-mle-collection.xml");
        final FileInputStream feedIn = new FileInputStream(feedFile);
        
        final ODataCollection feed = parser.parseODataCollection(feedIn, schema, null);
        
        // Serialize the data
        final FileOutputStream serializationOutputStream = new FileOutputStream(".//serializedMLEExpands.inout");
        final FileInputStream serializationInputStream = new FileInputStream(".//serializedMLEExpands.inout");
        final ObjectOutputStream oos = new ObjectOutputStream(serializationOutputStream);
        oos.writeObject(serviceDocument);
        oos.writeObject(schema);
        oos.writeObject(feed);
        oos.close();

        // Deserialize the data
        final ObjectInputStream ois = new ObjectInputStream(serializationInputStream);
        final ServiceDocument deserializedServiceDocument = (ServiceDocument) ois.readObject();
        final Schema deserializedSchema = (Schema) ois.readObject();
        final ODataCollection deserializedFeed = (ODataCollection) ois.readObject();
        ois.close();
        
        Assert.assertNotNull(deserializedSchema);
        Assert.assertNotNull(deserializedServiceDocument);
        Assert.assertEquals("MOBILE_EMR", deserializedSchema.getNamespace());
        // ProgressNote is the type this feed relies on, so its entity type must still be in the
        // restored schema.
        Assert.assertNotNull(deserializedSchema.getEntityType("MOBILE_EMR.ProgressNote"));
        Assert.assertNotNull(deserializedFeed);
        Assert.assertNotNull(deserializedFeed.getEntries());
        Assert.assertFalse(deserializedFeed.getEntries().isEmpty());

        // Assertions and output
        for(ODataEntry entry : deserializedFeed.getEntries()) {
            final Collection<ODataEntryLink> links = entry.getLinks();
            Assert.assertNotNull(links);
            Assert.assertFalse(links.isEmpty());
            
            for(ODataEntryLink link : links) {
                if ( link.hasInlineEntries()) {
                    
                    // Did the link data load correctly from the deserialization?
                    System.out.println("Found an expanded link: " + link.getTitle());
                    final List<ODataEntry> expandedEntries = link.getInlineEntries();
                    // Unlike the previous test, an empty inline list is accepted here; only null
                    // fails.
                    Assert.assertNotNull(expandedEntries);
                    System.out.println("Number of expands: " + expandedEntries.size());
                    
                    for(ODataEntry expandedEntry : expandedEntries) {
                       
                        // Every inline entry in this fixture must still be recognised as a media
                        // link entry after deserialization before it is converted.
                        Assert.assertTrue(expandedEntry.isMediaLinkEntry());
                        // convertToMediaLinkEntry yields the view that exposes the media resource
                        // MIME type and URI printed below.
                        final ODataMediaLinkEntry mle = expandedEntry.convertToMediaLinkEntry();
                        Assert.assertNotNull(mle);
                        
                        System.out.println("------------------------------------------------------------------------");
                        System.out.println("Expanded Entry ID:                  " + expandedEntry.getId());
                        System.out.println("Expanded Entry is Media Link Entry: " + expandedEntry.isMediaLinkEntry());
                        System.out.println("Media Resource Mime Type:           " + mle.getMediaResourceMimeType());
                        System.out.println("Media Resource URI:                 " + mle.getMediaResourceURI());
                        System.out.println("MLE Properties:                     ");
                        // Printing each property's entity type property name shows that the MLE's
                        // property metadata was restored along with it.
                        for(ODataProperty prop : mle.getProperties()) {
                            System.out.println("-- " + prop.getEntityTypeProperty().getName());
                        }
                        System.out.println("------------------------------------------------------------------------");
                    }
                    
                } else {
                    // Links that were not expanded are only logged, with their title and rel, and
                    // are not asserted on.
                    System.out.println("Link is not expanded: " + link.getTitle() + " Rel: " + link.getRel());
                }
            }
        }
    }
}
