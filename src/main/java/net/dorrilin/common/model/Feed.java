/*
 * Maps the ORMLite Feed table row for an organization's feed and builds rows from server JSON. The
 * one-argument fromJSON looks up the owning Organization in the database by organizationID and
 * hands it to the two-argument fromJSON, which copies the fields. A missing organization yields
 * null instead of a Feed. getTypeImageResource maps a feed type string to its icon drawable.
 */
package net.dorrilin.common.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLFilter;
import net.dorrilin.common.R;

import org.json.JSONObject;

/**
 * Rows are keyed by the "_id" column, which fromJSON fills from the JSON feedID.
 */
@DatabaseTable(tableName = "Feed")
public class Feed implements PLFilter.PLFilterable, BasicInfo {

    //region *** Columns ***

    @DatabaseField(columnName = "_id", id = true)
    private int id;

    @DatabaseField
    private String name;

    @DatabaseField
    private String url;

    /**
     * Declared as Integer, but fromJSON fills it with optInt, which stores 0 rather than null when
     * mashID is absent.
     */
    @DatabaseField
    private Integer mashID;

    @DatabaseField
    private String type;

    /**
     * Stored as the organizationID foreign key. foreignAutoRefresh loads the full Organization
     * when a Feed is read from the database.
     */
    @DatabaseField(columnName = "organizationID", foreign = true, foreignAutoRefresh = true)
    private Organization organization;

    //endregion

    //region *** Overrides ***

    @Override
    public String toString() {
        return String.format("<Feed:%s>", id);
    }

    @Override
    public String getFilterString() {
        return name;
    }

    //endregion

    //region *** Constructors ***

    /**
     * JSON:
     * "feedID", "organizationID", "name", "url", "mashID", "type"
     */
    public static Feed fromJSON(JSONObject obj) {
        // optInt yields 0 when organizationID is missing, so the lookup then asks for Organization
        // 0. A null result there makes this method return null.
        Integer orgID = obj.optInt("organizationID");
        Organization org = DatabaseUtil.queryForId(Organization.class, orgID);
        return fromJSON(obj, org);
    }

    //endregion

    //region *** Public Functions ***

    // FUTURE don't use hard coded strings
    public static int getTypeImageResource(String type) {
        // A switch on a String throws NullPointerException when type is null. Any unlisted type,
        // such as "BLOG", gets the default icon.
        switch (type) {
            case "TWITTER":
                return R.drawable.ic_twitter_new2;
            case "FACEBOOK":
                return R.drawable.ic_facebook_new;
            case "YOUTUBE":
                return R.drawable.ic_youtube_new;
            case "INSTAGRAM":
                return R.drawable.ic_instagram_small;
            case "FLICKR":
                return R.drawable.ic_flickr_small;
            case "RSS":
                return R.drawable.ic_rss;
            case "SCHOOLWIRES":
                return R.drawable.ic_website_new;
            default:
                return R.drawable.ic_parentlink_small;
        }
    }

    public static Feed fromJSON(JSONObject json, Organization organization) {
        // Returning null here means every Feed this method builds has an organization, so callers
        // must check for null.
        if (organization == null) {
            return null;
        }
        Feed feed = new Feed();
        // Missing keys become 0 or "" through optInt and optString, not null.
        feed.id           = json.optInt("feedID");
        feed.name         = json.optString("name");
        feed.url          = json.optString("url");
        feed.mashID       = json.optInt("mashID");
        feed.type         = json.optString("type");

        feed.organization = organization;

        return feed;
    }

    //endregion

    //region *** PLFilterable Implementation ***

    @Override
    public int getId() {
        return id;
    }

    //endregion

    //region *** BasicInfo Implementation ***

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Organization getOrganization() {
        return organization;
    }
    //endregion

    //region *** Getters/Setters ***

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOrganization(Organization organization) {
        this.organization = organization;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Integer getMashID() {
        return mashID;
    }

    //endregion

}
