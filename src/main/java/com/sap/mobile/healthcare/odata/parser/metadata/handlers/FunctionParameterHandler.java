/*
 * Builds one FunctionParameterImpl per Parameter element of a function import.
 * FunctionImportHandler sets the owning import and calls newParameter before pushing this handler.
 * attribute then fills the parameter and adds it to the import when Name arrives. The Type and
 * Mode values are converted from the raw characters by EdmType and ParameterMode.
 */
package com.sap.mobile.healthcare.odata.parser.metadata.handlers;

import com.sap.mobile.healthcare.odata.metadata.EdmType;
import com.sap.mobile.healthcare.odata.metadata.ParameterMode;
import com.sap.mobile.healthcare.odata.metadata.impl.FunctionImportImpl;
import com.sap.mobile.healthcare.odata.metadata.impl.FunctionParameterImpl;
import com.sap.mobile.healthcare.odata.metadata.impl.SchemaImpl;

public class FunctionParameterHandler extends DefaultSchemaHandler {

	private static final String XML_ATTR_MODE = "Mode";
	private static final String XML_ATTR_NAME = "Name";
	private static final String XML_ATTR_TYPE = "Type";
	private static final String XML_PARAMETER = "Parameter";
	private FunctionImportImpl functionImport;
	private FunctionParameterImpl parameter;

	public FunctionParameterHandler(AbstractMetadataHandler parent,
			SchemaImpl schema) {
		super(parent, schema);
	}

	public void setFunctionImport(FunctionImportImpl functionImport) {
		this.functionImport = functionImport;
	}

	public void newParameter() {
		// setFunctionImport must come first, as the new parameter is linked to the import held at
		// this moment.
		parameter = new FunctionParameterImpl(schema);
		parameter.setFunctionImport(functionImport);
	}

	/** {@inheritDoc} */
	@Override
	public void attribute(char[] name, int startName, int lengthName,
			char[] value, int startValue, int lengthValue) {
		if (equals(name, startName, lengthName, XML_ATTR_NAME)) {
			parameter.setName(new String(value, startValue, lengthValue));
			// A Parameter without Name is never added to the import.
			functionImport.addParameter(parameter);
		} else if (equals(name, startName, lengthName, XML_ATTR_TYPE)) {
			// The value is converted straight from the character buffer, without building an
			// intermediate String.
			parameter.setType(EdmType.fromCharArray(value, startValue,
					lengthValue));
		} else if (equals(name, startName, lengthName, XML_ATTR_MODE)) {
			parameter.setParameterMode(ParameterMode.fromCharArray(value,
					startValue, lengthValue));
		} else {
			super.attribute(name, startName, lengthName, value, startValue,
					lengthValue);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected String elementName() {
		return XML_PARAMETER;
	}

}
