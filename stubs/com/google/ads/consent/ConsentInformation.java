// Stand-in for the consent SDK's ConsentInformation (an ad-consent service, not served here). It
// keeps the consent status in the application's SharedPreferences and places the device by the
// country of its locale; it asks no server.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Arrays;
import java.util.List;

public class ConsentInformation {
    private static final String PREFERENCES = "consent_information";
    private static final String KEY_STATUS = "consent_status";
    // The countries of the European Economic Area.
    private static final List<String> EEA_COUNTRIES = Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IS", "IE",
            "IT", "LV", "LI", "LT", "LU", "MT", "NL", "NO", "PL", "PT", "RO", "SK", "SI", "ES", "SE");

    private static ConsentInformation instance;
    private final Context context;

    private ConsentInformation(Context context) {
        this.context = context;
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new ConsentInformation(application);
        }
        return instance;
    }

    /**
     * Ignores publisherIds and calls the listener before returning, whereas the SDK asks its
     * server and calls back later. ConsentTest's nextUpdate reads its result only because of this.
     */
    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        ConnectivityManager connectivity =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            listener.onFailedToUpdateConsentInfo("No network connection.");
            return;
        }
        String stored = preferences().getString(KEY_STATUS, ConsentStatus.UNKNOWN.name());
        listener.onConsentInfoUpdated(ConsentStatus.valueOf(stored));
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        String country = context.getResources().getConfiguration().locale.getCountry();
        return country.isEmpty() || EEA_COUNTRIES.contains(country);
    }

    public void reset() {
        preferences().edit().clear().apply();
    }

    void setConsentStatus(ConsentStatus status) {
        preferences().edit().putString(KEY_STATUS, status.name()).apply();
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
