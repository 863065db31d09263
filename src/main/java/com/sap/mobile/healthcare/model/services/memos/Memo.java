package com.sap.mobile.healthcare.model.services.memos;

import com.sap.mobile.healthcare.model.base.entities.Entity;

/**
 * Memo entity.
 */
public interface Memo extends Entity {

  /**
   * @return Memo ID
   */
  String getId();

  /**
   * @return Memo text
   */
  String getText();

  /**
   * Set memo ID. A memo passed to MemosService.createMemo gets its ID from the backend, and the
   * returned memo carries that generated ID.
   */
  void setId(String id);

  /**
   * Set text for memo.
   * 
   */
  void setText(String text);

  /**
   * Defines whether this entity can be deleted in principle.
   * 
   * @return true if deletion is allowed in principle
   */
  Boolean isDeleteAllowed();

  /**
   * Defines whether this entity can be updated in principle.
   * 
   * @return true if update is allowed in principle
   */
  Boolean isUpdateAllowed();

}
