package com.selsalia.crm;

import android.util.Log;

import com.selsalia.crm.network.ErrorType;
import com.selsalia.crm.network.GraphqlRequest;
import com.selsalia.crm.network.AuthErrorHandler;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Result of a month request. Keeps the request's month, year and selectToday flag so
 * MonthReauthCallback can repeat it after reauthentication. On success the spinner is stopped by
 * onMonthEventsLoaded. On error, or a reply without the events, it is stopped here.
 */
class MonthEventsCallback implements GraphqlRequest.ResponseListener {
    final EventCalendarListener calendar;
    final Boolean selectToday;
    final int month;
    final int year;

    MonthEventsCallback(EventCalendarListener calendar, Boolean selectToday, int month, int year) {
        this.calendar = calendar;
        this.selectToday = selectToday;
        this.month = month;
        this.year = year;
    }

    @Override
    public void onResponse(JSONObject response) {
        try {
            JSONArray monthEvents = response
                    .getJSONObject("data")
                    .getJSONObject("calendar_view").getJSONArray("events");

            Log.d("calendar event", monthEvents.toString());

            calendar.onMonthEventsLoaded(monthEvents, selectToday);
        } catch (Exception e) {
            e.printStackTrace();
            calendar.swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    public void onError(String message, ErrorType errorType) {
        calendar.swipeRefresh.setRefreshing(false);
        if (errorType == ErrorType.AUTHENTICATION_ERROR){
            AuthErrorHandler handler = AuthErrorHandler.create(calendar.fragment.getContext(), new MonthReauthCallback(this));
            handler.show();
        }
    }
}
