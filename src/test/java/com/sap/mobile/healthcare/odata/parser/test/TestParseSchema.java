/*
 * Tests schema parsing from OData metadata documents. One test reads a metadata file and checks
 * the namespace, the entity type count, several Patient property names, labels and data types, and
 * that some entity container is marked default, printing its entity sets' flags. The other parses
 * an inline two-schema document to check that a navigation property is resolved across schemas and
 * against the right container's association set.
 */
package com.sap.mobile.healthcare.odata.parser.test;

import com.sap.mobile.healthcare.odata.metadata.EdmType;
import com.sap.mobile.healthcare.odata.metadata.EntityContainer;
import com.sap.mobile.healthcare.odata.metadata.EntitySet;
import com.sap.mobile.healthcare.odata.metadata.EntityType;
import com.sap.mobile.healthcare.odata.metadata.EntityTypeProperty;
import com.sap.mobile.healthcare.odata.metadata.NavigationProperty;
import com.sap.mobile.healthcare.odata.metadata.Schema;
import com.sap.mobile.healthcare.odata.parser.ODataParser;

import java.io.File;
import java.io.FileInputStream;
import java.util.Collection;

import junit.framework.Assert;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class TestParseSchema {

	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
	}

	@AfterClass
	public static void tearDownAfterClass() throws Exception {
	}

	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void test() throws Exception {
		File schemaFile = new File("./testdata/metadata.xml");
		FileInputStream schemaIn = new FileInputStream(schemaFile);

		ODataParser parser = new ODataParser();

		Schema schema = parser.parseSchema(schemaIn);

		Assert.assertNotNull(schema);

		Assert.assertEquals("MOBILE_EMR", schema.getNamespace());

		// The count must match the metadata file exactly, so adding or removing an entity type
		// there breaks this line.
		Assert.assertEquals(32, schema.getEntityTypes().size());
		EntityType entityType = schema.getEntityType("MOBILE_EMR.Patient");
		Assert.assertNotNull(entityType);
		assertPatientType(entityType);

		// The flag is set inside the loop and asserted after it, so the test needs at least one
		// default container but tolerates other containers that are not default.
		boolean defaultEntityContainerFound = false;
		Collection<EntityContainer> entityContainers = schema.getEntityContainers();
		for (EntityContainer container : entityContainers) {
			System.out.println("Found Entity Container: " + container.getName());

			if (container.isDefaultEntityContainer()) {

				System.out.println("Found Default Entity Container");

				defaultEntityContainerFound = true;

				Collection<EntitySet> entitySets = container.getEntitySets();
				Assert.assertNotNull(entitySets);
				Assert.assertFalse(entitySets.isEmpty());

				for (EntitySet entitySet : entitySets) {
					System.out.println("Entity Set:    " + entitySet.getName());
					System.out.println("-- creatble:   " + entitySet.isCreatable());
					System.out.println("-- updatable:  " + entitySet.isUpdatable());
					System.out.println("-- deletable:  " + entitySet.isDeletable());
					System.out.println("-- searchable: " + entitySet.isSearchable());
				}
			}
		}
		Assert.assertTrue(defaultEntityContainerFound);

		System.out.println(schema);
	}

	/**
	 * A navigation property whose association comes in a later Schema element, and a second
	 * container without an association set for it.
	 */
	@Test
	public void testNavigationPropertyOfAnotherSchemaAndContainer() throws Exception {
		// Ward's Beds navigation property names BEDS.Ward_Beds before the BEDS schema that
		// declares it. The Rooms container, listed first, holds a BEDS.Bed entity set but no
		// association set. The assertions below therefore pass only if resolution looks past the
		// first schema and the first container.
		String metadata = "<Edmx><DataServices>"
				+ "<Schema Namespace=\"WARDS\"><EntityType Name=\"Ward\"><Key><PropertyRef Name=\"Id\"/></Key>"
				+ "<Property Name=\"Id\" Type=\"Edm.String\"/>"
				+ "<NavigationProperty Name=\"Beds\" Relationship=\"BEDS.Ward_Beds\" FromRole=\"Ward\" ToRole=\"Bed\"/>"
				+ "</EntityType></Schema>"
				+ "<Schema Namespace=\"BEDS\"><EntityType Name=\"Bed\"><Key><PropertyRef Name=\"Id\"/></Key>"
				+ "<Property Name=\"Id\" Type=\"Edm.String\"/></EntityType>"
				+ "<Association Name=\"Ward_Beds\"><End Type=\"WARDS.Ward\" Multiplicity=\"1\" Role=\"Ward\"/>"
				+ "<End Type=\"BEDS.Bed\" Multiplicity=\"*\" Role=\"Bed\"/></Association>"
				+ "<EntityContainer Name=\"Rooms\"><EntitySet Name=\"RoomCollection\" EntityType=\"BEDS.Bed\"/></EntityContainer>"
				+ "<EntityContainer Name=\"Beds\" IsDefaultEntityContainer=\"true\">"
				+ "<EntitySet Name=\"WardCollection\" EntityType=\"WARDS.Ward\"/><EntitySet Name=\"BedCollection\" EntityType=\"BEDS.Bed\"/>"
				+ "<AssociationSet Name=\"Ward_Beds_Set\" Association=\"BEDS.Ward_Beds\"><End EntitySet=\"WardCollection\" Role=\"Ward\"/>"
				+ "<End EntitySet=\"BedCollection\" Role=\"Bed\"/></AssociationSet></EntityContainer>"
				+ "</Schema></DataServices></Edmx>";

		// This uses the parseSchema overload that takes a Reader, so the metadata needs no file.
		Schema schema = new ODataParser().parseSchema(new java.io.StringReader(metadata));

		NavigationProperty beds = schema.getEntityType("WARDS.Ward").getNavigationProperty("Beds");
		// Worked case: ToRole "Bed" matches the association End with Role="Bed", whose Type
		// BEDS.Bed names entity type Bed.
		Assert.assertEquals("Bed", beds.getToRole().getType().getName());
		// The Bed role maps through the End of Ward_Beds_Set to BedCollection. RoomCollection also
		// holds BEDS.Bed, but its container has no association set, so picking it would fail this
		// assertion.
		Assert.assertEquals("BedCollection", beds.getToRoleEntitySet().getName());
	}

	/**
	 * Checks the Patient type against metadata.xml: the property and navigation property counts,
	 * plus the name, label and EDM type of four sample properties. Label and name can differ, as
	 * with ID versus Id.
	 */
	private final void assertPatientType(EntityType entityType) {

		// test properties
		Assert.assertEquals(31, entityType.getProperties().size());
		EntityTypeProperty property = entityType.getProperty("Id");
		Assert.assertEquals("ID", property.getLabel());
		Assert.assertEquals("Id", property.getName());
		Assert.assertEquals(EdmType.STRING, property.getDataType());

		property = entityType.getProperty("DateOfLastOperation");
		Assert.assertEquals("Last Operation", property.getLabel());
		Assert.assertEquals("DateOfLastOperation", property.getName());
		Assert.assertEquals(EdmType.DATETIME, property.getDataType());

		property = entityType.getProperty("Attention");
		Assert.assertEquals("Attention", property.getLabel());
		Assert.assertEquals("Attention", property.getName());
		Assert.assertEquals(EdmType.BOOLEAN, property.getDataType());

		property = entityType.getProperty("DrgLowerTrimmValue");
		Assert.assertEquals("DRG Value", property.getLabel());
		Assert.assertEquals("DrgLowerTrimmValue", property.getName());
		Assert.assertEquals(EdmType.INT16, property.getDataType());

		// test navigation properties
		Assert.assertEquals(21, entityType.getNavigationProperties().size());
		// Only the presence of this navigation property is checked.
		NavigationProperty navProp = entityType.getNavigationProperty("Allergies");
		Assert.assertNotNull(navProp);
		// TODO: asserts for navigation property 'Allergies'
	}
}
