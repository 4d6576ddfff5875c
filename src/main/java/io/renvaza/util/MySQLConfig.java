/*
 * Database settings that Gson reads from JSON with the keys host, port, user, password and
 * database; a missing key leaves null or 0.
 */
package io.renvaza.util;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class MySQLConfig {
    @SerializedName("host") private String mHost;
    @SerializedName("port") private int mPort;
    @SerializedName("user") private String mUser;
    @SerializedName("password") private String mPassword;
    @SerializedName("database") private String mDatabase;

    public static MySQLConfig parseJSON(String json) {
        return new Gson().fromJson(json, MySQLConfig.class);
    }

    public String getHost() {
        return mHost;
    }

    String getUrl() {
        return "jdbc:mariadb://" + mHost + ":" + mPort + "/" + mDatabase;
    }

    String getUser() {
        return mUser;
    }

    String getPassword() {
        return mPassword;
    }
}
