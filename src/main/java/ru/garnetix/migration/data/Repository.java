package ru.garnetix.migration.data;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import io.reactivex.Completable;
import ru.garnetix.migration.data.network.GarnetixService;
import ru.garnetix.migration.entity.City;
import ru.garnetix.migration.entity.MobileCode;

/**
 * The data the screens use: the server's calls and what the app keeps between them.
 */
public interface Repository extends GarnetixService {

    /** The chosen city (id 0: not resolved yet). */
    City getCity();

    void setCity(City city);

    /** The countries' phone codes, cached after the first load. */
    List<MobileCode> getMobileCodes();

    /** Loads the phone codes from the server into the cache. */
    Completable seedPreferencesCodes();

    /** The device's region, an ISO country code. */
    String getRegion();

    boolean isDarkTheme();

    /** The last location the lists were loaded for. */
    LatLng getLastGeoPoint();

    void setLastGeoPoint(LatLng point);
}
