/*
 * Login answer that DemoApi fills with Gson. The fields are named after the JSON keys and need no
 * setters, because Gson writes fields directly.
 */
package io.rong.app.model;

public class User {
    private String access_token;
    private String token_type;
    private String refresh_token;
    private String userId;

    public String getAccess_token() {
        return access_token;
    }

    public String getToken_type() {
        return token_type;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public String getUserId() {
        return userId;
    }
}
