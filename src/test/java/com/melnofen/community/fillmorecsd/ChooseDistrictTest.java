/*
 * Drives the district chooser through a real activity against the stub server. Searches and
 * location lookups finish on other threads, so the helpers wait with idleUntil before reading rows
 * or started activities. search builds a fresh screen and types the query, rowName waits until a
 * row is bound before reading its text, and choose taps a row and returns the activity it started.
 */
package com.melnofen.community.fillmorecsd;

import static net.dorrilin.common.StubServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ChooseDistrictTest {

    private ChooseDistrict screen;

    @Before
    public void setUp() throws Exception {
        StubServer.use("localhost");
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(android.R.id.list);
    }

    private String rowName(int position) throws Exception {
        // Rows are bound lazily after layout, so this waits until the requested position has a
        // holder.
        idleUntil(() -> list().findViewHolderForAdapterPosition(position) != null);
        View row = list().findViewHolderForAdapterPosition(position).itemView;
        // A row is either a TextView itself or a layout containing android.R.id.text1.
        return ((TextView) (row instanceof TextView ? row : row.findViewById(android.R.id.text1))).getText().toString();
    }

    private void search(String text) throws Exception {
        // A new activity for each search, so no results or state carry over from an earlier test
        // step.
        screen = Robolectric.buildActivity(ChooseDistrict.class).setup().get();
        ((EditText) screen.findViewById(R.id.search_field)).setText(text);
        // Typing starts the search. The adapter exists only after results arrive, so this waits
        // for at least one row.
        idleUntil(() -> screen.getAdapter() != null && screen.getAdapter().getItemCount() > 0);
    }

    private Intent choose(int position) throws Exception {
        list().findViewHolderForAdapterPosition(position).itemView.performClick();
        // peekNextStartedActivity waits without consuming the intent. getNextStartedActivity then
        // takes it.
        idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void aDistrictFoundByNameOpensLoginWhenItsOrganizationRequiresIt() throws Exception {
        search("Fillmore Central");
        assertEquals("Fillmore Central School District", rowName(0));

        assertEquals(Login.class.getName(), choose(0).getComponent().getClassName());
        // Choosing the district also stores its name as the current organization.
        assertEquals("Fillmore Central School District", PLUtil.getOrgName());
    }

    @Test
    public void aDistrictWithoutLoginOpensTheHomeScreen() throws Exception {
        search("cuba");

        assertEquals(Homescreen.class.getName(), choose(0).getComponent().getClassName());
        // Going to the home screen finishes the chooser, so back does not return to it.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theMoreMatchesRowDoesNothingWhenTapped() throws Exception {
        search("central");
        // Scrolling binds row 5, the sixth row, which is the "more matches" entry for this broad
        // query.
        list().scrollToPosition(5);
        assertEquals(screen.getString(R.string.more_matches), rowName(5));

        list().findViewHolderForAdapterPosition(5).itemView.performClick();
        // Drains queued main-thread work so any dialog or activity start the tap caused would show
        // up.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void aFailedSearchSaysSoInsteadOfLoading() throws Exception {
        // Port 1 refuses connections, so the search request fails.
        SettingsManager.setString(Setting.DirectoryHost, "127.0.0.1:1");
        screen = Robolectric.buildActivity(ChooseDistrict.class).setup().get();
        ((EditText) screen.findViewById(R.id.search_field)).setText("Fillmore");
        TextView empty = (TextView) screen.findViewById(android.R.id.empty);
        // The empty view becomes visible only once the failure has been handled.
        idleUntil(() -> empty.getVisibility() == View.VISIBLE);

        assertEquals(screen.getString(R.string.loading_error), empty.getText().toString());
    }

    @Test
    public void aDistrictWithSchoolsListsThemAndBackReturns() throws Exception {
        search("allegany");
        // Tapping a district that has schools replaces the list in place instead of starting an
        // activity.
        list().findViewHolderForAdapterPosition(0).itemView.performClick();

        // The adapter now shows three rows and hides the search field. Back restores the single
        // search result and the field.
        assertEquals(3, screen.getAdapter().getItemCount());
        assertEquals("Belmont Elementary School", rowName(0));
        assertEquals(View.GONE, screen.findViewById(R.id.search_field).getVisibility());

        screen.onBackPressed();
        assertEquals(1, screen.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.search_field).getVisibility());
    }

    @Test
    public void theLocationItemListsTheNearestDistricts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The device must report a location feature, grant the permission and have GPS enabled
        // before the chooser can ask for updates.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        screen = Robolectric.buildActivity(ChooseDistrict.class).setup().get();

        // The local menu item starts the location request that the simulated fix below answers.
        shadowOf(screen).clickMenuItem(R.id.menu_local);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(42.2);
        here.setLongitude(-78.0);
        // The fix at 42.2, -78.0 reaches the registered listener, and the nearest districts are
        // listed in distance order.
        shadowOf(locationManager).simulateLocation(here);
        idleUntil(() -> screen.getAdapter() != null);

        assertEquals("Genesee Valley Central School District", rowName(0));
        assertEquals("Scio Central School District", rowName(1));
    }
}
