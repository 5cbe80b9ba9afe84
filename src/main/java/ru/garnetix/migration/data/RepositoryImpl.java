/*
 * City and phone codes are stored as Gson JSON strings in the "garnetix_repository" shared
 * preferences and parsed again on each read, so every getter call returns a new object, and a
 * missing value falls back to an empty default. The last location lives only in the memory of the
 * one shared instance. seedPreferencesCodes fills the codes cache that getMobileCodes reads.
 */
package ru.garnetix.migration.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import io.reactivex.Completable;
import ru.garnetix.Garnetix;
import ru.garnetix.migration.entity.City;
import ru.garnetix.migration.entity.MobileCode;

/**
 * The repository: the server's calls (RepositoryBase) and the city, phone codes and location kept
 * on the device.
 */
public class RepositoryImpl extends RepositoryBase implements Repository {

    /**
     * Created when the class loads. RepositoryBase's delegation binds here to
     * RetrofitManager.service, a proxy that builds its clients on the first call.
     */
    public static final RepositoryImpl instance = new RepositoryImpl();

    private final Gson gson = new Gson();
    private LatLng lastGeoPoint = new LatLng(0.0, 0.0);

    public static RepositoryImpl getInstance() {
        return instance;
    }

    private SharedPreferences prefs() {
        return Garnetix.getAppContext().getSharedPreferences("garnetix_repository", Context.MODE_PRIVATE);
    }

    @Override
    public City getCity() {
        // With no saved city, Gson turns the null string into null, and a new City with id 0 is
        // returned.
        City city = gson.fromJson(prefs().getString("city", null), City.class);
        return city != null ? city : new City();
    }

    @Override
    public void setCity(City city) {
        prefs().edit().putString("city", gson.toJson(city)).apply();
    }

    @Override
    public List<MobileCode> getMobileCodes() {
        // The TypeToken keeps the element type; without it Gson would fill the list with maps
        // instead of MobileCode objects.
        List<MobileCode> codes = gson.fromJson(prefs().getString("codes", null),
                new TypeToken<List<MobileCode>>() {}.getType());
        return codes != null ? codes : new ArrayList<>();
    }

    @Override
    public Completable seedPreferencesCodes() {
        return loadMobileCodes()
                .doOnNext(response -> {
                    // A response flagged as an error leaves the earlier cache in place.
                    // ignoreElements then drops the response, so subscribers see only completion
                    // or failure.
                    if (!response.isError()) prefs().edit().putString("codes", gson.toJson(response.getData())).apply();
                })
                .ignoreElements();
    }

    @Override
    public String getRegion() {
        return Locale.getDefault().getCountry();
    }

    @Override
    public boolean isDarkTheme() {
        int mode = Garnetix.getAppContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return mode == Configuration.UI_MODE_NIGHT_YES;
    }

    @Override
    public LatLng getLastGeoPoint() {
        return lastGeoPoint;
    }

    @Override
    public void setLastGeoPoint(LatLng point) {
        lastGeoPoint = point;
    }
}
