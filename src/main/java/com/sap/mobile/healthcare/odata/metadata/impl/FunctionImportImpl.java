/*
 * Describes one function import of a schema: its name, return entity type, target entity set, HTTP
 * method, whether it returns a collection, its container and its parameters keyed by name. Next to
 * the resolved return type and entity set it keeps their raw string forms, which can be stored
 * before the referenced objects are set. Parameters are added one at a time through addParameter.
 * They are read back either by name or as a read-only view.
 */
package com.sap.mobile.healthcare.odata.metadata.impl;

import com.sap.mobile.healthcare.odata.metadata.EntityContainer;
import com.sap.mobile.healthcare.odata.metadata.EntitySet;
import com.sap.mobile.healthcare.odata.metadata.EntityType;
import com.sap.mobile.healthcare.odata.metadata.FunctionImport;
import com.sap.mobile.healthcare.odata.metadata.FunctionParameter;
import com.sap.mobile.healthcare.odata.metadata.HTTPMethod;
import com.sap.mobile.healthcare.odata.util.CharArrayKeyMap;

import java.util.Collection;
import java.util.Collections;

public class FunctionImportImpl extends AbstractSchemaChild implements
		FunctionImport {

	private static final long serialVersionUID = -6579444157194842291L;
	private String name;
	private EntityType returnType;
	/**
	 * Neither constructor sets this flag, so it is false until setReturnsCollection is called.
	 */
	private boolean returnsCollection;
	private EntitySet entitySet;
	private HTTPMethod httpMethod;
	/**
	 * Holds the parameters keyed by their name. The field is final, so one map lives as long as
	 * the object, and this class changes it only through addParameter.
	 */
	private final CharArrayKeyMap<FunctionParameter> parameters = new CharArrayKeyMap<FunctionParameter>();
	/**
	 * Keep the return type and entity set names as text, apart from the resolved objects. Nothing
	 * in this class links the text form to the object form.
	 */
	private String returnTypeString;
	private String entitySetString;
	private EntityContainer entityContainer;
	private static final String NEWLINE = "\n";

	public FunctionImportImpl(SchemaImpl schema) {
		super(schema);
	}

	/**
	 * Sets the name, return type, entity set and HTTP method. The container, the string forms and
	 * the collection flag stay unset.
	 */
	public FunctionImportImpl(SchemaImpl schema, String name,
			EntityType returnType, EntitySet entitySet, HTTPMethod httpMethod) {
		super(schema);
		this.name = name;
		this.returnType = returnType;
		this.entitySet = entitySet;
		this.httpMethod = httpMethod;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public EntityType getReturnType() {
		return returnType;
	}

	@Override
	public EntitySet getEntitySet() {
		return entitySet;
	}

	@Override
	public HTTPMethod getHttpMethod() {
		return httpMethod;
	}

	/**
	 * Wraps the map's values in an unmodifiable collection, so callers cannot add or remove
	 * parameters through it and must use addParameter instead.
	 */
	@Override
	public Collection<FunctionParameter> getParameters() {
		return Collections.unmodifiableCollection(parameters.values());
	}

	/**
	 * Rejects a null or empty parameter name with IllegalArgumentException before anything is
	 * stored. A null param fails earlier, on the getName call.
	 */
	public void addParameter(FunctionParameter param) {
		String name = param.getName();
		if (name == null || name.isEmpty()) {
			throw new IllegalArgumentException(
					"Error! FunctionImportParameter name must not be null or empty.");
		}
		parameters.put(param.getName(), param);
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setReturnType(EntityType returnType) {
		this.returnType = returnType;
	}

	public void setEntitySet(EntitySet entitySet) {
		this.entitySet = entitySet;
	}

	public void setHttpMethod(HTTPMethod httpMethod) {
		this.httpMethod = httpMethod;
	}

	@Override
	public EntityContainer getEntityContainer() {
		return this.entityContainer;
	}

	public void setEntityContainer(EntityContainer entityContainer) {
		this.entityContainer = entityContainer;
	}

	@Override
	public boolean returnsCollection() {
		return this.returnsCollection;
	}

	public void setReturnsCollection(boolean returnsCollection) {
		this.returnsCollection = returnsCollection;
	}

	public String getReturnTypeString() {
		return returnTypeString;
	}

	public void setReturnTypeString(String returnTypeString) {
		this.returnTypeString = returnTypeString;
	}

	public String getEntitySetString() {
		return entitySetString;
	}

	public void setEntitySetString(String entitySetString) {
		this.entitySetString = entitySetString;
	}

	/**
	 * Finds only parameters stored through addParameter, under the exact name they reported when
	 * added.
	 */
	@Override
	public FunctionParameter getParameter(String parameterName) {
		return parameters.get(parameterName);
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("Function Import:       ").append(NEWLINE);
		b.append("-- Name:               ").append(this.name).append(NEWLINE);
		// Reads the names of the return type and the entity set, so both must be set before
		// calling. Each parameter is then printed through its own toString.
		b.append("-- Return Type:        ").append(this.returnType.getName())
				.append(NEWLINE);
		b.append("-- EntitySet:          ").append(this.entitySet.getName())
				.append(NEWLINE);
		b.append("-- HTTP Method:        ").append(this.httpMethod).append(
				NEWLINE);
		b.append("-- Returns collection: ").append(this.returnsCollection)
				.append(NEWLINE);
		b.append("-- Parameters:         ").append(NEWLINE);
		for (FunctionParameter param : this.parameters.values()) {
			b.append(param).append(NEWLINE);
		}
		return b.toString();
	}

}
