/*
 * Holds one module's name together with its records and name fields, all as plain strings, and
 * exposes them through getters only.
 */
package com.selsalia.crm.model.entity;

public class ModuleRecordsEntity {

    private String moduleName;
    private String records;
    private String nameFields;

    public String getModuleName() {
        return moduleName;
    }

    public String getRecords() {
        return records;
    }

    public String getNameFields() {
        return nameFields;
    }
}
