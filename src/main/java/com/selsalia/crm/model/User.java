/*
 * Holds one user's login data as a plain value: the constructor sets the four strings once,
 * nothing changes them afterwards, and none of them is checked for null or empty.
 */
package com.selsalia.crm.model;

/**
 * The signed-in user's server URL, username, password and token, stored as strings.
 */
public class User {
    /**
     * Starts at 0 because the constructor takes no id; only setId changes it.
     */
    private long id = 0;
    private String url;
    private String username;
    private String password;
    private String token;

    public User(String url, String username, String password, String token) {
        this.url = url;
        this.username = username;
        this.password = password;
        this.token = token;
    }

    public long getId() {
        return id;
    }

    public String getPassword() {
        return password;
    }

    public String getToken() {
        return token;
    }

    public String getUrl() {
        return url;
    }

    public String getUsername() {
        return username;
    }

    public void setId(long id) {
        this.id = id;
    }

}
