package com.selsalia.crm.network;

/**
 * Why a request failed: AUTHENTICATION_ERROR for HTTP 401/403, TIMED_OUT for network errors and
 * other non-2xx answers, JSON_ERROR for a body that is not a JSON object, UNKNOWN_ERROR when the
 * device has no connection.
 */
public enum ErrorType {
    AUTHENTICATION_ERROR, TIMED_OUT, JSON_ERROR, UNKNOWN_ERROR
}
