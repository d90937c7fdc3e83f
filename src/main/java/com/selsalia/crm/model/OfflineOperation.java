package com.selsalia.crm.model;

/**
 * One change queued while offline, stored as strings.
 */
public class OfflineOperation {
    /**
     * Stays 0 until setId is called.
     */
    private long id = 0;
    private String moduleName;
    private String operation;
    private String inputParam;
    private String referenceValues;

    public OfflineOperation(String moduleName, String operation, String inputParam, String referenceValues) {
        this.moduleName = moduleName;
        this.operation = operation;
        this.inputParam = inputParam;
        this.referenceValues = referenceValues;
    }

    public long getId() {
        return id;
    }

    public String getInputParam() {
        return inputParam;
    }

    public String getReferenceValues() {
        return referenceValues;
    }

    public String getModuleName() {
        return moduleName;
    }

    public String getOperation() {
        return operation;
    }

    /**
     * The id is the only field that can change after construction.
     */
    public void setId(long id) {
        this.id = id;
    }

}
