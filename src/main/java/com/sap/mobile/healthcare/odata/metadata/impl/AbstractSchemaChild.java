package com.sap.mobile.healthcare.odata.metadata.impl;

import com.sap.mobile.healthcare.odata.metadata.Schema;
import com.sap.mobile.healthcare.odata.metadata.SchemaChild;

/**
 * This class is meant as an abstract implementation for elements of Schema.
 *
 * The only property each element of the schema must have is a reference to
 * its parent, the schema itself.
 */
public abstract class AbstractSchemaChild implements SchemaChild {

    private static final long serialVersionUID = 9145823468788627656L;

    /* Separator used when building fully qualified names */
    protected final String DOT = ".";

    /**
     * The current Schema for this element.
     */
    protected final SchemaImpl schema;

    /**
     * The default constructor taking the {@link SchemaImpl} parent of this element as a parameter.
     *
     * @param schema The current schema.
     */
    public AbstractSchemaChild(final SchemaImpl schema) {
        // The reference is stored as given, with no null check, so every FQN and namespace lookup
        // in subclasses depends on the caller passing a real schema.
        this.schema = schema;
    }

    @Override
    public Schema getSchema() {
        return schema;
    }

}
