package com.selsalia.crm.model;

import com.selsalia.crm.R;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * List-screen state for one module. Only non-transient fields survive serialization. Transient
 * initializers do not run on deserialization, so those fields come back null.
 */
public class ModuleViewState implements Serializable {

    private final String moduleId;
    private final String moduleName;
    private String viewName;
    /**
     * Stays null until setFilters is called.
     */
    private transient JSONArray[] filters;
    /**
     * -1 means no row is selected.
     */
    private int selectedIndex = -1;
    private String title;
    /**
     * Holds a view resource id, defaulting to the latest-first sort option.
     */
    private int sortOrder = R.id.sort_latest;
    private String searchText = "";
    private String recordsLabel = "";
    /**
     * These start as empty arrays, so getters return non-null until a setter passes null or the
     * object is deserialized.
     */
    private transient JSONArray records = new JSONArray(),pendingRecords = new JSONArray();
    private transient Map<String, Map<String, String>> fieldChoices = new HashMap<>()
            , lookupValues = new HashMap<>()
            , picklistValues = new HashMap<>()
            , relatedValues = new HashMap<>(),dependentValues = new HashMap<>();

    private String query;

    public ModuleViewState(String moduleName, String moduleId) {
        this.moduleId = moduleId;
        this.moduleName = moduleName;
    }

    public void setSortOrder(int sortOrder) {
        try {
            this.sortOrder = sortOrder;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setSearchText(String searchText) {
        try {
            this.searchText = searchText;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public JSONArray[] getFilters() {
        return filters;
    }

    /**
     * Getters return the stored objects themselves, so a caller that modifies them changes this
     * state.
     */
    public Map<String, Map<String, String>> getLookupValues() {
        return lookupValues;
    }

    public String getModuleId() {
        return moduleId;
    }

    public String getModuleName() {
        return moduleName;
    }

    public JSONArray getRecords() {
        return records;
    }

    public String getViewName() {
        return viewName;
    }

    public Map<String, Map<String, String>> getPicklistValues() {
        return picklistValues;
    }

    public Map<String, Map<String, String>> getDependentValues() {
        return dependentValues;
    }

    public JSONArray getPendingRecords() {
        return pendingRecords;
    }

    public String getTitle() {
        return title;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public String getRecordsLabel() {
        return recordsLabel;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public String getSearchText() {
        return searchText;
    }

    public Map<String, Map<String, String>> getFieldChoices() {
        return fieldChoices;
    }

    public Map<String, Map<String, String>> getRelatedValues() {
        return relatedValues;
    }

    public String getQuery() {
        return query;
    }

    /**
     * Calling with no arguments stores an empty array; passing null stores null.
     */
    public void setFilters(JSONArray... filters) {
        try {
            this.filters = filters;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setQuery(String query) {
        try {
            this.query = query;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stores the caller's maps without copying. Dependent values are set separately through
     * setDependentValues.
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
     * The records and their label are always replaced together.
     */
    public void setRecords(JSONArray records,String reclabel) {
        try {
            this.records = records;
            this.recordsLabel = reclabel;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setViewName(String viewName) {
        try {
            this.viewName = viewName;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setDependentValues(Map<String, Map<String,String>> dependentValues){
        this.dependentValues=dependentValues;
    }

    public void setPendingRecords(JSONArray pendingRecords) {
        try {
            this.pendingRecords = pendingRecords;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setTitle(String title) {
        try {
            this.title = title;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setSelectedIndex(int selectedIndex) {
        try {
            this.selectedIndex = selectedIndex;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
