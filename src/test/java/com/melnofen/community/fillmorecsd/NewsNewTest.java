/*
 * Tests the news stream inside Homescreen, with feeds and selections from the stub organization.
 * startFirstPage builds the home screen and waits until the first page is in the adapter and
 * loading has stopped. card binds a fresh holder at a position and returns its title and
 * timestamp, the way the list binds a row. The tests cover paging with ads mixed in, holder
 * recycling, the empty state, refresh, opening an article, a deleted feed, and stopping a load.
 */
package com.melnofen.community.fillmorecsd;

import static net.dorrilin.common.StubServer.await;
import static net.dorrilin.common.StubServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.util.Collections;
import java.util.List;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.StubServer;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.util.VolleyFuture;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NewsNewTest {

    private Homescreen home;
    private NewsNew news;

    @Before
    public void setUp() throws Exception {
        StubServer.use("localhost");
        // Processing the info selects feeds 11 to 14, the sources the stream loads from.
        Data.processOrgAnonInfo(await(Api.OrganizationAnonymousInfoGet(new VolleyFuture<JSONObject>())));
        PLUtil.setOrgName("Fillmore Central School District");
    }

    private RecyclerView.Adapter<?> startFirstPage() throws Exception {
        home = Robolectric.buildActivity(Homescreen.class).setup().get();
        news = (NewsNew) home.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The fragment loads asynchronously. The loading flag is checked so no page is still
        // arriving when the assertions run.
        idleUntil(() -> news.streamListView.getAdapter() != null && news.streamListView.getAdapter().getItemCount() > 0 && !news.loading);
        return news.streamListView.getAdapter();
    }

    /** The title and timestamp line of a card, bound as the list binds it. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private String card(int position) {
        // Raw types because the adapter's holder type is not known here. View type 0 is the card
        // layout.
        RecyclerView.Adapter adapter = news.streamListView.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(news.streamListView, 0);
        adapter.bindViewHolder(holder, position);
        return ((TextView) holder.itemView.findViewById(R.id.stream_post_title)).getText() + " | "
                + ((TextView) holder.itemView.findViewById(R.id.tv_timestamp)).getText();
    }

    @Test
    public void showsPagesNewestFirstWithAdsAndScrollsToTheLastArticle() throws Exception {
        RecyclerView.Adapter<?> adapter = startFirstPage();

        // 23 rows: 20 articles plus an ad after every fifth article, at positions 5, 11 and 17. So
        // article 6 sits at position 6, just after the first ad.
        assertEquals(23, adapter.getItemCount());
        assertTrue(card(0).startsWith("Board of Education meeting (1) | 13 Nov 2026"));
        assertTrue(card(4).startsWith("Snow day schedule (5)"));
        for (int adPosition : new int[] {5, 11, 17}) {
            assertTrue(card(adPosition).endsWith("| Sponsor"));
        }
        assertTrue(card(6).startsWith("Science fair winners (6)"));

        // Scrolling to the last row asks for the next page. At most five pages are loaded,
        // stopping once 53 rows are present.
        for (int pages = 0; pages < 5 && adapter.getItemCount() < 53; pages++) {
            news.streamListView.scrollToPosition(adapter.getItemCount() - 1);
            idleUntil(() -> !news.loading && !news.isArticleLoading());
        }

        // 45 articles and 8 ads. An ad follows each fifth article except the last, 45/5 − 1 = 8,
        // so the last row, 52, is article 45.
        assertEquals(45 + 8, adapter.getItemCount());
        assertTrue(card(52).startsWith("Drama club auditions (45)"));
    }

    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void aRecycledCardShowsItsOwnViewOnLink() throws Exception {
        RecyclerView.Adapter adapter = startFirstPage();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(news.streamListView, 0);
        TextView viewOn = (TextView) holder.itemView.findViewById(R.id.tv_view_on);

        // Position 5 is an ad, which hides the link. Rebinding the same holder to a card must make
        // the link visible again.
        adapter.bindViewHolder(holder, 5);
        assertEquals(View.GONE, viewOn.getVisibility());
        adapter.bindViewHolder(holder, 2);

        assertEquals(View.VISIBLE, viewOn.getVisibility());
        assertEquals("View on YouTube", viewOn.getText().toString());
    }

    @Test
    public void withNoSourcesSelectedSaysSo() throws Exception {
        // With no feeds selected, nothing is fetched and the empty text is shown.
        SettingsManager.setIntegerSet(Setting.fromKey("news_selected"), Collections.<Integer>emptySet());

        home = Robolectric.buildActivity(Homescreen.class).setup().get();
        news = (NewsNew) home.getSupportFragmentManager().findFragmentById(android.R.id.content);
        ViewFlipper flipper = (ViewFlipper) news.getFragmentView();
        // The fragment's root is a flipper, and the empty view is the child it switches to.
        idleUntil(() -> flipper.getCurrentView().getId() == android.R.id.empty);

        assertTrue(((TextView) flipper.getCurrentView()).getText().toString().startsWith(home.getString(R.string.no_sources)));
    }

    @Test
    public void refreshItemFetchesTheEntryIDsAgain() throws Exception {
        startFirstPage();
        Setting entries = Setting.fromKey("news_entries");
        // Overwritten with a single ID so the test can tell whether refresh fetched the list
        // again.
        SettingsManager.setIntegerList(entries, Collections.singletonList(100));

        assertNotNull(shadowOf(home).getOptionsMenu().findItem(R.id.ab_refresh));
        shadowOf(home).clickMenuItem(R.id.ab_refresh);
        // Refresh restores all 45 IDs, the 45th being 144.
        idleUntil(() -> SettingsManager.getIntegerList(entries).size() == 45 && !news.loading);

        List<Integer> ids = SettingsManager.getIntegerList(entries);
        assertEquals(Integer.valueOf(144), ids.get(44));
    }

    @Test
    public void tappingACardOpensItsArticle() throws Exception {
        startFirstPage();
        // Scrolling forces row 1 to be bound so it can be tapped.
        news.streamListView.scrollToPosition(1);
        idleUntil(() -> news.streamListView.findViewHolderForAdapterPosition(1) != null);
        View card = news.streamListView.findViewHolderForAdapterPosition(1).itemView;

        card.performClick();
        Intent opened = shadowOf(home).getNextStartedActivity();

        assertEquals(ArticleViewPager.class.getName(), opened.getComponent().getClassName());
        // Card 1 is entry 101, and the article pager opens on the matching page, index 1.
        assertEquals(101, opened.getIntExtra("entryID", 0));
        ArticleViewPager article = Robolectric.buildActivity(ArticleViewPager.class, opened).setup().get();
        ViewPager pager = (ViewPager) article.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        View current = null;
        // The page on screen is the child whose left edge equals the pager's scroll offset.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                current = pager.getChildAt(i);
            }
        }
        assertEquals("Winter concert (2)", ((TextView) current.findViewById(R.id.article_title)).getText().toString());
    }

    @Test
    public void anArticleWhoseFeedIsGoneStillShowsAndOpens() throws Exception {
        // Deletes feed 12 before loading, so entry 101 remains with a feed that no longer exists.
        DatabaseUtil.executeTransactionBlock(helper -> helper.getFeeds().deleteById(12));
        startFirstPage();

        assertTrue(card(1).startsWith("Winter concert (2)"));
        news.streamListView.scrollToPosition(1);
        idleUntil(() -> news.streamListView.findViewHolderForAdapterPosition(1) != null);
        news.streamListView.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(101, shadowOf(home).getNextStartedActivity().getIntExtra("entryID", 0));
        // Removes the entries left with no feed, so the database does not keep them.
        DatabaseUtil.executeRawQuery("DELETE FROM FeedEntry WHERE feedID IS NULL");
    }

    @Test
    public void leavingBeforeTheAdsArriveLoadsNothing() throws Exception {
        SettingsManager.setIntegerSet(Setting.fromKey("news_selected"), Collections.<Integer>emptySet());
        // Created and started but never resumed, so the screen is torn down before the ads can
        // arrive.
        ActivityController<Homescreen> controller = Robolectric.buildActivity(Homescreen.class).create().start();
        news = (NewsNew) controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content);

        controller.stop().destroy();
        // Idles for two seconds of wall-clock time, giving any late ad response time to land.
        long end = System.currentTimeMillis() + 2000;
        idleUntil(() -> System.currentTimeMillis() > end);

        // The ads field is still null, so nothing was stored after the screen was destroyed.
        assertNull(news.ads);
    }

    @Test
    public void stoppingALoadStopsTheSpinner() throws Exception {
        home = Robolectric.buildActivity(Homescreen.class).setup().get();
        news = (NewsNew) home.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Waits until a load is under way, so the stop below interrupts a real request.
        idleUntil(() -> news.loading);

        news.stopNewsLoading();
        // The stop takes effect asynchronously. Once the article loading has ended, the loading
        // flag must be false as well.
        idleUntil(() -> !news.isArticleLoading());

        assertFalse(news.loading);
    }
}
