/*
 * Robolectric tests that start AccountBusRoutes with a "busRoutes" extra holding a JSON array of
 * stops, then check the rows its RecyclerView shows, the intents that tapping a row starts, and
 * the failure when the extra is not an array. Each test calls start, so each works on a fresh
 * activity stored in screen. row must run before any read of a row's views, and line reads one
 * TextView of a row through it.
 */
package net.dorrilin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountBusRoutesTest {

    /**
     * Three stops, each covering a case the assertions check: the first has every field, the
     * second has an empty busID and address and no dropOffTime, and the third has no pickUpTime
     * and sits at 0,0.
     */
    private static final String ROUTES = "["
            + "{\"busID\":\"12\",\"pickUpTime\":\"7:30 AM\",\"dropOffTime\":\"3:15 PM\",\"address\":\"35 Main St, Fillmore, NY\","
            + "\"latitude\":\"42.4667\",\"longitude\":\"-78.1136\",\"stopDescription\":\"Main and Church\",\"routeDescription\":\"Route 4 north\"},"
            + "{\"busID\":\"\",\"pickUpTime\":\"7:45 AM\",\"address\":\"\",\"latitude\":\"42.47\",\"longitude\":\"-78.11\"},"
            + "{\"busID\":\"7\",\"dropOffTime\":\"2:50 PM\",\"address\":\"10 School Rd, Belmont, NY\",\"latitude\":\"0\",\"longitude\":\"0\"}]";

    private AccountBusRoutes screen;

    /**
     * The list only binds holders for positions it has laid out, so it scrolls there and idles the
     * main looper first. Without that, findViewHolderForAdapterPosition can give null and the
     * .itemView lookup throws.
     */
    private View row(int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(android.R.id.list);
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String line(int position, int id) {
        TextView view = (TextView) row(position).findViewById(id);
        // A view that is GONE or INVISIBLE gives null, so a test can tell a hidden line from one
        // showing empty text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private void start(String routes) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccountBusRoutes.class).putExtra("busRoutes", routes);
        // setup() takes the activity through create, start and resume, so the extra is parsed
        // before start returns.
        screen = Robolectric.buildActivity(AccountBusRoutes.class, intent).setup().get();
    }

    @Test
    public void listsTheRoutesWithTheirLabelledLinesWithoutTheMap() {
        start(ROUTES);

        assertEquals(3, ((RecyclerView) screen.findViewById(android.R.id.list)).getAdapter().getItemCount());
        assertEquals("Bus\n12", line(0, R.id.busNumber));
        assertEquals("Pick up\n7:30 AM", line(0, R.id.pickupTime));
        assertEquals("Drop off\n3:15 PM", line(0, R.id.dropoffTime));
        assertEquals("Main and Church", line(0, R.id.stopDescription));
        assertEquals("Route 4 north", line(0, R.id.routeDescription));
        // Row 1 has an empty busID, and the test expects its pick-up line in the busNumber view
        // with pickupTime hidden. The remaining lines move up into the views left free.
        assertEquals("Pick up\n7:45 AM", line(1, R.id.busNumber));
        assertEquals(null, line(1, R.id.pickupTime));
        assertEquals(null, line(1, R.id.address));
        // Row 2 has no pickUpTime, so only its drop-off line is expected, still in dropoffTime.
        assertEquals(null, line(2, R.id.pickupTime));
        assertEquals("Drop off\n2:50 PM", line(2, R.id.dropoffTime));

        // The map fragment stays in the layout but is expected to be GONE, with a dialog shown
        // instead.
        assertEquals(View.GONE, screen.getSupportFragmentManager().findFragmentById(R.id.map).getView().getVisibility());
        assertNotNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void tappingARouteOpensItsAddressOrElseItsCoordinates() {
        start(ROUTES);

        row(1).performClick();
        // Row 1's address is empty, so its query falls back to "latitude,longitude". Row 0 has an
        // address, so the address is used. getNextStartedActivity returns each intent in the order
        // the taps started them.
        assertEquals("0,0?q=42.47,-78.11", shadowOf(screen).getNextStartedActivity().getData().getSchemeSpecificPart());
        row(0).performClick();
        assertEquals("0,0?q=35 Main St, Fillmore, NY", shadowOf(screen).getNextStartedActivity().getData().getSchemeSpecificPart());
    }

    @Test
    public void aMalformedExtraFailsAtStart() {
        try {
            start("{\"busID\":\"12\"}");
            fail("a malformed extra was accepted");
        } catch (AssertionError e) {
            // fail also throws an AssertionError, but its message does not start with this text,
            // so an extra that was accepted still fails here.
            assertTrue(e.getMessage().startsWith("busRoutes must be a JSONArray"));
        }
    }
}
