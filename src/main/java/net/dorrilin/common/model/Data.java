/*
 * Creates and upgrades the SQLite database that holds organizations, feeds and articles, and hands
 * out ORMLite DAOs for them. processOrgAnonInfo carries a server response into storage. It writes
 * the organization and its feeds, then records which feeds each mash selects. It also resets each
 * such mash's entry-ID refresh time in the settings, so those entries are fetched again.
 */
package net.dorrilin.common.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's database, one table per model class.
 */
public class Data extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "data.db";
    /**
     * Raising this makes onUpgrade drop and rebuild every table in TABLES.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Feed comes before Article, which points at Feed through feedID.
     */
    private static final Class<?>[] TABLES = { Organization.class, Feed.class, Article.class };

    public Data(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            for (Class<?> table : TABLES) {
                TableUtils.createTableIfNotExists(connectionSource, table);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Unable to create the database", e);
        }
    }

    /**
     * The tables only cache what the server sends, so an upgrade starts them over.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            for (Class<?> table : TABLES) {
                // Passing true ignores errors, so a table that does not exist yet does not stop
                // the rebuild.
                TableUtils.dropTable(connectionSource, table, true);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Unable to upgrade the database", e);
        }
        onCreate(database, connectionSource);
    }

    public Dao<Article, Integer> getArticles() throws SQLException {
        return getDao(Article.class);
    }

    public Dao<Feed, Integer> getFeeds() throws SQLException {
        return getDao(Feed.class);
    }

    /**
     * Stores an organization's anonymous info: the organization, its feeds, each selected in its
     * mash, and the settings its screens read. Does nothing for null.
     */
    public static void processOrgAnonInfo(JSONObject json) {
        if (json == null) {
            return;
        }
        Data helper = PLApplication.getHelper();
        Map<String, Set<Integer>> selected = new HashMap<>();
        try {
            helper.getDao(Organization.class).createOrUpdate(
                    new Organization(json.optInt("organizationID"), json.optString("orgName"), json.optString("image")));
            JSONArray feeds = json.optJSONArray("feeds");
            for (int i = 0; feeds != null && i < feeds.length(); i++) {
                Feed feed = Feed.fromJSON(feeds.optJSONObject(i));
                // Feeds for which Feed.fromJSON returns null are skipped and left out of every
                // mash's selection.
                if (feed != null) {
                    helper.getDao(Feed.class).createOrUpdate(feed);
                    String mash = PLUtil.MashName(feed.getMashID());
                    if (!selected.containsKey(mash)) {
                        selected.put(mash, new HashSet<Integer>());
                    }
                    selected.get(mash).add(feed.getId());
                }
            }
        } catch (SQLException e) {
            // A database failure is only logged; the settings below are still written, with the
            // selections of any feeds handled before the failure.
            PLLog.error("Unable to store the organization info", e);
        }
        // The mash's entry IDs may be another organization's, so they are fetched anew.
        for (Map.Entry<String, Set<Integer>> mash : selected.entrySet()) {
            // A mash named M gets the setting "M_selected"; feeds with IDs 4 and 7 in M store {4,
            // 7}, replacing the old set, while mashes with no feed in this response keep theirs.
            SettingsManager.setIntegerSet(Setting.fromKey(mash.getKey() + "_selected"), mash.getValue());
            PLUtil.clearUpdatedTime(PLUtil.Resource.FEED_ENTRY_IDS, mash.getKey());
        }
        SettingsManager.setBoolean(Setting.LoginRequired, json.optBoolean("loginRequired"));
        String label = json.optString("samlSsoLabel");
        // Storing null removes the saved label, so a label that fails validateString clears any
        // old one.
        SettingsManager.setString(Setting.SamlSsoLabel, PLUtil.validateString(label) ? label : null);
    }
}
