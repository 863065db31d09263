package com.sap.mobile.healthcare.model.services.todos;

import com.sap.mobile.healthcare.model.base.entities.Entity;

public interface TodoCategory extends Entity {
	String getId( );
	String getName( );
}
