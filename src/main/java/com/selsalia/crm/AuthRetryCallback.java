package com.selsalia.crm;

import com.selsalia.crm.network.AuthErrorHandler;

/**
 * After a new token, stores it and reloads the filters for the same module.
 */
class AuthRetryCallback implements AuthErrorHandler.TokenRefreshCallback {

    final FiltersCallback callback;

    AuthRetryCallback(FiltersCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onTokenRefreshed(String newToken) {
        callback.fragment.listener.setToken(newToken);
        callback.fragment.loadFilters(callback.module);
    }
}
