/*
 * Builds one FunctionImportImpl per FunctionImport element, links it to the entity container set
 * beforehand, and adds it to that container when the Name attribute arrives. Nested Parameter
 * elements go to one reused FunctionParameterHandler. Before that handler is pushed, it is pointed
 * at the current import and given a fresh parameter. The ReturnType attribute is split into a
 * collection flag and the bare type name.
 */
package com.sap.mobile.healthcare.odata.parser.metadata.handlers;

import com.sap.mobile.healthcare.odata.metadata.HTTPMethod;
import com.sap.mobile.healthcare.odata.metadata.impl.EntityContainerImpl;
import com.sap.mobile.healthcare.odata.metadata.impl.FunctionImportImpl;
import com.sap.mobile.healthcare.odata.metadata.impl.SchemaImpl;

public class FunctionImportHandler extends DefaultSchemaHandler {

	private static final String COLLECTION = "Collection(";
	private static final String XML_ATTR_ENTITY_SET = "EntitySet";
	private static final String XML_ATTR_HTTP_METHOD = "HttpMethod";
	private static final String XML_ATTR_NAME = "Name";
	private static final String XML_ATTR_RETURN_TYPE = "ReturnType";
	private static final String XML_FUNCTION_IMPORT = "FunctionImport";
	private static final String XML_PARAMETER = "Parameter";

	private EntityContainerImpl entityContainer;
	private FunctionImportImpl functionImport;
	private FunctionParameterHandler parameterHandler;

	public FunctionImportHandler(AbstractMetadataHandler parent,
			SchemaImpl schema) {
		super(parent, schema);
		parameterHandler = new FunctionParameterHandler(this, schema);
	}

	public void setEntityContainer(EntityContainerImpl entityContainer) {
		this.entityContainer = entityContainer;
	}

	public void newFunctionImport() {
		functionImport = new FunctionImportImpl(schema);
		// Uses the container held at this moment, so setEntityContainer must be called first.
		functionImport.setEntityContainer(entityContainer);
	}

	/** {@inheritDoc} */
	@Override
	public void startElement(char[] localName, int start, int length) {
		if (equals(localName, start, length, XML_PARAMETER)) {
			// Order matters, because newParameter links the new parameter to the import set just
			// before.
			parameterHandler.setFunctionImport(functionImport);
			parameterHandler.newParameter();
			xmlHandlers.push(parameterHandler);
		} else {
			super.startElement(localName, start, length);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void attribute(char[] name, int startName, int lengthName,
			char[] value, int startValue, int lengthValue) {
		if (equals(name, startName, lengthName, XML_ATTR_NAME)) {
			functionImport.setName(new String(value, startValue, lengthValue));
			entityContainer.addFunctionImport(functionImport);
		} else if (equals(name, startName, lengthName, XML_ATTR_ENTITY_SET)) {
			functionImport.setEntitySetString(new String(value, startValue,
					lengthValue));
		} else if (equals(name, startName, lengthName, XML_ATTR_HTTP_METHOD)) {
			functionImport.setHttpMethod(HTTPMethod.fromCharArray(value,
					startValue, lengthValue));
		} else if (equals(name, startName, lengthName, XML_ATTR_RETURN_TYPE)) {
			String returnType = new String(value, startValue, lengthValue);
			// For example, "Collection(NS.Patient)" gives returnsCollection true and the type
			// "NS.Patient", while "Edm.String" keeps its text and gives false.
			boolean returnsCollection = returnType.startsWith(COLLECTION);
			if (returnsCollection) {
				returnType = stripCollectionPrefixAndSuffix(returnType);
			}
			functionImport.setReturnsCollection(returnsCollection);
			functionImport.setReturnTypeString(returnType);
		} else {
			super.attribute(name, startName, lengthName, value, startValue,
					lengthValue);
		}
	}

	/**
	 * Cuts off the 11 characters of "Collection(" and the last character, which is the closing
	 * parenthesis in a well-formed value. For "Collection(X)", of length 13, this yields
	 * substring(11, 12), that is "X".
	 */
	private String stripCollectionPrefixAndSuffix(
			String returnTypeCollectionString) {
		return returnTypeCollectionString.substring(COLLECTION.length(),
				returnTypeCollectionString.length() - 1);
	}

	/** {@inheritDoc} */
	@Override
	protected String elementName() {
		return XML_FUNCTION_IMPORT;
	}

}
