/*
 * Declares deleteAll, which ModuleSchemaDaoImpl implements by emptying the ModuleSchemaEntity
 * table.
 */
package com.selsalia.crm.model.entity;

public interface ModuleSchemaDao {
    void deleteAll();
 }
