/*
 * Holds one stored operation: a numeric row id and six strings for module name, operation, input
 * parameters, sync status, dummy id and reference values. Each value is read through a getter, and
 * no setters are shown.
 */
package com.selsalia.crm.model.entity;

public class OfflineOperationEntity {

    /**
     * The only numeric field, returned by getId as a long.
     */
    private long id;
    private String moduleName;
    private String operation;
    private String inputParam;
    private String syncStatus;
    private String dummyId;
    private String referenceValues;

    public long getId() {
        return id;
    }

    public String getModuleName() {
        return moduleName;
    }

    public String getOperation() {
        return operation;
    }

    public String getInputParam() {
        return inputParam;
    }

    public String getSyncStatus() {
        return syncStatus;
    }

    public String getDummyId() {
        return dummyId;
    }

    public String getReferenceValues() {
        return referenceValues;
    }
}
