package com.sap.mobile.healthcare.model;

import java.io.Serializable;

/**
 * Holds the properties and configuration settings for a model object. The model is handed one
 * when it is created; no setting is defined yet.
 */
public class ModelProperties implements Serializable {
	/** Serial id; */
	private static final long serialVersionUID = -2261436420941356826L;
}
