/*
 * Declares deleteAll, which OfflineOperationsDaoImpl implements by emptying the OfflineOperations
 * table.
 */
package com.selsalia.crm.model.entity;

public interface OfflineOperationsDao {
    void deleteAll();
 }
