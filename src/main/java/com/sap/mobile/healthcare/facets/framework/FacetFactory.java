package com.sap.mobile.healthcare.facets.framework;

import com.sap.mobile.healthcare.facets.Facet;
import com.sap.mobile.healthcare.model.services.configuration.WebFacetConfig;

import java.util.List;

/**
 * Facet Factory interface.
 */
public interface FacetFactory {

	/**
	 * Creates a new Web facet from given descriptor and facet configuration. This method is similar to {@link #createFacet(FacetDescriptor)} with the main 
	 * difference that it provides additional information required for the creation of web facets. 
	 * 
	 * @param facetDescriptor non <code>null</code> descriptor.
	 * @param webFacetConfig configuration.
	 * @return new {@link Facet} for given facet descriptor or <code>null</code> if no facet could be created for given descriptor.
	 */
	Facet createFacet(FacetDescriptor facetDescriptor, WebFacetConfig webFacetConfig);

	/**
	 * Creates a new facet from given descriptor.
	 * 
	 * @param facetDescriptor non <code>null</code> descriptor.
	 * @return new {@link Facet} for given facet descriptor or <code>null</code> if no facet could be created for given descriptor.
	 */
	Facet createFacet(FacetDescriptor facetDescriptor);

	/**
	 * Creates the default facets.
	 * 
	 * @return the list of default facet configurations
	 */
	List<FacetDescriptor> createDefaultFacets();
}
