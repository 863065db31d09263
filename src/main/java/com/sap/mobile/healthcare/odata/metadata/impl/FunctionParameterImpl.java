/*
 * Holds one parameter of a function import: its name, data type, mode and the function import it
 * belongs to, set through the constructor or the setters. toString prints these fields, including
 * the owning import's name.
 */
package com.sap.mobile.healthcare.odata.metadata.impl;

import com.sap.mobile.healthcare.odata.metadata.EdmType;
import com.sap.mobile.healthcare.odata.metadata.FunctionImport;
import com.sap.mobile.healthcare.odata.metadata.FunctionParameter;
import com.sap.mobile.healthcare.odata.metadata.ParameterMode;

public class FunctionParameterImpl extends AbstractSchemaChild implements
		FunctionParameter {

	private static final long serialVersionUID = -7381396472179327732L;
	private String name;
	private EdmType type;
	private ParameterMode parameterMode;
	/**
	 * Back reference to the owning function import. Neither constructor sets it, so it comes only
	 * from setFunctionImport.
	 */
	private FunctionImport functionImport;
	private static final String NEWLINE = "\n";

	public FunctionParameterImpl(SchemaImpl schema) {
		super(schema);
	}

	/**
	 * Sets everything except the owning function import.
	 */
	public FunctionParameterImpl(SchemaImpl schema, String name, EdmType type,
			ParameterMode parameterMode) {
		super(schema);
		this.name = name;
		this.type = type;
		this.parameterMode = parameterMode;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public EdmType getType() {
		return type;
	}

	@Override
	public ParameterMode getMode() {
		return parameterMode;
	}

	/**
	 * Returns the same field as getMode.
	 */
	public ParameterMode getParameterMode() {
		return parameterMode;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setType(EdmType type) {
		this.type = type;
	}

	public void setParameterMode(ParameterMode parameterMode) {
		this.parameterMode = parameterMode;
	}

	@Override
	public FunctionImport getFunctionImport() {
		return functionImport;
	}

	public void setFunctionImport(FunctionImport functionImport) {
		this.functionImport = functionImport;
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("Function Import Parameter: ").append(NEWLINE);
		b.append("-- Name:                   ").append(this.name).append(
				NEWLINE);
		b.append("-- Edm Type:               ").append(this.type).append(
				NEWLINE);
		b.append("-- Parameter Mode:         ").append(this.parameterMode)
				.append(NEWLINE);
		// Reads the owning import's name, so setFunctionImport must have been called before
		// toString.
		b.append("-- Parent Function Import: ").append(
				this.functionImport.getName()).append(NEWLINE);
		return b.toString();
	}

}
