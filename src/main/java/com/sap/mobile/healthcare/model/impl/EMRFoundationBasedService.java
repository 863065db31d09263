package com.sap.mobile.healthcare.model.impl;

import com.sap.mobile.healthcare.foundation.Foundation;
import com.sap.mobile.healthcare.model.AbstractService;
import com.sap.mobile.healthcare.model.ModelProxy;

/**
 * The Class EMRFoundationBasedService is a base class for all Service implementations
 * that are actually backed by the Foundation layer.<br> 
 * Services not backed by the Foundation layer could be derived from
 * {@link AbstractService} directly.
 * <br><br> 
 * The instance is injected with one instance of the {@link Foundation} interface.
 */
public class EMRFoundationBasedService extends AbstractService {
	/**
	 * Fixed serial version for serialization. Subclasses are created by reflection, so they need
	 * an accessible no-argument constructor.
	 */
	private static final long serialVersionUID = 780740972316401281L;
	/** The foundation layer. */
	protected Foundation foundationLayer;
	
	/**
	 * Instantiates a new EMR foundation based service.
	 */
	public EMRFoundationBasedService(){}
	
	/**
	 * Instantiates a new EMR foundation based service.
	 *
	 * @param model the model
	 * @param foundation the foundation
	 */
	public EMRFoundationBasedService(ModelProxy model, Foundation foundation){
		super(model);
		// Goes through the setter rather than the field so a subclass overriding
		// setFoundationLayer sees the layer at construction too. The strategy also uses the setter
		// after reflective creation.
		this.setFoundationLayer(foundation);
	}
	
	/**
	 * Sets the foundation layer.
	 *
	 * @param foundation the new foundation layer
	 */
	public void setFoundationLayer(Foundation foundation)  {
		this.foundationLayer = foundation;
	}
}
