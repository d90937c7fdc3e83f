/*
 * Holds one calendar record as four strings read through getters; the event count is kept as text,
 * not as a number.
 */
package com.selsalia.crm.model.entity;

public class CalendarEntity  {

    private String firstDay;
    private String moduleName;
    private String eventDetails;
    private String eventCount;

    public String getEventCount() {
        return eventCount;
    }

    public String getEventDetails() {
        return eventDetails;
    }

    public String getFirstDay() {
        return firstDay;
    }

    public String getModuleName() {
        return moduleName;
    }
}
