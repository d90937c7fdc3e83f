/*
 * Retries a day request after reauthentication: stores the refreshed token on the shared
 * callbacks, then reloads the same date through EventCalendarListener.
 */
package com.selsalia.crm;

import com.selsalia.crm.network.AuthErrorHandler;

class DayReauthCallback implements AuthErrorHandler.TokenRefreshCallback {
    final DayEventsCallback callback;

    DayReauthCallback(DayEventsCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onTokenRefreshed(String newToken) {
        callback.calendar.recordActions.setToken(newToken);
        callback.calendar.loadDayEvents(callback.date);
    }
}
