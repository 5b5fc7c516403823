/*
 * Maps one feed entry between the server's JSON and a local ORMLite table. fromJSON builds a row
 * from a JSON object and the Feed it belongs to, and the getters read it back. The row's key is
 * the server's id, so the same id always names the same row.
 */
package net.dorrilin.common.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

import net.dorrilin.common.DateUtil;

import org.json.JSONObject;

/**
 * An entry of a feed. Primary key _id comes from the JSON id.
 */
@DatabaseTable(tableName = "FeedEntry")
public class Article {

    /**
     * Both postedDate and modified are parsed with this pattern: four-digit year, month, day, then
     * 24-hour time to the second.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    //region *** Columns ***

    @DatabaseField(columnName = "_id", id = true)
    private int id;

    /**
     * Stores only the feed's id in feedID; foreignAutoRefresh loads the whole Feed whenever an
     * article is read from the table.
     */
    @DatabaseField(columnName = "feedID", foreign = true, foreignAutoRefresh = true)
    private Feed feed;

    /**
     * DATE_LONG keeps the date as a millisecond count, so rows sort and compare by number.
     */
    @DatabaseField(columnName = "postedDate", dataType = DataType.DATE_LONG)
    private Date posted;

    @DatabaseField(dataType = DataType.DATE_LONG)
    private Date modified;

    @DatabaseField
    private String title;

    @DatabaseField
    private String author;

    @DatabaseField
    private String text;

    @DatabaseField
    private String link;

    @DatabaseField
    private String imageURL;

    @DatabaseField
    private String thumbnailURL;

    //endregion

    //region *** Constructors ***

    /**
     * JSON:
     * "id", "feedID", "postedDate", "modified", "title", "author", "text", "link", "imageURL",
     * "thumbnailURL"
     */
    public static Article fromJSON(JSONObject json, Feed feed) {
        Article article = new Article();
        article.id = json.optInt("id");
        // The feed comes from the caller, not from the JSON feedID field.
        article.feed = feed;
        article.posted = DateUtil.parseDateTime(json.optString("postedDate"), DATE_FORMAT);
        article.modified = DateUtil.parseDateTime(json.optString("modified"), DATE_FORMAT);
        article.title = json.optString("title");
        article.author = json.optString("author");
        article.text = json.optString("text");
        article.link = json.optString("link");
        article.imageURL = json.optString("imageURL");
        article.thumbnailURL = json.optString("thumbnailURL");
        return article;
    }

    //endregion

    //region *** Getters ***

    public int getId() {
        return id;
    }

    public Feed getFeed() {
        return feed;
    }

    public Date getPosted() {
        return posted;
    }

    public Date getModified() {
        return modified;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public String getText() {
        return text;
    }

    public String getLink() {
        return link;
    }

    public String getImageURL() {
        return imageURL;
    }

    public String getThumbnailURL() {
        return thumbnailURL;
    }

    //endregion
}
