package com.sap.mobile.healthcare.model.base.entities;

import java.io.Serializable;

/**
 *
 *
 * Entity represents a schematic input type for abstract mapping to various data
 * sources such as ATNA feed or OData service.
 *
 *
 */
public interface Entity extends Serializable {}
