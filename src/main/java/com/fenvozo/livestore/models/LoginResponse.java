package com.fenvozo.livestore.models;

import com.google.gson.annotations.SerializedName;

/** Body of the Xtream login call (player_api.php with username and password). */
public class LoginResponse {
    private LoginModel user_info;
    @SerializedName("server_info")
    private ServerModel serverModel;

    public LoginModel getUser_info() {
        return user_info;
    }

    public ServerModel getServerModel() {
        return serverModel;
    }
}
