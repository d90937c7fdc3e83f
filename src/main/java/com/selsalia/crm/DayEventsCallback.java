package com.selsalia.crm;

import android.util.Log;

import com.selsalia.crm.network.ErrorType;
import com.selsalia.crm.network.GraphqlRequest;
import com.selsalia.crm.network.AuthErrorHandler;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Result of a day request. Events go to showEvents. On an authentication error the stored login
 * signs in again, and DayReauthCallback repeats the request with the new token.
 */
class DayEventsCallback implements GraphqlRequest.ResponseListener {
    final EventCalendarListener calendar;
    final String date;

    DayEventsCallback(EventCalendarListener calendar, String date) {
        this.calendar = calendar;
        this.date = date;
    }

    @Override
    public void onResponse(JSONObject response) {
        try {
            Log.d("Event details", response.toString());
            JSONObject data = response.getJSONObject("data");
            JSONArray events = data.getJSONObject("calendar_view").getJSONArray("events");
            calendar.showEvents(events);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Outside the try, so the spinner stops even when the response lacks the expected keys.
        calendar.swipeRefresh.setRefreshing(false);
    }

    @Override
    public void onError(String message, ErrorType errorType) {
        calendar.swipeRefresh.setRefreshing(false);
        if (errorType == ErrorType.AUTHENTICATION_ERROR){
            AuthErrorHandler handler = AuthErrorHandler.create(calendar.fragment.getContext(), new DayReauthCallback(this));
            handler.show();
        }
    }
}
