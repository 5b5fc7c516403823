/*
 * Shows the news stream as a list of article cards with ads mixed in, paged 20 articles at a time.
 * onCreateView loads the ads first, and only their callback, on success or error, calls
 * loadFeedIDs. That method either runs FetchArticleIDs to pull a fresh ID list from the server or
 * goes straight to loadFeedEntries, which reads the stored list and starts FetchArticles.
 * FetchArticles fills the local database from the API and hands the page to MashAdapter, whose
 * binding of the last row starts the next page. The shared state is articleIDs, loading,
 * keepLoading and the two task fields, all set on the UI thread outside doInBackground.
 */
package com.melnofen.community.fillmorecsd;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.LruCache;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.DateUtil;
import net.dorrilin.common.PLActivity;
import net.dorrilin.common.PLBitmapCache;
import net.dorrilin.common.PLBitmapLoader;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.SocialMediaParams;
import net.dorrilin.common.model.Advertisement;
import net.dorrilin.common.model.Article;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.Feed;
import net.dorrilin.common.model.StreamItem;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.widget.ListRecyclerView;
import net.dorrilin.widget.MashEntry;
import net.dorrilin.widget.ProfileIcon;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment for one mash, chosen by mashID. Its view is a ViewFlipper that switches between the
 * stream layout and an empty-message view.
 */
public class NewsNew extends Fragment {

    /**
     * Ordered entry IDs for the mash, read from the settings key mashName + "_entries". Each page
     * is a slice of this list that starts at the number of articles already in the adapter.
     */
    public List<Integer> articleIDs = new ArrayList<Integer>();

    /**
     * Set to 1 in onCreateView. mashName is derived from it and prefixes the settings keys used
     * below.
     */
    public int mashID;
    public String mashName;

    private ViewFlipper viewFlipper;
    private MenuItem refresh;
    public ListRecyclerView streamListView;
    public MashAdapter articleAdapter;
    private LinearLayout loadingView;
    private ViewGroup bottomLoadingBar;
    private RelativeLayout streamView;
    private TextView emptyView;

    /**
     * The current page task. It is cancelled before a new one is created, and a cancelled
     * AsyncTask skips onPostExecute, so the old task does not apply its page.
     */
    public FetchArticles loadArticles;
    private FetchArticleIDs loadArticleIDs;

    // ad info
    public List<Advertisement> ads;
    /**
     * Ads per position rule for the NEWS location, as given to PLUtil.generateAdvertisementIndex.
     * A value of 0 turns ad insertion off in insertAds.
     */
    public int adFrequency;

    /**
     * Fragment-level bitmap cache. clearCachedBitmaps empties it together with the adapter's own
     * cache.
     */
    private LruCache<String, Bitmap> cache = PLBitmapCache.buildCache();

    /**
     * Set by FetchArticleIDs from the server response. It is null until such a response has been
     * read, and JSONObject.optString gives an empty string rather than null when the key is
     * missing.
     */
    public String maxAge;

    /**
     * Cleared when a page comes back with no articles. After that, binding the last row no longer
     * starts another page.
     */
    public boolean keepLoading = true;
    /**
     * True between startLoading and stopLoading. It blocks repeated startLoading work and paging
     * from onBindViewHolder while a page loads.
     */
    public boolean loading = false;
    private boolean needsRefresh = false;

    private DateTime pageDateTime = null;

    private List<StreamItem.CreateOrUpdateTask> saveStreamTasks = new ArrayList<StreamItem.CreateOrUpdateTask>();

    private Map<String, Set<Object>> tiebreakerIDs = new HashMap<String, Set<Object>>();

    /**
     * Called from onLowMemory. The adapter may be null after loadFeedIDs drops it, hence the
     * check.
     */
    private void clearCachedBitmaps() {
        cache.evictAll();
        if (articleAdapter != null) { articleAdapter.cache.evictAll(); }
    }

    private Bitmap getCachedBitmap(String url) {
        return cache.get(url);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root must be a ViewFlipper. Screens are switched with
        // setDisplayedChild(indexOfChild(...)) on its children.
        viewFlipper = (ViewFlipper) inflater.inflate(R.layout.layout_news_new, container, false);

        if (viewFlipper != null) {
            streamListView = viewFlipper.findViewById(android.R.id.list);
            loadingView = viewFlipper.findViewById(R.id.loading_overlay);
            streamView = viewFlipper.findViewById(R.id.stream_layout);
            bottomLoadingBar = viewFlipper.findViewById(R.id.loading_bar);
            emptyView = viewFlipper.findViewById(android.R.id.empty);

            // The bottom bar shows straight away because feed loading waits for the ad request to
            // finish.
            bottomLoadingBar.setVisibility(View.VISIBLE);

            // mashName is used for the "_selected" and "_entries" settings keys and as the key for
            // the FEED_ENTRY_IDS staleness check.
            mashID = 1;
            mashName = PLUtil.MashName(mashID);
            // An empty adapter goes in at once so the list has an adapter before any data arrives.
            articleAdapter = new MashAdapter();

            streamListView.setAdapter(articleAdapter);

            // reset ad impressions
            Api.clearAdImpressions();

            // load ads
            Advertisement.loadAdvertisementsFromServer(new net.dorrilin.common.PLUtil.Callback<List<Advertisement>>() {
                @Override
                public void onSuccess(List<Advertisement> result) {
                    ads = result;

                    adFrequency = Advertisement.getFrequency(Advertisement.Location.NEWS);

                    // The order is shuffled because insertAds walks the ads by index modulo their
                    // count. Each creation of the view then rotates them differently.
                    Collections.shuffle(NewsNew.this.ads);

                    loadFeedIDs();
                }

                @Override
                public void onError(Exception e) {
                    PLLog.error(getActivity(), "Error fetching ads", e);
                    loadFeedIDs();
                }
            }, Advertisement.Location.NEWS,"news");
        }

        return viewFlipper;
    }

    /**
     * The entry point for a full reload, called after ads load and from the Refresh menu item. It
     * returns without doing anything if the view was never created.
     */
    public void loadFeedIDs() {
        if (viewFlipper == null) { return; }

        // cancel loaders
        if (loadArticles != null) { loadArticles.cancel(true); }
        if (loadArticleIDs != null) { loadArticleIDs.cancel(true); }

        // With no sources selected, the empty view is shown and no network request is made.
        Set<Integer> selectedFeedIDs = SettingsManager.getIntegerSet(Setting.fromKey(mashName + "_selected"));
        if (selectedFeedIDs.isEmpty()) {
            viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(emptyView));

            if (mashID == 3) {
                emptyView.setText(getString(R.string.no_articles_at_this_time) + "\n\n" + getString(R.string.please_try_again_later));
            } else {
                emptyView.setText(getString(R.string.no_sources) + "\n\n" + getString(R.string.select_at_least_one_source));
            }

            return;
        }

        // A fresh ID list is fetched only when the stored one is stale and the network is on.
        // Otherwise the stored list is used, even when it is stale.
        if (PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.FEED_ENTRY_IDS, mashName) && PLUtil.isNetworkOn()) {
            // Dropping the adapter makes FetchArticles count zero existing articles. Its
            // onPostExecute then builds a new adapter, so the first page replaces the old rows
            // instead of being appended to them.
            if (articleAdapter != null) {
                streamListView.setAdapter(null);
                streamListView.postInvalidate();
                articleAdapter = null;
            }

            viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(streamView));

            loadArticleIDs = new FetchArticleIDs();
            // PLUtil.executeSerialAsyncTask runs the ID fetch. Its onPostExecute calls
            // loadFeedEntries.
            PLUtil.executeSerialAsyncTask(loadArticleIDs);
        } else {
            loadFeedEntries();
        }
    }

    /**
     * Called directly from loadFeedIDs or after FetchArticleIDs ends. It reloads articleIDs from
     * settings each time, so it sees whatever list the ID fetch saved.
     */
    public void loadFeedEntries() {
        articleIDs = SettingsManager.getIntegerList(Setting.fromKey(mashName + "_entries"));
        if (articleIDs.isEmpty()) {
            // An empty list ends loading here, because no page task will run to call stopLoading.
            stopLoading();
            viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(emptyView));

            if (PLUtil.isNetworkOn()) {
                // An empty ID list while online is reported using the server's maxAge, or as no
                // articles at this time when no maxAge was fetched. Offline, a network message is
                // shown instead.
                if (mashID == 3 || maxAge == null) {
                    emptyView.setText(getString(R.string.no_articles_at_this_time) + "\n\n" + getString(R.string.please_try_again_later));
                } else {
                    emptyView.setText(getString(R.string.no_articles_from_selected_sources, maxAge));
                }
            } else {
                emptyView.setText(getString(R.string.no_network) + "\n\n" + getString(R.string.please_try_again_later));
            }
        } else {
            viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(streamView));

            // Any running page task is cancelled first. The new task then starts from the
            // adapter's current article count.
            if (loadArticles != null) { loadArticles.cancel(true); }
            loadArticles = new FetchArticles();
            PLUtil.executeSerialAsyncTask(loadArticles);
        }
    }

    /**
     * Fetches the mash's entry ID list in the background, saves it and prunes stale local rows. It
     * then falls through to loadFeedEntries on the UI thread.
     */
    private class FetchArticleIDs extends AsyncTask<Void, Void, Void> {
        @Override public void onPreExecute() {
            startLoading();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // A blocking get on the Volley future. This is allowed only because doInBackground
                // runs off the main thread.
                JSONObject response = Api.FeedEntryIDsGet(mashID,new VolleyFuture<JSONObject>()).get();

                JSONArray idsArray = response.optJSONArray("feedEntryIDs");

                maxAge = response.optString("maxAge");
                List<Integer> newArticleIDs = new ArrayList<Integer>();
                // The old list is read before it is overwritten, so that the broadcast check below
                // can compare the two lists.
                List<Integer> previousArticleIDs = SettingsManager.getIntegerList(Setting.fromKey(mashName + "_entries"));

                // When the response has no ID array, the settings and the update time are left
                // alone. The resource stays stale and the next loadFeedIDs tries again.
                if (idsArray != null) {
                    for (int i = 0; i < idsArray.length(); i++) {
                        int id = idsArray.optInt(i);
                        newArticleIDs.add(id);
                    }

                    // save the article ids to settings
                    SettingsManager.setIntegerList(Setting.fromKey(mashName + "_entries"), newArticleIDs);
                    // Marks the IDs as fresh. The raw query below then deletes this mash's
                    // FeedEntry rows whose IDs are not in the new list. For example, a new list of
                    // [5, 7] leaves only rows 5 and 7 for feeds of this mash.
                    PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.FEED_ENTRY_IDS, mashName);

                    // remove any old articles
                    DatabaseUtil.executeRawQuery(String.format("DELETE FROM FeedEntry WHERE _id IN (SELECT FeedEntry._id FROM FeedEntry JOIN Feed ON FeedEntry.feedID = Feed._id AND Feed.mashID = %1$s WHERE FeedEntry._id NOT IN (%2$s))", mashID, PLUtil.join(newArticleIDs)));
                }

                // When we get a new set of articles for the news feed, fire off a broadcast
                // TO PREVENT against sending this when none of the articles have been updated
                // make sure that we're in the news feed, that we have new articles AND the previous
                // list has greater than 0 items (because we don't want to fire this intent on a fresh install).
                if (mashID == 1 && newArticleIDs.size() != 0 && previousArticleIDs.size() != 0 && !newArticleIDs.equals(previousArticleIDs)) {
                    // List.equals compares element by element in order. The same IDs in a new
                    // order therefore still count as a change and send the broadcast.
                    Intent broadcast = new Intent("BROADCAST_NEWS_CHANGED");
                    PLUtil.sendBroadcast(broadcast);
                }
            } catch (InterruptedException e) {

            } catch (ExecutionException e) {

            }

            // An interrupted or failed request only skips the saving steps. onPostExecute still
            // runs and falls back to the stored ID list.
            return null;
        }

        @Override
        public void onPostExecute(Void v) {
            loadFeedEntries();
        }
    }

    /**
     * The early return keeps a second caller from redoing the bar and menu updates while a load is
     * already marked as running.
     */
    private void startLoading() {
        if (loading) { return; }

        loading = true;

        bottomLoadingBar.setVisibility(View.VISIBLE);

        // Swaps the Refresh menu item to a progress view while loading.
        updateRefreshMenuItem();
    }

    /**
     * Unlike startLoading, there is no guard here. It always hides the bar and resets the menu
     * item.
     */
    private void stopLoading() {
        loading = false;

        bottomLoadingBar.setVisibility(View.GONE);

        updateRefreshMenuItem();
    }

    /**
     * Loads one page of articles. Missing entries, or on a stale first page all stored entries,
     * are requested from the API and written to the local database. The page is then read back
     * from the database.
     */
    private class FetchArticles extends AsyncTask<Void, Void, List<Article>> {
        @Override public void onPreExecute() {
            startLoading();
        }

        @Override
        protected List<Article> doInBackground(Void... params) {
            // Page size in articles. Ads are not counted.
            final int numItemsPerPage = 20;

            // Counts only articles, not ad items, so the result is the offset into articleIDs.
            final int currentCount = (articleAdapter == null) ? 0 : articleAdapter.getFeedEntryCount();
            // Clamps the last page. With 45 IDs and 40 already shown, 40 + 20 > 45, so numItems =
            // 45 - 40 = 5.
            final int numItems = ((currentCount + numItemsPerPage) > articleIDs.size()) ? (articleIDs.size() - currentCount) : numItemsPerPage;

            final boolean doRefresh;

            // A refresh of existing entries happens only on the first page, when currentCount is
            // 0, and only when the "refreshExisting" time is stale.
            if (currentCount == 0 && PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.FEED_ENTRIES, "refreshExisting")) {
                doRefresh = true;
            } else {
                doRefresh = false;
            }

            // On a refresh, ids is the whole ID list. Otherwise it is the page slice, for example
            // subList(20, 40) when 20 articles are shown.
            List<Integer> ids = articleIDs;
            if (!doRefresh) {
                ids = ids.subList(currentCount, currentCount + numItems);
            }

            final List<Integer> nextEntries = PLUtil.newArrayList(ids);

            // Feeds looked up during this task, keyed by feed ID. Entries from the same feed then
            // cost one queryForId between them.
            final SparseArray<Feed> feeds = new SparseArray<Feed>();

            // Both the upserts and the final page query run inside one DatabaseUtil transaction
            // block.
            return DatabaseUtil.executeTransactionBlock(new DatabaseUtil.DatabaseBlock<List<Article>>() {
                public List<Article> databaseTransaction(Data helper) throws SQLException {
                    Dao<Article, Integer> articleDao = helper.getArticles();

                    Map<String, String> modifiedMap = new HashMap<String, String>();

                    // Loads the entries already stored for these IDs. fillMap indexes them by ID
                    // so the loop below can tell stored entries from missing ones.
                    List<Article> currentEntries = articleDao.queryBuilder().where().in("_id", nextEntries).query();
                    SparseArray<Article> fillMap = new SparseArray<Article>(currentEntries.size());
                    for (Article entry : currentEntries) {
                        fillMap.put(entry.getId(), entry);
                    }

                    for (int i = 0; i < nextEntries.size(); i++) {
                        Integer id = nextEntries.get(i);
                        Article entry = fillMap.get(id);

                        // Stored entries send their modified time in the given format. Entries not
                        // stored locally send "0".
                        String modifiedDate = (entry == null) ? "0" : DateUtil.formatDateTime(entry.getModified(), "yyyy-MM-dd HH:mm:ss");

                        // On a refresh, every stored entry in the whole list is sent with its
                        // modified time. Missing entries are sent only when their index is below
                        // numItems. Outside a refresh, nextEntries is the page itself, so only its
                        // missing entries are requested.
                        if ((entry != null && doRefresh) // refreshing
                                || (entry == null && (i < numItems))   // getting new data
                           ) {
                            modifiedMap.put(String.valueOf(id), modifiedDate);
                        }
                    }

                    // Stays true when nothing needed requesting, so a refresh with no stored
                    // entries still records its update time.
                    boolean requested = true;
                    if (!modifiedMap.isEmpty()) {
                        try {
                            JSONArray entries = Api.FeedEntriesGet(modifiedMap, new VolleyFuture<JSONArray>()).get();

                            for (int i = 0; i < entries.length(); i++) {
                                // Checked for each returned entry, so a cancelled task stops
                                // writing further rows and returns null.
                                if (isCancelled()) { return null; }

                                JSONObject feedEntry = entries.optJSONObject(i);

                                int feedID = feedEntry.optInt("feedID");

                                Feed feed = feeds.get(feedID);

                                if (feed == null) {
                                    feed = helper.getFeeds().queryForId(feedID);
                                    feeds.put(feedID, feed);
                                }

                                // Each returned entry is built with its Feed and upserted by ID.
                                // Re-requested entries therefore overwrite the stored row instead
                                // of adding another.
                                Article article = Article.fromJSON(feedEntry, feed);
                                articleDao.createOrUpdate(article);
                            }
                        } catch (InterruptedException e) {
                            requested = false;
                        } catch (ExecutionException e) {
                            requested = false;
                        }
                    }

                    // The refresh timestamp is set only when the request went through, so a failed
                    // refresh is tried again on the next first page.
                    if (doRefresh && requested) { PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.FEED_ENTRIES, "refreshExisting"); }

                    // Reads the page slice back from the database, newest postedDate first. IDs
                    // whose fetch failed are missing, so a page can hold fewer than numItems
                    // articles. The order holds only within each page, because pages are appended.
                    Where<Article, Integer> where = articleDao
                            .queryBuilder()
                            .orderBy("postedDate", false)
                            .where();
                    return where
                            .in("_id", articleIDs.subList(currentCount, currentCount + numItems))
                            .query();
                }
            });
        }

        @Override
        public void onPostExecute(List<Article> articles) {
            // This runs on the UI thread for tasks that were not cancelled. A null result, from a
            // cancelled transaction, changes only the loading state and the displayed child.
            stopLoading();
            viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(streamView));

            if (articles != null) {
                // A null adapter means loadFeedIDs dropped it, so this page becomes the start of a
                // new list.
                if (articleAdapter == null) {
                    articleAdapter = new MashAdapter(articles);
                    streamListView.setAdapter(articleAdapter);
                } else {
                    articleAdapter.addAll(articles);
                    articleAdapter.notifyDataSetChanged();
                }

                // An empty page ends paging for the fragment's lifetime, through keepLoading.
                if (articles.size() == 0) { keepLoading = false; }
            }
        }
    }

    /**
     * Holds articles and ads as Item rows in one list. A row's position is its index in items.
     */
    private class MashAdapter extends RecyclerView.Adapter<MashAdapter.Tag> {
        /**
         * Bitmap cache handed to PLBitmapLoader for this adapter's images.
         */
        private LruCache<String, Bitmap> cache = PLBitmapCache.buildCache();
        private List<Item> items = new ArrayList<Item>();

        public MashAdapter() {
            super();
        }

        public MashAdapter(List<Article> articles) {
            super();
            addAll(articles);
        }

        /**
         * Appends the page, then runs insertAds over the whole list. New ad slots can therefore
         * fall inside the newly added rows.
         */
        public void addAll(Collection<Article> results) {
            for (Article article : results) {
                items.add(new Item(article));
            }

            insertAds();
        }

        /**
         * Counted fresh on each call. FetchArticles and the paging check both use it as the number
         * of articles loaded so far.
         */
        public int getFeedEntryCount() {
            int count = 0;
            for (Item item : items) {
                if (item.article != null) {
                    count++;
                }
            }

            return count;
        }

        public Item getItem(int position) {
            return items.get(position);
        }

        @Override public int getItemCount() {
            return items.size();
        }

        /**
         * Numbers ads from the count already in the list, so earlier ads are not inserted again.
         * It keeps asking generateAdvertisementIndex where the next ad goes and inserts while that
         * position lies inside the list. Each insert grows items and shifts the rows below it. Ads
         * repeat through currentAdIndex % ads.size().
         */
        private void insertAds() {
            if (adFrequency == 0 || !PLUtil.validateCollection(ads)) {
                return;
            }

            int numberOfAds = 0;
            for (Item item : items) {
                if (item.ad != null) {
                    numberOfAds++;
                }
            }

            int currentAdIndex = numberOfAds;
            int position = 0;

            while (true) {
                position = PLUtil.generateAdvertisementIndex(currentAdIndex, adFrequency, Advertisement.Location.NEWS);

                if (position < items.size()) {
                    items.add(position, new Item(ads.get(currentAdIndex % ads.size())));
                } else {
                    break;
                }

                currentAdIndex++;
            }
        }

        @Override public void onBindViewHolder(final Tag tag, final int position) {
            // Binding the last row triggers the next page, unless a load is running or an empty
            // page has set keepLoading to false. Only articles are counted against the IDs, since
            // ads are items too.
            if (position == (items.size() - 1) && !loading) {
                // load the next page once the last item is shown
                if (keepLoading && (articleAdapter == null || getFeedEntryCount() < articleIDs.size())) {
                    // A page task that may still be running is cancelled before the replacement
                    // starts.
                    if (loadArticles != null) { loadArticles.cancel(true); }
                    loadArticles = new FetchArticles();
                    PLUtil.executeSerialAsyncTask(loadArticles);
                }
            }

            // Defaults for a row that is neither an article nor an ad. The type "RSS" falls into
            // the RSS case of the switch below.
            final Item item = items.get(position);
            String title = "";
            String type = "RSS";

            String imageUrl = null;
            String thumbnailUrl = null;
            String age = "";

            String name;
            String subtitle;

            int iconRes = 0;

            if (item.article != null) {
                // Newlines are replaced with spaces so the title's line limits below count wrapped
                // lines only.
                title = item.article.getTitle().replaceAll("\n", " ");
                imageUrl = item.article.getImageURL();
                thumbnailUrl = item.article.getThumbnailURL();
                age = DateUtil.formatDateTime(item.article.getPosted(), "d MMM yyyy");

                try {
                    // A missing feed is logged here. The card then shows no organization name or
                    // image.
                    type = item.article.getFeed().getType();
                }catch(NullPointerException e){
                    PLLog.error("FeedEntry has no feed. feedEntryID: " + item.article.getId() +". feedentry: "+ item.article);
                }

                Feed feed = item.article.getFeed();
                // Without a feed, the organization name and the profile image are left empty.
                name = (feed != null) ? feed.getOrganization().getName() : "";
                subtitle = item.article.getAuthor();

                tag.profileIcon.init("", "", (feed != null) ? feed.getOrganization().getImage() : null);
            } else if (item.ad != null) {
                // An impression is sent each time an ad row is bound, so scrolling back to an ad
                // sends another one.
                Api.AdvertisementTrackEvent(Advertisement.Event.IMPRESSION, item.ad.getId());
                title = item.ad.getTitle();
                imageUrl = item.ad.getImageUrl();
                thumbnailUrl = item.ad.getThumbnailImageUrl();
                age = getString(R.string.Sponsor);
                type = "AD";

                name = item.ad.getSponsorName();
                subtitle = getString(R.string.Sponsor);
            } else {
                name = "";
                subtitle = "";
            }

            tag.title.setText(title);
            tag.age.setText(age);
            tag.cardTitle.setText(name);
            tag.cardSubTitle.setText(subtitle);

            // Types that are not listed keep iconRes at 0, and the type icon is hidden. viewOn is
            // shown again on a recycled view and says "View on Web" unless the type names its
            // site; AD hides it.
            tag.viewOn.setVisibility(View.VISIBLE);
            tag.viewOn.setText("View on Web");
            switch (type) {
                case "RSS":
                    iconRes = R.drawable.ic_rss;
                    tag.viewOn.setText("View on Web");
                    break;
                case "YOUTUBE":
                    iconRes = R.drawable.ic_youtube_new;
                    tag.viewOn.setText("View on YouTube");
                    break;
                case "TWITTER":
                    iconRes = R.drawable.ic_twitter_new2;
                    tag.viewOn.setText("View on Twitter");
                    break;
                case "FACEBOOK":
                    iconRes = R.drawable.ic_facebook_new;
                    tag.viewOn.setText("View on Facebook");
                    break;
                case "SCHOOLWIRES":
                    iconRes = R.drawable.ic_website_new;
                    tag.viewOn.setText("View on Web");
                    break;
                case "AD":
                    iconRes = 0;
                    tag.viewOn.setVisibility(View.GONE);
                    // Ads also clear any compound drawable left on viewOn by an earlier bind of
                    // the recycled view.
                    tag.viewOn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    break;
            }

            // Only the listed types set iconRes, so it decides whether the type icon shows.
            if (iconRes != 0) {
                tag.type.setImageResource(iconRes);
                tag.type.setVisibility(View.VISIBLE);
            } else {
                tag.type.setVisibility(View.GONE);
            }

            // The placeholder color is chosen from the article ID, with 0 for ads, through
            // MashEntry.backgroundColorForIndex. It shows until the image loads.
            tag.image.setBackgroundColor(PLUtil.getColor(MashEntry.backgroundColorForIndex(item.article != null ? item.article.getId(): 0)));

            // Whether the image area is shown depends on imageUrl only. thumbnailUrl is used for
            // loading and falls back to imageUrl when it is not valid.
            boolean thumbnail = PLUtil.validateString(imageUrl);

            if (!PLUtil.validateString(thumbnailUrl)) {
                thumbnailUrl = imageUrl;
            }

            if (thumbnail) {
                tag.imageLayout.setVisibility(View.VISIBLE);
                tag.progressBar.setVisibility(View.VISIBLE);
                SocialMediaParams.setImageParams(tag.postContentLayout);
                SocialMediaParams.modifyTextWithImage(tag.title);
                tag.title.setText(title);
                tag.title.setMaxLines(2);
                tag.title.setEllipsize(TextUtils.TruncateAt.END);
                // Captured so the callback turns the background white only when the loaded URL is
                // the one requested by this bind.
                String targetUrl = thumbnailUrl;

                PLBitmapLoader.getLoader(thumbnailUrl,10,10).intoImageView(tag.image).withCache(cache).withActivity((PLActivity) getActivity()).load(new net.dorrilin.common.PLUtil.BitmapLoadedCallback() {
                    @Override
                    public void bitmapLoaded(String url, Bitmap bitmap) {
                        tag.image.setVisibility(View.VISIBLE);
                        tag.progressBar.setVisibility(View.GONE);
                        // white background once the requested image has loaded
                        if(url.equals(targetUrl)) {
                            tag.image.setBackgroundColor(PLUtil.getColor(android.R.color.white));
                        }
                    }
                });
            } else {
                // Rows without an image hide the image area, use the text-only layout and allow up
                // to 10 title lines instead of 2.
                tag.image.setImageResource(android.R.color.transparent);
                tag.progressBar.setVisibility(View.GONE);
                tag.imageLayout.setVisibility(View.GONE);
                tag.image.setVisibility(View.GONE);
                SocialMediaParams.setTextParams(tag.postContentLayout);
                SocialMediaParams.modifyTextOnNoImage(tag.title);
                tag.title.setText(title);
                tag.title.setMaxLines(10);
                tag.title.setEllipsize(TextUtils.TruncateAt.END);
            }
        }

        /**
         * View holder for one card. Its listeners are set once in the constructor and look up the
         * item by getAdapterPosition at click time, so a recycled holder acts on the row it
         * currently shows.
         */
        class Tag extends RecyclerView.ViewHolder {
            ImageView image;
            ImageView share;
            View gradient;
            ImageView type;
            TextView age;
            TextView title;
            TextView viewOn;
            public View progressBar;
            TextView cardTitle;
            TextView cardSubTitle;
            ProfileIcon profileIcon;
            public RelativeLayout imageLayout;
            public LinearLayout postContentLayout;

            public Tag(View v) {
                super(v);

                image = v.findViewById(R.id.stream_post_image);
                share = v.findViewById(R.id.social_share_button);
                type = v.findViewById(R.id.card_type_image);
                title = v.findViewById(R.id.stream_post_title);
                age = v.findViewById(R.id.tv_timestamp);
                cardTitle = v.findViewById(R.id.card_title);
                cardSubTitle = v.findViewById(R.id.card_subtitle);
                viewOn = v.findViewById(R.id.tv_view_on);
                profileIcon = v.findViewById(R.id.stream_profile_icon);
                imageLayout = v.findViewById(R.id.rl_image);
                postContentLayout = v.findViewById(R.id.ll_post_content);

                gradient = v.findViewById(R.id.me_gradient);
                progressBar = v.findViewById(R.id.stream_post_loading);

                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition can be NO_POSITION during layout changes. The row
                        // clicks then do nothing.
                        if (getAdapterPosition() == RecyclerView.NO_POSITION) { return; }
                        final Item item = articleAdapter.getItem(getAdapterPosition());
                        if(null != item.article) {
                            String targetUrl = item.article.getImageURL();

                            // Opens the article's full image in an external viewer. The click does
                            // nothing on ads or when the image URL is null or empty.
                            if ((null != targetUrl) && (targetUrl.length() > 0)) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(Uri.parse(targetUrl), "image/*");
                                startActivity(intent);
                            }
                        }
                    }
                });

                // Set click listeners for Full Article links
                viewOn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getAdapterPosition() == RecyclerView.NO_POSITION) { return; }
                        final Item item = articleAdapter.getItem(getAdapterPosition());
                        if (null != item.article) {
                            // Opens the article's link. The click does nothing on ad rows.
                            Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.article.getLink()));
                            startActivity(viewIntent);
                        }
                    }
                });

                share.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getAdapterPosition() == RecyclerView.NO_POSITION) { return; }
                        final Item item = articleAdapter.getItem(getAdapterPosition());

                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");

                        String shareContent = "";
                        // Ad rows share an empty text with the fixed subject.
                        if(null != item.article){
                            shareContent = item.article.getTitle() + "\n" + item.article.getLink();
                        }
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Check out this article");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
                        startActivity(Intent.createChooser(shareIntent, getString(R.string.Share_using)));
                    }
                });

                // Set click listeners for each card. Handles displaying the article view
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = getAdapterPosition();
                        if (position == RecyclerView.NO_POSITION) { return; }
                        final Item item = articleAdapter.getItem(position);

                        if (null != item.article) {
                            // Opens ArticleViewPager at this entry and mash, with the activity
                            // title. Both picture extras carry the organization image, or null
                            // when the feed is missing.
                            Intent articleIntent = new Intent(getContext(), ArticleViewPager.class);
                            articleIntent.putExtra("entryID", item.article.getId());
                            articleIntent.putExtra("mashID", mashID);
                            articleIntent.putExtra("title", getActivity().getTitle().toString());
                            Feed feed = item.article.getFeed();
                            articleIntent.putExtra("regardingPictureUrl", (feed != null) ? feed.getOrganization().getImage() : null);
                            articleIntent.putExtra("orgThumbnailUrl", (feed != null) ? feed.getOrganization().getImage() : null);

                            startActivity(articleIntent);
                        } else if(null != item.ad) {
                            // Ad cards open the intent built by Advertisement.viewDetailIntent.
                            Intent intent = Advertisement.viewDetailIntent(getContext(), item.ad);
                            startActivity(intent);
                        }
                    }
                });
            }
        }

        @Override
        public Tag onCreateViewHolder(ViewGroup parent, int viewType) {
            // Create a new view.
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View v = inflater.inflate(R.layout.item_news_new, parent, false);

            return new Tag(v);
        }

        private void imageClicked(Tag v){
            //do nothing
        }

        private void actionButtonClicked(Tag v){
            //do nothing
        }
    }

    /**
     * A list row. Each constructor sets exactly one of article or ad, and the other field stays
     * null.
     */
    private class Item {
        public Article article;
        public Advertisement ad;

        public Item(Article article) {
            this.article = article;
        }

        public Item(Advertisement ad) {
            this.ad = ad;
        }
    }



    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The Refresh item is shown unless the fragment's arguments set "refresh" to false.
        boolean showRefreshMenu = getArguments().getBoolean("refresh", true);
        if (showRefreshMenu) {
            refresh = menu.add(0, R.id.ab_refresh, 0, R.string.Refresh).setIcon(R.drawable.ic_menu_refresh);
            refresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            // The item's spinner is synced with the current loading state as soon as the item is
            // created.
            updateRefreshMenuItem();
        }
    }

    @Override
    public void onDetach() {
        // Cancels the pending ad callback by its "news" tag, since that callback would otherwise
        // go on to call loadFeedIDs.
        Advertisement.cancelLoadAdvertisementsCallback("news");

        super.onDetach();
    }

    @Override
    public void onLowMemory() {
        clearCachedBitmaps();
        super.onLowMemory();
    }

    public View getFragmentView() {
        return viewFlipper;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.ab_refresh:
                // Clears the update times for both the ID list and the existing-entry refresh,
                // then reloads. The staleness checks in loadFeedIDs and FetchArticles find no
                // recorded update.
                PLUtil.clearUpdatedTime(net.dorrilin.common.PLUtil.Resource.FEED_ENTRY_IDS, mashName);
                PLUtil.clearUpdatedTime(net.dorrilin.common.PLUtil.Resource.FEED_ENTRIES, "refreshExisting");

                loadFeedIDs();

                return true;
        }

        return false;
    }

    /**
     * Lets a host supply the menu item. Its spinner is synced with the current loading state at
     * once.
     */
    public void setRefreshMenuItem(MenuItem refresh) {
        this.refresh = refresh;
        updateRefreshMenuItem();
    }

    private void updateRefreshMenuItem() {
        if (refresh != null) {
            if (loading) {
                // A non-null action view replaces the icon with the abs_refresh layout until
                // loading stops.
                refresh.setActionView(R.layout.abs_refresh);
            } else {
                refresh.setActionView(null);
            }
        }
    }

    /**
     * A task that was cancelled but has not yet reached FINISHED still counts as loading.
     */
    public boolean isArticleLoading() {
        if (loadArticles != null && loadArticles.getStatus() != AsyncTask.Status.FINISHED) { return true; }
        if (loadArticleIDs != null && loadArticleIDs.getStatus() != AsyncTask.Status.FINISHED) { return true; }
        return false;
    }

    public void stopNewsLoading(){
        if (loadArticles != null && loadArticles.getStatus() != AsyncTask.Status.FINISHED) {
            // cancel(false) lets a running doInBackground go on without interruption.
            // FetchArticles checks isCancelled between entries.
            loadArticles.cancel(false);
        }

        if (loadArticleIDs != null && loadArticleIDs.getStatus() != AsyncTask.Status.FINISHED) {
            loadArticleIDs.cancel(false);
        }

        // A cancelled task skips onPostExecute, so loading is stopped here.
        if (loading) { stopLoading(); }
    }

}
