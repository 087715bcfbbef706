/*
 * Static entry point shared by the app's screens: init hands one logger and secure storage
 * provider to the backend, teleservice, card and notification managers, and must run before those
 * managers are used. It also holds the device id, looks up localized labels, drives background
 * card refresh for the card list screen, and parses and formats dates in a strict day/month/year
 * UTC form.
 */
package mc.gouv.spme.gvwa;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;

import mc.caisses_sociales.framework.util.Logger;

public class MainApplication {
    private static String deviceId;
    private static Logger l;
    private static SecureStorageProvider ssp;
    public static void init(Logger log, SecureStorageProvider sp) {
        l = log;
        ssp = sp;
        BackendConnectionManager.init(l);
        TeleservicesManager.init(l);
        CardManager.init(l, ssp);
        NotificationsManager.init(l, ssp);
    }

    static void resetLocale() {
        // Clears cached bundles so the next getLabel reloads labels for the current default
        // locale.
        ResourceBundle.clearCache();
    }
    static String getDeviceId() {
        return deviceId;
    }

    static void setDeviceId(String id) {
        deviceId = id;
    }

    static final double[][] locations =
            {
                    { 43.728385, 7.415502 },
            };

    /**
     * All cards needing refresh are flagged and the screen redrawn once, so every one shows as
     * refreshing; each refresh then runs in the background and triggers another redraw when done.
     */
    public static void onCreateScreen(CardListScreen card_screen) {
        List<Card> carte_list = CardManager.getInstalledCardList();
        for (Card c : carte_list) {
            c.setRefreshing(CardManager.needsRefresh(c.getPersistance()));
        }
        card_screen.redrawCards();
        for (final Card c : carte_list) {
            if (!c.isRefreshing())
                continue;
            card_screen.doInBackground(
                    () -> {
                        CardManager.refreshCard(c);
                        c.setRefreshing(false);
                    },
                    a -> {
                        a.redrawCards();
                    });
        }
    }
    public static String getLabel(String key) {
        // A missing key throws MissingResourceException.
        return ResourceBundle.getBundle("labels").getString(key);
    }
    private static final String DATE_FORMAT = "dd/MM/yyyy";
    static Date
    parseDate(String strDate)
            throws Exception
    {
        // Non-lenient parsing rejects impossible values such as day 31 in February instead of
        // rolling them into the next month.
        SimpleDateFormat s = new SimpleDateFormat(
                DATE_FORMAT, Locale.getDefault());
        s.setLenient(false);
        s.setTimeZone(TimeZone.getTimeZone("UTC"));
        return s.parse(strDate);
    }

    static String
    formatDate(Date d) {
        SimpleDateFormat s = new SimpleDateFormat(
                DATE_FORMAT, Locale.getDefault());
        s.setLenient(false);
        s.setTimeZone(TimeZone.getTimeZone("UTC"));
        return s.format(d);
    }
}
