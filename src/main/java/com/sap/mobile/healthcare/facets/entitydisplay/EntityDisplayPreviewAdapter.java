package com.sap.mobile.healthcare.facets.entitydisplay;

import java.util.List;

/**
 * Entity display adapter that shows at most the first four entities.
 */
public abstract class EntityDisplayPreviewAdapter<EntityType> extends EntityDisplayAdapter<EntityType>{

	@Override
	public void setEntities(List<EntityType> newEntities) {
		// Lists longer than four are cut to a subList view of the first four, e.g. six entities
		// show as four.
		if(newEntities.size() > 4){
			super.setEntities(newEntities.subList(0, 4));
		}else{
			super.setEntities(newEntities);
		}
	}
	
}
