package net.dorrilin.common;

/**
 * The name of a stored setting. The fixed ones are listed here; fromKey names the ones built at
 * run time, such as a mash's selected sources.
 */
public class Setting {

    public static final Setting VirtualHost = new Setting("virtualHost");
    public static final Setting LoginID = new Setting("loginID");
    public static final Setting AuthToken = new Setting("authToken");
    public static final Setting ApiScheme = new Setting("apiScheme");
    public static final Setting DirectoryHost = new Setting("directoryHost");
    public static final Setting LoginRequired = new Setting("loginRequired");
    public static final Setting SamlSsoLabel = new Setting("samlSsoLabel");
    public static final Setting OrgName = new Setting("orgName");
    public static final Setting MyAccountID = new Setting("myAccountID");
    public static final Setting Permissions = new Setting("permissions");
    public static final Setting RoleTypes = new Setting("roleTypes");
    public static final Setting ReachDomainUrl = new Setting("reachDomainUrl");

    private final String key;

    private Setting(String key) {
        this.key = key;
    }

    public static Setting fromKey(String key) {
        return new Setting(key);
    }

    public String getKey() {
        return key;
    }
}
