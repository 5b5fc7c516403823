/*
 * Runs Api requests against the stub server. Each request is given a VolleyFuture, and
 * StubServer.await blocks until the future has a response or a failure, so the assertions see
 * finished results. The tests cover password login and token sign-in, district search, storing an
 * organization's anonymous info, and fetching feed entries by modification date.
 */
package com.melnofen.community.fillmorecsd;

import static net.dorrilin.common.StubServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.android.volley.AuthFailureError;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.StubServer;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.Feed;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.VolleyFuture;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {

    @Before
    public void setUp() throws Exception {
        // Before each test, points the Api at the stub server on this machine.
        StubServer.use("localhost");
    }

    @Test
    public void passwordLoginGivesATokenThatSignsIn() throws Exception {
        try {
            await(Api.UserGet("parent", "wrong", new VolleyFuture<JSONObject>()));
            fail("a wrong password was accepted");
        } catch (ExecutionException e) {
            // await reports a failed request as an ExecutionException. Its cause shows which
            // Volley error the server produced.
            assertTrue(e.getCause() instanceof AuthFailureError);
        }

        JSONObject user = await(Api.UserGet("parent", "fillmore1", new VolleyFuture<JSONObject>()));
        // Storing the token lets the no-argument UserGet below authenticate without a password.
        PLUtil.setAuthToken(user.getString("token"));
        VolleyFuture<JSONObject> byToken = Api.UserGet(new VolleyFuture());

        // 501 is the account the stub returns for this user, which shows the token identified the
        // same person.
        assertEquals(501, await(byToken).getInt("accountID"));
    }

    @Test
    public void searchFindsADistrictWithItsSchools() throws Exception {
        // The query is upper case while the expected name is mixed case. One district should come
        // back, with two children.
        JSONArray rows = await(Api.SearchForSchools("ALLEGANY", new VolleyFuture<JSONArray>()));

        assertEquals(1, rows.length());
        assertEquals("Allegany County Schools", rows.getJSONObject(0).getString("name"));
        assertEquals(2, rows.getJSONObject(0).getJSONArray("children").length());
    }

    @Test
    public void orgInfoStoresTheOrganizationAndSelectsItsFeeds() throws Exception {
        // A null response stores nothing, so the LoginRequired setting is still unset.
        Data.processOrgAnonInfo(null);
        assertNull(SettingsManager.getBoolean(Setting.LoginRequired));

        // The real response stores the organization and feeds and sets the login settings checked
        // below.
        Data.processOrgAnonInfo(await(Api.OrganizationAnonymousInfoGet(new VolleyFuture<JSONObject>())));

        assertEquals("Fillmore Central School District", DatabaseUtil.queryForId(Organization.class, 1).getName());
        assertEquals("Fillmore on Twitter", DatabaseUtil.queryForId(Feed.class, 12).getName());
        // Feeds 11 to 14 are selected by default after the info is processed.
        assertEquals(Set.of(11, 12, 13, 14), SettingsManager.getIntegerSet(Setting.fromKey("news_selected")));
        assertTrue(SettingsManager.getBoolean(Setting.LoginRequired));
        assertEquals("District Sign-On", SettingsManager.getString(Setting.SamlSsoLabel, null));
    }

    @Test
    public void entriesComeOnlyWhenNewerThanTheDateSent() throws Exception {
        // Maps entry ID to the last-modified time the client holds. "0" stands for nothing held.
        // Entry 100 comes back. Entry 101 is left out because its stored time is not older than
        // the server's. Entry 102's time is older, so it comes back.
        Map<String, String> modified = new HashMap<>();
        modified.put("100", "0");
        modified.put("101", "2026-11-13 03:08:00");
        modified.put("102", "2026-01-01 00:00:00");

        JSONArray entries = await(Api.FeedEntriesGet(modified, new VolleyFuture<JSONArray>()));

        // Only two of the three entries come back, in ID order.
        assertEquals(2, entries.length());
        assertEquals(100, entries.getJSONObject(0).getInt("id"));
        assertEquals(102, entries.getJSONObject(1).getInt("id"));
    }
}
