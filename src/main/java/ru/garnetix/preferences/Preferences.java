package ru.garnetix.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.Locale;

import ru.garnetix.Garnetix;
import ru.garnetix.migration.entity.User;
import ru.garnetix.migration.entity.retrofit.response.UserResponse;

/**
 * The user's settings and session, kept in shared preferences.
 */
public class Preferences {

    private static Preferences instance;

    private final Context context;
    private final SharedPreferences prefs;
    private final Gson gson = new Gson();

    private Preferences(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("garnetix", Context.MODE_PRIVATE);
    }

    public static synchronized Preferences getInstance() {
        Context app = Garnetix.getAppContext();
        if (instance == null || instance.context != app) instance = new Preferences(app);
        return instance;
    }

    public boolean isUserAuthenticated() {
        String token = getToken();
        return token != null && !token.isEmpty();
    }

    /** Set once the main screen has been reached; until then the app starts with sign-in. */
    public boolean isStarted() {
        return prefs.getBoolean("started", false);
    }

    public void setStarted(boolean started) {
        prefs.edit().putBoolean("started", started).apply();
    }

    /** The ISO code of the country chosen for phone numbers and login types. */
    public String getCheckedCountryCode() {
        return prefs.getString("country", Locale.getDefault().getCountry());
    }

    public void setCheckedCountryCode(String iso) {
        prefs.edit().putString("country", iso).apply();
    }

    public String getAppLang() {
        return prefs.getString("lang", Locale.getDefault().getLanguage());
    }

    public void setAppLang(String lang) {
        prefs.edit().putString("lang", lang).apply();
    }

    public Locale getAppLocale() {
        return new Locale(getAppLang());
    }

    public String getToken() {
        return prefs.getString("token", "");
    }

    public void setToken(String token) {
        prefs.edit().putString("token", token).apply();
    }

    public String getDeviceToken() {
        return prefs.getString("device_token", null);
    }

    public void setDeviceToken(String token) {
        prefs.edit().putString("device_token", token).apply();
    }

    public User getUser() {
        User user = gson.fromJson(prefs.getString("user", null), User.class);
        return user != null ? user : new User();
    }

    public void setUser(User user) {
        prefs.edit().putString("user", gson.toJson(user)).apply();
    }

    public UserResponse getUserResponse() {
        return gson.fromJson(prefs.getString("user_response", null), UserResponse.class);
    }

    /** A sign-in answer: the user and its session token are kept. */
    public void setUserResponse(UserResponse response) {
        prefs.edit().putString("user_response", gson.toJson(response)).apply();
        User user = response.getData();
        setUser(user);
        if (user.getToken() != null) setToken(user.getToken());
    }

    public void logout() {
        prefs.edit().remove("user").remove("user_response").remove("token").apply();
    }

    /** 1 = Monday, 2 = Sunday, anything else the region's default. */
    public int getCurrentStartDayOfWeek() {
        return prefs.getInt("start_day", 0);
    }

    public void setCurrentStartDayOfWeek(int day) {
        prefs.edit().putInt("start_day", day).apply();
    }

    public boolean isNeedUpdateVersion() {
        return prefs.getBoolean("need_update", false);
    }

    public void setNeedUpdateVersion(boolean need) {
        prefs.edit().putBoolean("need_update", need).apply();
    }

    public boolean isUpdateDialogShow() {
        return prefs.getBoolean("update_dialog", false);
    }

    public void setUpdateDialogShow(boolean show) {
        prefs.edit().putBoolean("update_dialog", show).apply();
    }
}
