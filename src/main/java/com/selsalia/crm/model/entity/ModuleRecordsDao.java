/*
 * Declares deleteAll, which ModuleRecordsDaoImpl implements by emptying the ModuleRecordsEntity
 * table.
 */
package com.selsalia.crm.model.entity;

public interface ModuleRecordsDao {
    void deleteAll();
 }
