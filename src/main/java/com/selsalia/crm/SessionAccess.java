/*
 * Gives access to the auth token and the server base URL.
 */
package com.selsalia.crm;

public interface SessionAccess {
    void setToken(String token);
    String getToken();
    String getBaseUrl();
}
