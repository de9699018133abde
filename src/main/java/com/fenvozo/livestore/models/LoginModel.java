package com.fenvozo.livestore.models;

/**
 * The account part ("user_info") of the Xtream login answer. Kept as text so that numbers and
 * strings from different panels both read; saved as JSON under "login_models".
 */
public class LoginModel {
    private String username;
    private String password;
    private String message;
    private String auth;
    private String status;
    private String exp_date;
    private String is_trial;
    private String active_cons;
    private String created_at;
    private String max_connections;

    /** "Active" for a usable account; anything else means expired, banned or disabled. */
    public String getStatus() {
        return status;
    }
}
