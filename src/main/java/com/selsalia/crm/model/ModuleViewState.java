/*
 * Holds the view settings for one module's list: its label and name, display field, filters and
 * chosen filter, sort order, name-field data and several maps of field values. Setters store the
 * objects they are given and getters return those same references, so edits made through a
 * returned map or array change this state. The class is Serializable, but the JSON arrays and the
 * maps are transient and are dropped on serialization. Deserialization does not run field
 * initializers, so those fields come back null rather than empty.
 */
package com.selsalia.crm.model;

import com.selsalia.crm.R;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * After a serialization round trip, only the strings, filterId and sortOrder keep their values.
 */
public class ModuleViewState implements Serializable {

    private final String label;
    private final String moduleName;
    private String displayField;
    private transient JSONArray[] filters;
    /**
     * -1 means no filter is chosen yet.
     */
    private int filterId = -1;
    private String relatedColumns;
    /**
     * Holds a view id from R, starting at R.id.sort_latest, rather than a plain index.
     */
    private int sortOrder = R.id.sort_latest;
    /**
     * Both start as empty strings rather than null, so they can be read before setNameFieldsQuery
     * or setNameFields runs.
     */
    private String nameFieldsQuery = "";
    private String nameFieldsModule = "";
    /**
     * These empty defaults exist only on freshly constructed instances. A deserialized instance
     * holds null here until the matching setter runs.
     */
    private transient JSONArray nameFields = new JSONArray(),relatedNameFields = new JSONArray();
    private transient Map<String, Map<String, String>> fieldChoices = new HashMap<>()
            , lookupValues = new HashMap<>()
            , picklistValues = new HashMap<>()
            , relatedValues = new HashMap<>(),dependentValues = new HashMap<>();

    private String referenceType;

    /**
     * label and moduleName are final and set only here. Every other field keeps its default until
     * a setter changes it.
     */
    public ModuleViewState(String moduleName, String label) {
        this.label = label;
        this.moduleName = moduleName;
    }

    public void setSortOrder(int sortOrder) {
        try {
            this.sortOrder = sortOrder;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setNameFieldsQuery(String nameFieldsQuery) {
        try {
            this.nameFieldsQuery = nameFieldsQuery;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Null until setFilters runs. Calling setFilters() with no arguments stores an empty array
     * instead.
     */
    public JSONArray[] getFilters() {
        return filters;
    }

    public Map<String, Map<String, String>> getLookupValues() {
        return lookupValues;
    }

    public String getLabel() {
        return label;
    }

    public String getModuleName() {
        return moduleName;
    }

    public JSONArray getNameFields() {
        return nameFields;
    }

    public String getDisplayField() {
        return displayField;
    }

    public Map<String, Map<String, String>> getPicklistValues() {
        return picklistValues;
    }

    public Map<String, Map<String, String>> getDependentValues() {
        return dependentValues;
    }

    public JSONArray getRelatedNameFields() {
        return relatedNameFields;
    }

    public String getRelatedColumns() {
        return relatedColumns;
    }

    public int getFilterId() {
        return filterId;
    }

    public String getNameFieldsModule() {
        return nameFieldsModule;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public String getNameFieldsQuery() {
        return nameFieldsQuery;
    }

    public Map<String, Map<String, String>> getFieldChoices() {
        return fieldChoices;
    }

    public Map<String, Map<String, String>> getRelatedValues() {
        return relatedValues;
    }

    public String getReferenceType() {
        return referenceType;
    }

    /**
     * With varargs, the array Java builds for the call is stored as is. A caller that passes its
     * own array shares it with this state.
     */
    public void setFilters(JSONArray... filters) {
        try {
            this.filters = filters;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setReferenceType(String referenceType) {
        try {
            this.referenceType = referenceType;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Replaces four of the five maps in one call. dependentValues is left as it was and is set
     * only through setDependentValues.
     */
    public void setValueMaps(Map<String, Map<String, String>> fieldChoices, Map<String, Map<String, String>> lookupValues, Map<String, Map<String, String>> picklistValues, Map<String, Map<String, String>> relatedValues) {
        try {
            this.fieldChoices = fieldChoices;
            this.lookupValues = lookupValues;
            this.picklistValues = picklistValues;
            this.relatedValues = relatedValues;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The name fields and their module are always replaced together.
     */
    public void setNameFields(JSONArray nameFields,String module) {
        try {
            this.nameFields = nameFields;
            this.nameFieldsModule = module;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setDisplayField(String displayField) {
        try {
            this.displayField = displayField;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setDependentValues(Map<String, Map<String,String>> dependentValues){
        this.dependentValues=dependentValues;
    }

    public void setRelatedNameFields(JSONArray relatedNameFields) {
        try {
            this.relatedNameFields = relatedNameFields;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setRelatedColumns(String relatedColumns) {
        try {
            this.relatedColumns = relatedColumns;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Nothing here checks the value against the filters array, so getFilterId returns whatever was
     * last stored.
     */
    public void setFilterId(int filterId) {
        try {
            this.filterId = filterId;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
