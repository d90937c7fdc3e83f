/*
 * Stores the refreshed token through the fragment's listener, then reloads the same module's
 * filters, which restarts its load chain.
 */
package com.selsalia.crm;

import com.selsalia.crm.network.AuthErrorHandler;

class FiltersReauthCallback implements AuthErrorHandler.TokenRefreshCallback {

    final FiltersCallback callback;

    FiltersReauthCallback(FiltersCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onTokenRefreshed(String newToken) {
        callback.fragment.listener.setToken(newToken);
        callback.fragment.loadFilters(callback.module);
    }
}
