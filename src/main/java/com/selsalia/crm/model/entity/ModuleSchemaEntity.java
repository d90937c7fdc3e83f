/*
 * Holds a module's name and its schema as strings, read through getters.
 */
package com.selsalia.crm.model.entity;

public class ModuleSchemaEntity {

    private String moduleName;

    private String moduleSchema;

    public String getModuleName() {
        return moduleName;
    }

    public String getModuleSchema() {
        return moduleSchema;
    }
}
