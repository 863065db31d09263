package com.sap.mobile.healthcare.suite.login;

// SCRATCH, not to be committed: stands in for emr.EMRApp until it lands in main.
public class ScratchApp extends com.sap.mobile.healthcare.suite.SuiteFramework {
	public String getApplicationDisplayTitle() { return "EMR"; }
	public String getApplicationName() { return "EMR"; }
	public String getApplicationVersion() { return "1"; }
	public String getApplicationIdentifier() { return "com.sap.mobile.healthcare.emr"; }
	public android.net.Uri getApplicationInfoUrl() { return null; }
	public com.sap.mobile.healthcare.suite.PatientHeaderClickListener getHeaderClickListener() { return null; }
	public com.sap.mobile.healthcare.facets.framework.FacetDescriptor getContentFacet() { return null; }
	public com.sap.mobile.healthcare.facets.framework.FacetFactory getFacetFactory() { return new com.sap.mobile.healthcare.facets.framework.FacetFactory() {
		public com.sap.mobile.healthcare.facets.Facet createFacet(com.sap.mobile.healthcare.facets.framework.FacetDescriptor d, com.sap.mobile.healthcare.model.services.configuration.WebFacetConfig c) { return null; }
		public com.sap.mobile.healthcare.facets.Facet createFacet(com.sap.mobile.healthcare.facets.framework.FacetDescriptor d) { return null; }
		public java.util.List<com.sap.mobile.healthcare.facets.framework.FacetDescriptor> createDefaultFacets() { return new java.util.ArrayList<com.sap.mobile.healthcare.facets.framework.FacetDescriptor>(); }
	}; }
}
