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

    //endregion
}
