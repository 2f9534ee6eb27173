/*
 * Lists the languages and countries the app offers and reads or changes the current ones. Codes
 * come from resource entry names through getIds and getCodes, and indexOf maps a code to its list
 * position. The language is applied as the default locale and in the Resources configuration, so
 * getCurrentLanguageCode follows the last setUserLanguage call. The country is read from the
 * stored user profile on each call, and setCountry saves it before notifying the shared listener
 * list.
 */
package com.dalnetix.drivesmart.util;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;

import com.dalnetix.drivesmart.Application;
import com.dalnetix.drivesmart.gu.R;
import com.dalnetix.drivesmart.model.UserProfile;
import com.dalnetix.drivesmart.persistence.Persistence;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The app's languages and countries. R.array.languages and R.array.countries list the string
 * resources language_&lt;code&gt; and country_&lt;code&gt;; the codes are taken from those names.
 * The language chosen is stored as the app locale ("en", or "en_hk" with a country); the country
 * chosen is stored in the user profile.
 */
public class UtilsLanguage {

    /**
     * Receives true when a new language was applied and false when the chosen one was already
     * current.
     */
    public interface ChangeLanguageCallback {
        void callback(boolean changed);
    }

    public interface CountryChangeListener {
        void onCountryChanged(String code);
    }

    /**
     * Static, so it is shared by all callers for the life of the process; a listener stays here
     * until removeCountryChangeListener is called.
     */
    private static final List<CountryChangeListener> countryListeners = new ArrayList<>();

    // ---- languages ----

    public static List<Integer> getLanguagesIds() {
        return getIds(R.array.languages);
    }

    public static String[] getLanguagesCodes() {
        return getCodes(R.array.languages, "language_");
    }

    /**
     * Position of the current language in the languages list (0 when it is not listed).
     */
    public static int getCurrentLanguageIndex() {
        // indexOf ignores case and falls back to 0, so with codes {"en","es"} and a current "fr"
        // the result is 0, the first language.
        return indexOf(getLanguagesCodes(), getCurrentLanguageCode());
    }

    /**
     * The two-letter code of the language the app shows.
     */
    public static String getCurrentLanguageCode() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * The language and, when a country is set, the country in upper case: "en" or "en_HK".
     */
    public static String getCurrentLanguageCountryCode() {
        String country = getCurrentCountryCode();
        // Example: language "en" and country "hk" give "en_HK"; with no country the result is just
        // "en".
        return country.isEmpty() ? getCurrentLanguageCode() : getCurrentLanguageCode() + "_" + country.toUpperCase(Locale.US);
    }

    /**
     * Applies the stored locale or, on first start, the device's language when the app offers it,
     * else the first language of the list.
     */
    public static void initDefaultLanguage() {
        String locale = Persistence.getAppLocale();
        // No stored locale: the device language is used if listed; otherwise indexOf gives 0, so a
        // device in "fr" with codes {"en","es"} gets "en".
        if (locale == null) {
            String[] codes = getLanguagesCodes();
            String device = Locale.getDefault().getLanguage();
            locale = codes[indexOf(codes, device)];
        }
        setUserLanguage(locale);
    }

    /**
     * Sets and stores the app locale, "ll" or "ll_cc".
     */
    public static void setUserLanguage(String locale) {
        if (locale == null) {
            // initDefaultLanguage always calls back here with a non-null code, so this recursion
            // ends after one round.
            initDefaultLanguage();
            return;
        }
        Persistence.setAppLocale(locale);
        String[] parts = locale.split("_");
        // "en_hk" splits into "en" and "hk" and becomes Locale("en", "HK"); a plain "en" gives a
        // locale without country.
        Locale l = parts.length > 1 ? new Locale(parts[0], parts[1].toUpperCase(Locale.US)) : new Locale(parts[0]);
        Locale.setDefault(l);
        updateConfiguration(Application.getContext().getResources(), l);
    }

    /**
     * Sets the language chosen in the activity and tells the callback whether it changed.
     */
    public static void setUserLanguage(String language, Activity activity, ChangeLanguageCallback callback) {
        // Only the language part is compared with the current default, so choosing the same
        // language again skips the update.
        boolean changed = !language.equals(getCurrentLanguageCode());
        if (changed) {
            setUserLanguage(language);
            // The activity's Resources are updated too, besides the application's inside
            // setUserLanguage, so the activity's strings switch as well.
            updateConfiguration(activity.getResources(), Locale.getDefault());
        }
        callback.callback(changed);
    }

    private static void updateConfiguration(Resources res, Locale locale) {
        // Works on a copy of the current configuration, keeping its other fields, and hands it
        // back through updateConfiguration.
        Configuration config = new Configuration(res.getConfiguration());
        config.locale = locale;
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    // ---- countries ----

    public static boolean isMultiCountry() {
        return getCountriesCodes().length > 1;
    }

    public static List<Integer> getCountriesIds() {
        return getIds(R.array.countries);
    }

    public static String[] getCountriesCodes() {
        return getCodes(R.array.countries, "country_");
    }

    /**
     * Position of the current country in the countries list (0 when none is set).
     */
    public static int getCurrentCountryIndex() {
        return indexOf(getCountriesCodes(), getCurrentCountryCode());
    }

    /**
     * The country chosen (lower case), the only one of a single-country build, or "" when none
     * is chosen yet.
     */
    public static String getCurrentCountryCode() {
        String country = Persistence.getUserProfile().getCountry();
        if (country != null && !country.isEmpty()) {
            return country.toLowerCase(Locale.US);
        }
        String[] codes = getCountriesCodes();
        // Example: with codes {"hk"} and nothing stored the result is "hk"; with {"hk","mo"} it is
        // "".
        return codes.length == 1 ? codes[0] : "";
    }

    /**
     * The country whose legal texts apply to this app: the current country.
     */
    public static String getCountryByAppId() {
        return getCurrentCountryCode();
    }

    /**
     * Stores the country in the user profile and tells the listeners.
     */
    public static void setCountry(String code) {
        UserProfile user = Persistence.getUserProfile();
        // The code is stored as given; getCurrentCountryCode lower-cases it when reading.
        user.setCountry(code);
        // Saved before the listeners run, so a listener calling getCurrentCountryCode already sees
        // the new country.
        Persistence.saveUserProfile(user);
        // Iterates over a copy so a listener may add or remove listeners during the call without a
        // ConcurrentModificationException.
        for (CountryChangeListener listener : new ArrayList<>(countryListeners)) {
            listener.onCountryChanged(code);
        }
    }

    public static void addCountryChangeListener(CountryChangeListener listener) {
        countryListeners.add(listener);
    }

    public static void removeCountryChangeListener(CountryChangeListener listener) {
        countryListeners.remove(listener);
    }

    // ---- lists ----

    private static List<Integer> getIds(int arrayId) {
        // The TypedArray must be recycled after use, which happens once all ids are read.
        TypedArray array = Application.getContext().getResources().obtainTypedArray(arrayId);
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            ids.add(array.getResourceId(i, 0));
        }
        array.recycle();
        return ids;
    }

    private static String[] getCodes(int arrayId, String prefix) {
        Resources res = Application.getContext().getResources();
        List<Integer> ids = getIds(arrayId);
        String[] codes = new String[ids.size()];
        for (int i = 0; i < codes.length; i++) {
            // The entry name minus the prefix is the code: "language_en" gives "en" and
            // "country_hk" gives "hk".
            codes[i] = res.getResourceEntryName(ids.get(i)).substring(prefix.length());
        }
        return codes;
    }

    private static int indexOf(String[] codes, String code) {
        for (int i = 0; i < codes.length; i++) {
            if (codes[i].equalsIgnoreCase(code)) {
                return i;
            }
        }
        // A code that is not found, null or empty included, yields the first position rather than
        // -1.
        return 0;
    }
}
