/*
 * Robolectric tests of Feed. fromJSON links a feed to an organization already stored through
 * PLApplication's helper, and getTypeImageResource maps a type name to a drawable.
 */
package net.dorrilin.common.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    @Test
    public void fromJSONLinksTheStoredOrganization() throws Exception {
        PLApplication.getHelper().getDao(Organization.class).create(new Organization(7, "Fillmore CSD", "logo.png"));
        JSONObject json = new JSONObject("{\"feedID\":3,\"organizationID\":7,\"name\":\"News\",\"url\":\"u\",\"mashID\":1,\"type\":\"RSS\"}");

        PLApplication.getHelper().getDao(Feed.class).create(Feed.fromJSON(json));
        Feed stored = DatabaseUtil.queryForId(Feed.class, 3);

        assertEquals("News", stored.getName());
        assertEquals(Integer.valueOf(1), stored.getMashID());
        assertEquals("Fillmore CSD", stored.getOrganization().getName());
        // JSONObject.put changes json and returns the same object, so this parses the same feed
        // again with organizationID 8, which was never stored.
        assertNull(Feed.fromJSON(json.put("organizationID", 8)));
    }

    @Test
    public void typeImageFallsBackForUnknownTypes() {
        assertEquals(R.drawable.ic_youtube_new, Feed.getTypeImageResource("YOUTUBE"));
        // "PODCAST" has no drawable of its own and is expected to get the general
        // ic_parentlink_small.
        assertEquals(R.drawable.ic_parentlink_small, Feed.getTypeImageResource("PODCAST"));
    }
}
