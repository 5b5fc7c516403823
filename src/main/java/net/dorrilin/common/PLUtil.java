package net.dorrilin.common;

/**
 * Helpers shared by every screen.
 */
public class PLUtil {

    //region *** Session ***

    public static String getVirtualHost() {
        return SettingsManager.getString(Setting.VirtualHost, null);
    }

    public static String getLoginID() {
        return SettingsManager.getString(Setting.LoginID, null);
    }

    public static String getAuthToken() {
        return SettingsManager.getString(Setting.AuthToken, null);
    }

    public static void setAuthToken(String token) {
        SettingsManager.setString(Setting.AuthToken, token);
    }

    //endregion

    //region *** Mashes ***

    /**
     * The name under which a mash's settings are kept; mash 1 is the news.
     */
    public static String MashName(int mashID) {
        return mashID == 1 ? "news" : "mash" + mashID;
    }

    //endregion

    //region *** Validation ***

    public static boolean validateString(String value) {
        return value != null && value.trim().length() > 0;
    }

    //endregion
}
