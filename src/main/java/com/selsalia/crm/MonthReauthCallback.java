/*
 * Retries a month request after reauthentication: stores the refreshed token, then calls
 * loadMonthEvents again with the month, year and selectToday flag kept by MonthEventsCallback.
 */
package com.selsalia.crm;

import com.selsalia.crm.network.AuthErrorHandler;

class MonthReauthCallback implements AuthErrorHandler.TokenRefreshCallback {
    final MonthEventsCallback callback;

    MonthReauthCallback(MonthEventsCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onTokenRefreshed(String newToken) {
        callback.calendar.recordActions.setToken(newToken);
        callback.calendar.loadMonthEvents(callback.month, callback.year, callback.selectToday);
    }
}
