/*
 * Handles the Schema element of an OData metadata document. It stores the Namespace attribute on
 * the schema object and, when the matching end tag arrives, replaces the names captured during
 * parsing with references to the parsed objects before the default end handling runs. The linking
 * runs in three passes over the same schema object. The first pass handles each entity container's
 * entity sets, association sets with their ends, and function imports. The second handles the
 * navigation properties of every entity type, and the third the entity types of association ends.
 */
package com.sap.mobile.healthcare.odata.parser.metadata.handlers;

import com.sap.mobile.healthcare.odata.metadata.Association;
import com.sap.mobile.healthcare.odata.metadata.AssociationEnd;
import com.sap.mobile.healthcare.odata.metadata.AssociationSet;
import com.sap.mobile.healthcare.odata.metadata.AssociationSetEnd;
import com.sap.mobile.healthcare.odata.metadata.EntityContainer;
import com.sap.mobile.healthcare.odata.metadata.EntitySet;
import com.sap.mobile.healthcare.odata.metadata.EntityType;
import com.sap.mobile.healthcare.odata.metadata.FunctionImport;
import com.sap.mobile.healthcare.odata.metadata.NavigationProperty;
import com.sap.mobile.healthcare.odata.metadata.impl.AssociationEndImpl;
import com.sap.mobile.healthcare.odata.metadata.impl.AssociationSetEndImpl;
import com.sap.mobile.healthcare.odata.metadata.impl.AssociationSetImpl;
import com.sap.mobile.healthcare.odata.metadata.impl.EntitySetImpl;
import com.sap.mobile.healthcare.odata.metadata.impl.FunctionImportImpl;
import com.sap.mobile.healthcare.odata.metadata.impl.NavigationPropertyImpl;
import com.sap.mobile.healthcare.odata.metadata.impl.SchemaImpl;

import java.util.Collection;

/**
 * This class is responsible for handling the schema element within the OData metadata
 * document.
 * <p>
 * It furthermore runs a cross-reference resolution of the parsed schema elements once the
 * end of the schema element is reached (see {@link #postProcessSchemaElements}).
 * <p>
 * The {@code Namespace} attribute is stored in the schema; other attributes are passed on to
 * the default handling.
 */
public class SchemaElementHandler extends DefaultMetadataHandler {

    private static final String XML_SCHEMA = "Schema";
    private static final String XML_ATTR_NAMESPACE = "Namespace";

    /**
     * Target of the Namespace attribute and both the source and the target of the cross-reference
     * pass; setSchemaImpl swaps it, which must happen before the attributes of the element it
     * should receive arrive.
     */
    private SchemaImpl schema;
    private static final String SCHEMA_NAMESPACE_SEP = ".";

    public SchemaElementHandler(AbstractMetadataHandler parent, SchemaImpl schema) {
        super(parent);
        this.schema = schema;
    }

    public void setSchemaImpl(SchemaImpl schema) {
        this.schema = schema;
    }

    @Override
    public void attribute(char[] name, int startName, int lengthName, char[] value,
            int startValue, int lengthValue) {

        // The value is copied out of the parser's shared char buffer into a new String; any
        // attribute other than Namespace goes to the default handling.
        if (equals(name, startName, lengthName, XML_ATTR_NAMESPACE)) {
            schema.setNamespace(new String(value, startValue, lengthValue));
        } else {
            super.attribute(name, startName, lengthName, value, startValue, lengthValue);
        }
    }

    @Override
    public void endElement(char[] localName, int start, int length) {
        // Only the closing Schema tag triggers work here; other end tags reaching this handler are
        // ignored and not passed on. Linking runs before super.endElement, so the schema is
        // complete when the default end handling runs.
        if (equals(localName, start, length, elementName())) {
            postProcessSchemaElements();
            super.endElement(localName, start, length);
        }
    }

    private void postProcessSchemaElements() {

        // Cross-reference resolution of entity sets
        Collection<EntityContainer> entityContainers = schema.getEntityContainers();
        for (EntityContainer entityContainer : entityContainers) {

            Collection<EntitySet> entitySets = entityContainer.getEntitySets();
            for (EntitySet entitySet : entitySets) {
                // The type name recorded at parse time is looked up among the schema's entity
                // types.
                String entityTypeString = ((EntitySetImpl) entitySet).getEntityTypeString();
                EntityType entityType = schema.getEntityType(entityTypeString);
                ((EntitySetImpl) entitySet).setEntityType(entityType);
                // Besides linking the set to its type, the type is also handed to the schema under
                // the entity set's name.
                schema.addEntityType(entitySet.getName(), entityType);
            }

            Collection<AssociationSet> associationSets = entityContainer.getAssociationSets();
            for (AssociationSet assocSet : associationSets) {
                String associationString = ((AssociationSetImpl) assocSet).getAssociationString();
                Association association = schema.getAssociation(associationString);
                ((AssociationSetImpl) assocSet).setAssociation(association);

                // Cross-reference resolution of association set ends
                Collection<AssociationSetEnd> ends = assocSet.getEnds();
                for (AssociationSetEnd end : ends) {
                    String entitySetString = ((AssociationSetEndImpl) end).getEntitySetString();
                    // Ends are resolved only against entity sets of the same container, never of
                    // another container.
                    EntitySet entitySet = entityContainer.getEntitySet(entitySetString);
                    ((AssociationSetEndImpl) end).setEntitySet(entitySet);
                }
            }

            // Cross-reference resolution of function imports
            Collection<FunctionImport> functionImports = entityContainer.getFunctionImports();
            for (FunctionImport functionImport : functionImports) {
                FunctionImportImpl functionImportImpl = (FunctionImportImpl) functionImport;

                String returnTypeString = functionImportImpl.getReturnTypeString();
                String entitySetString = functionImportImpl.getEntitySetString();

                // The return type is looked up only among entity types, and the entity set only
                // within this container.
                EntityType returnType = schema.getEntityType(returnTypeString);
                EntitySet entitySet = entityContainer.getEntitySet(entitySetString);

                functionImportImpl.setReturnType(returnType);
                functionImportImpl.setEntitySet(entitySet);
            }
        }

        // Cross-reference resolution of navigation properties
        Collection<EntityType> entityTypes = schema.getEntityTypes();
        for (EntityType entityType : entityTypes) {

            Collection<NavigationProperty> navProps = entityType.getNavigationProperties();
            for (NavigationProperty navProp : navProps) {
                // The same relationship name is used below both to find the association and to
                // find the association set in each container.
                String relationshipStringWithNamespace =
                        ((NavigationPropertyImpl) navProp).getRelationshipString();
                String fromRoleString = ((NavigationPropertyImpl) navProp).getFromRoleString();
                String toRoleString = ((NavigationPropertyImpl) navProp).getToRoleString();
                Association association = schema.getAssociation(relationshipStringWithNamespace);
                ((NavigationPropertyImpl) navProp).setRelationship(association);

                // An association that is not parsed yet, as one of a later Schema element, is left
                // for the post-processing at the end of that element.
                if (association == null) {
                    continue;
                }
                Collection<AssociationEnd> ends = association.getEnds();
                // An end whose role name equals both strings becomes both the from and the to
                // role; if no end matches, that role is left unset. Both role strings must be
                // non-null, since equals is called on them.
                for (AssociationEnd end : ends) {
                    if (fromRoleString.equals(end.getRoleName())) {
                        ((NavigationPropertyImpl) navProp).setFromRole(end);
                    }
                    if (toRoleString.equals(end.getRoleName())) {
                        ((NavigationPropertyImpl) navProp).setToRole(end);
                    }
                }

                // Determine from and to entity sets
                for (EntityContainer entityContainer : entityContainers) {
                    AssociationSet associationSet =
                            entityContainer.getAssociationSet(relationshipStringWithNamespace);

                    // A container without an association set for this relationship adds no entity
                    // sets.
                    if (associationSet == null) {
                        continue;
                    }
                    Collection<AssociationSetEnd> associationSetEnds = associationSet.getEnds();
                    for (AssociationSetEnd assocSetEnd : associationSetEnds) {
                        // The role name of each association set end must be non-null here.
                        if (assocSetEnd.getRoleName().equals(fromRoleString)) {
                            EntitySet fromRoleEntitySet = assocSetEnd.getEntitySet();
                            ((NavigationPropertyImpl) navProp)
                                    .setFromRoleEntitySet(fromRoleEntitySet);
                        }

                        if (assocSetEnd.getRoleName().equals(toRoleString)) {
                            EntitySet toRoleEntitySet = assocSetEnd.getEntitySet();
                            ((NavigationPropertyImpl) navProp).setToRoleEntitySet(toRoleEntitySet);
                        }
                    }
                }
            }
        }

        // Cross-reference resolution of association entity types
        Collection<Association> associations = schema.getAssociations();
        // Runs last and independently of the earlier passes, linking each association end to the
        // entity type named at parse time.
        for (Association association : associations) {
            Collection<AssociationEnd> ends = association.getEnds();
            for (AssociationEnd end : ends) {
                String entityTypeString = ((AssociationEndImpl) end).getEntityTypeString();
                EntityType entityType = schema.getEntityType(entityTypeString);
                ((AssociationEndImpl) end).setType(entityType);
            }
        }
    }

    @Override
    protected String elementName() {
        // endElement compares the closing tag against this name.
        return XML_SCHEMA;
    }

}
