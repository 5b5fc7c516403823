/*
 * Shows a list of bus routes, passed in as a JSON array string extra, and, when Play services are
 * available, a map with a marker for each locatable route. Once the map is ready, routes with
 * coordinates get markers right away. Routes with a zero coordinate but an address are geocoded by
 * a background task, which adds their markers later and then fits the camera to every marker.
 * Selecting a row moves the map to the matching marker, and showing a marker's info window scrolls
 * the list back to its row; both directions match routes through markerBusRouteMap by map
 * equality. Without Play services the map is hidden and a row opens its address through
 * PLUtil.viewAddress.
 */
package net.dorrilin.common;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dorrilin.common.util.Joiner;
import net.dorrilin.common.widget.ListRecyclerView;
import net.dorrilin.common.widget.OnRecyclerViewItemSelectedListener;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the info window click listener so that initializeMap can register the activity itself
 * with the map.
 */
public class AccountBusRoutes extends PLActivity implements GoogleMap.OnInfoWindowClickListener
{
    private ListRecyclerView listView;
    private BusRouteListAdapter listAdapter;
    private GoogleMap map;
    private SupportMapFragment supportMapFragment;
    /**
     * Created only when Play services are available; it collects every marker so
     * PLUtil.zoomMapToFitMarkers can frame them all at once.
     */
    private List<Marker> markers;
    /**
     * Filled by the map-ready runnable and then read by GeocodeAsyncTask on a background thread;
     * the task is started only after the list is complete.
     */
    private List<Map<String, String>> addressesToGeocode;
    /**
     * Values are the same route map objects held in the list, so an equals check against a list
     * row finds the row that belongs to a marker.
     */
    private Map<Marker, Map<String, String>> markerBusRouteMap;
    /**
     * Last status recorded in onResume, compared there with the new status to detect a change to
     * success.
     */
    private int playServicesStatus;
    /**
     * Checked once here; it decides how row selection behaves and whether map setup runs at all.
     */
    private boolean hasGooglePlayServices;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bus_routes);

        // Find the bus routes and convert to a list
        String busRoutesString = getIntent().getStringExtra("busRoutes");
        final List<Map<String, String>> busRoutes;
        try
        {
            // Any parse failure becomes an AssertionError and ends the activity, so the caller
            // must always pass a valid JSON array of string-valued objects.
            busRoutes = PLUtil.stringMapFromJSONArray(new JSONArray(busRoutesString));
        }
        catch (JSONException e)
        {
            throw new AssertionError("busRoutes must be a JSONArray of String->String objects");
        }

        setTitle(R.string.Bus_Info);

        hasGooglePlayServices = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this)
                                == ConnectionResult.SUCCESS;

        listView = findViewById(android.R.id.list);
        listAdapter = new BusRouteListAdapter(busRoutes);
        listView.setAdapter(listAdapter);
        listView.setOnItemSelectedListener(new OnRecyclerViewItemSelectedListener()
        {

            @Override
            public void onItemSelected(RecyclerView parent,
                                       RecyclerView.ViewHolder view,
                                       int position,
                                       long id)
            {
                // Position indexes busRoutes directly because the adapter wraps this same list, so
                // row numbers and routes line up.
                Map<String, String> busRouteMap =
                        busRoutes.get(position);
                if (hasGooglePlayServices)
                {
                    // Animate the camera to the associated marker location and open the info
                    // window. The marker is found through its mapped bus route.
                    for (Marker m : markers)
                    {
                        // Each marker whose route equals the selected row is visited; routes with
                        // no marker (no coordinates and no geocode result) simply match nothing.
                        if (busRouteMap.equals(markerBusRouteMap.get(m)))
                        {
                            // Never zooms out: for example, a current zoom of 10 becomes 14, while
                            // 16 stays 16. The move lasts 500 ms and has no completion callback.
                            map.animateCamera(
                                    CameraUpdateFactory.newLatLngZoom(m.getPosition(),
                                                                      Math.max(
                                                                              map.getCameraPosition().zoom,
                                                                              14f)),
                                    500,
                                    null);
                            m.showInfoWindow();
                        }
                    }

                }
                else
                {
                    // Without a map, the row's address, or its raw coordinates if no address
                    // exists, is handed to PLUtil.viewAddress.
                    PLUtil.viewAddress(getAddressToView(busRouteMap), null, AccountBusRoutes.this);
                }
            }
        });

        if (hasGooglePlayServices)
        {
            // Create a list of markers that we can append to so we can zoom the map to show all the
            // important annotations.
            markers = new ArrayList<>();

            // We need to be able to get underlying address information from map markers.
            markerBusRouteMap = new HashMap<>();

            // There will be bus routes that just have addresses instead of valid lat/lng.
            addressesToGeocode = new ArrayList<>();

            // The runnable runs from onMapReady, so map is already assigned inside it.
            initializeMap(new Runnable()
            {
                @Override
                public void run()
                {
                    // For each bus route, parse the lat/lng so we can use it to initialize the
                    // annotation on the map.
                    for (Map<String, String> busRouteMap : busRoutes)
                    {
                        String address = busRouteMap.get("address");
                        // Every route must carry parseable latitude and longitude strings, because
                        // Float.parseFloat throws on a missing or non-numeric value.
                        Float lat = Float.parseFloat(busRouteMap.get("latitude"));
                        Float lng = Float.parseFloat(busRouteMap.get("longitude"));

                        // A coordinate of exactly zero on either axis counts as missing. For
                        // example, latitude "0" with address "12 Main St" is queued for geocoding.
                        // With no usable address, the route stays in the list but gets no marker.
                        if (lat == 0 || lng == 0)
                        {
                            if (PLUtil.validateString(address))
                            {
                                addressesToGeocode.add(busRouteMap);
                            }
                        }
                        else
                        {
                            // Snippet text falls back in order: address, then stopDescription,
                            // then the present values of busID, pickUpTime and dropOffTime joined
                            // with ", ". For example, busID "7" and pickUpTime "7:30" give "7,
                            // 7:30".
                            if (!PLUtil.validateString(address))
                            {
                                if (PLUtil.validateString(busRouteMap.get("stopDescription")) )
                                {
                                    address = busRouteMap.get("stopDescription");
                                }
                                else
                                {
                                    ArrayList<String> addressStrings = new ArrayList<>();
                                    if (PLUtil.validateString(busRouteMap.get("busID")))
                                        addressStrings.add(busRouteMap.get("busID"));
                                    if (PLUtil.validateString(busRouteMap.get("pickUpTime")))
                                        addressStrings.add(busRouteMap.get("pickUpTime"));
                                    if (PLUtil.validateString(busRouteMap.get("dropOffTime")))
                                        addressStrings.add(busRouteMap.get("dropOffTime"));

                                    address = Joiner.on(", ").skipNulls().join(addressStrings);
                                }
                            }

                            // Add this location to the list and initialize an annotation that we can later tie to a map marker.
                            final LatLng mapMarkerCoordinate = new LatLng(lat, lng);
                            // The snippet set here is the text CustomWindowAdapter later shows in
                            // the info window.
                            final Marker newMarker = map.addMarker(new MarkerOptions()
                                                                           .icon(
                                                                                   BitmapDescriptorFactory
                                                                                           .fromResource(
                                                                                                   R.drawable.ic_locmark_blank_red))
                                                                           .snippet(address)
                                                                           .position(
                                                                                   mapMarkerCoordinate));
                            markers.add(newMarker);
                            // Keys the marker to the very map object from busRoutes so selection
                            // and scrolling can find it by equality.
                            markerBusRouteMap.put(newMarker, busRouteMap);
                        }
                    }

                    // Check to see if there are addresses to geocode to. If so, execute the task.
                    if (!addressesToGeocode.isEmpty())
                    {
                        // Zooming is left to onPostExecute in this branch so the camera fit
                        // includes the geocoded markers as well.
                        addTask(new GeocodeAsyncTask().execute());
                    }
                    else
                    {
                        // All markers should be set; zoom the map so that all markers can be seen.
                        View mapView = supportMapFragment.getView();
                        if (mapView != null)
                        {
                            // Posted to the map view's queue so the fit runs after the current
                            // callback returns instead of immediately.
                            mapView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    PLUtil.zoomMapToFitMarkers(supportMapFragment, markers);
                                }
                            });
                        }
                    }
                }
            });
        } // if (hasGooglePlayServices)
        else
        {
            // Just hide the map
            View mapFragmentView = getSupportFragmentManager().findFragmentById(R.id.map).getView();
            // The fragment stays in the layout, but its view is set to GONE so the list can use
            // the space.
            if (mapFragmentView != null)
                mapFragmentView.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onResume()
    {
        // Runs before super.onResume so the status check and any error dialog happen on every
        // return to the activity.
        setPlayServicesStatus(GooglePlayServicesUtil.isGooglePlayServicesAvailable(this));
        super.onResume();
    }

    /**
     * Stores the fragment for later zoom calls and requests the map asynchronously; postInit may
     * be null, which happens when setPlayServicesStatus reinitializes the map.
     */
    private void initializeMap(final Runnable postInit)
    {
        supportMapFragment =
                (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);
        supportMapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap)
            {
                map = googleMap;
                // Info window clicks are routed to onInfoWindowClick, which opens that marker's
                // address.
                map.setOnInfoWindowClickListener(AccountBusRoutes.this);

                // Add a custom info window adapter. This lets us show the address string instead
                // of just the markers description.
                map.setInfoWindowAdapter(new CustomWindowAdapter());

                // Enabling the my-location layer requires location permission to have been granted
                // beforehand.
                map.setMyLocationEnabled(true);
                // Rotation is turned off, so the map always stays north-up.
                map.getUiSettings().setRotateGesturesEnabled(false);

                // Set the initial camera location to the continental US. This assumes the current location is
                // in the US. If the current location is outside the US, the user still has the option of
                // scrolling to the correct location.
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(39.833322799504,-98.583068847656), 2f));

                // Let the caller know the map is ready.
                if (postInit != null)
                {
                    // Runs only after map is assigned, which is what lets the caller add markers
                    // safely.
                    postInit.run();
                }
            }
        });
    }

    /**
     * When the user clicks on an info window for a map marker, open that address for viewing.
     */
    @Override
    public void onInfoWindowClick(Marker marker)
    {
        // Find the address for this marker and open it for viewing
        Map<String, String> busRouteMap = markerBusRouteMap.get(marker);
        // markerBusRouteMap holds every marker added in this activity, and getAddressToView falls
        // back to coordinates when the route has no address.
        PLUtil.viewAddress(getAddressToView(busRouteMap), null, AccountBusRoutes.this);
    }

    /**
     * Returns the address when PLUtil.validateString accepts it. Otherwise it joins the raw
     * strings as "latitude,longitude", so latitude "41.5" and longitude "-87.2" give "41.5,-87.2".
     */
    private String getAddressToView(Map<String, String> busRouteMap)
    {
        String address = busRouteMap.get("address");
        if (!PLUtil.validateString(address))
            address = busRouteMap.get("latitude") + "," + busRouteMap.get("longitude");

        return address;
    }

    private void setPlayServicesStatus(int status)
    {
        // If the status changed to success and was previously *not* success, initialize the map.
        if (status == ConnectionResult.SUCCESS && playServicesStatus != ConnectionResult.SUCCESS)
            initializeMap(null);

        playServicesStatus = status;
        if (playServicesStatus != ConnectionResult.SUCCESS)
        {
            // Shown on every resume while the status is not success, using request code 0.
            GooglePlayServicesUtil.getErrorDialog(playServicesStatus, this, 0).show();
        }
    }

    /**
     * Supplies the info window body and, as a side effect, keeps the list in step with the map.
     */
    private class CustomWindowAdapter implements GoogleMap.InfoWindowAdapter
    {
        private View infoView;

        /**
         * Inflated once and reused for every marker, so each call overwrites the text of the
         * previous window.
         */
        CustomWindowAdapter()
        {
            // Create this view "static" because we'll need it as a displayable informational window
            infoView = getLayoutInflater().inflate(R.layout.bus_route_map_callout, null);
        }

        /**
         * Returning null here makes the map keep its default frame and ask getInfoContents for the
         * inner view.
         */
        @Override
        public View getInfoWindow(Marker marker)
        {
            // We'll use the default window
            return null;
        }

        @Override
        public View getInfoContents(Marker marker)
        {
            Map<String, String> busRouteMap = markerBusRouteMap.get(marker);

            // Find the route for this marker in the bus route list and scroll the list to that
            // position.
            for (int i=0; i< listAdapter.getItemCount(); i++)
            {
                // Scrolls to each row equal to this marker's route, so with duplicate rows the
                // last match is where the list ends up.
                if (listAdapter.getItem(i).equals(busRouteMap))
                {
                    listView.smoothScrollToPosition(i);
                }
            }

            TextView address = infoView.findViewById(R.id.address);
            address.setText(marker.getSnippet());

            return infoView;
        }
    }

    /**
     * Geocodes each queued route off the UI thread. The result is a list of maps with keys
     * "address", "coordinate" and "busRoute", or null when a network error stopped the whole run.
     */
    private class GeocodeAsyncTask extends AsyncTask<Void, Void, List<Map<String, Object>>>
    {
        /**
         * Lines are joined without newlines, which does not affect the JSON parse; the reader uses
         * a 1000-character buffer.
         */
        private String readStream(InputStream stream) throws IOException
        {
            StringBuilder sb = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream), 1000);
            for (String line = reader.readLine(); line != null; line = reader.readLine())
                sb.append(line);
            stream.close();
            return sb.toString();
        }

        /**
         * Uses the HTTP connection and URL methods to query the Google Geocoding API to
         * retrieve coordinates for given addresses.
         */
        @Override
        protected List<Map<String, Object>> doInBackground(Void... params)
        {
            try
            {
                // Declared outside the loop and reused for each address; the finally block
                // disconnects it after every request.
                HttpURLConnection connection = null;
                InputStream inputStream = null;

                List<Map<String, Object>> busRouteTuples = new ArrayList<>();
                for (Map<String, String> busRouteMap: addressesToGeocode)
                {
                    try
                    {
                        String address = busRouteMap.get("address");
                        // The address is URL-encoded as UTF-8 so spaces and punctuation survive in
                        // the query string.
                        URL url = new URL("https://maps.googleapis.com/maps/api/geocode/json?address="
                                + URLEncoder.encode(address, "utf-8") + "&sensor=false");
                        connection = (HttpURLConnection) url.openConnection();
                        inputStream = new BufferedInputStream(connection.getInputStream());

                        // Create JSON object from string using Android lib method
                        JSONObject json = new JSONObject(readStream(inputStream));
                        // getJSONArray throws JSONException when "results" is absent, which skips
                        // just this address. Only the first result's location is used.
                        JSONArray results = json.getJSONArray("results");
                        if (results != null && results.length() != 0)
                        {
                            JSONObject firstResult = results.getJSONObject(0);
                            JSONObject location = firstResult.getJSONObject("geometry").getJSONObject("location");
                            Map<String, Object> busRouteTuple = new HashMap<>();
                            busRouteTuple.put("address", address);
                            busRouteTuple.put("coordinate", new LatLng(location.getDouble("lat"), location.getDouble("lng")));
                            busRouteTuple.put("busRoute", busRouteMap);
                            busRouteTuples.add(busRouteTuple);
                        }
                    }
                    catch (JSONException e)
                    {
                        // A JSON problem drops only the current route. An IOException instead
                        // escapes the loop and ends the whole task with null.
                        e.printStackTrace();
                    }
                    finally
                    {
                        if (connection != null)
                        {
                            connection.disconnect();
                        }
                    }
                }

                return busRouteTuples;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<Map<String, Object>> busRouteTuples)
        {
            // Null means the network step failed: an alert is shown, no geocoded markers are added
            // and the map is not zoomed.
            if (busRouteTuples == null)
            {
                PLUtil.getAlertDialogBuilder(AccountBusRoutes.this)
                        .setMessage("Error retrieving address coordinates from Google. Rebooting your device may solve the issue.")
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
            else
            {
                // Create markers for all the new bus routes and append them to the full list.
                for (Map<String, Object> busRouteTuple : busRouteTuples)
                {
                    // Runs on the UI thread after map-ready, since the task is started from the
                    // map-ready runnable, so map is set.
                    Marker newMarker = map.addMarker(new MarkerOptions()
                                                             .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_locmark_blank_red))
                                                             .snippet((String) busRouteTuple.get("address"))
                                                             .position((LatLng) busRouteTuple.get("coordinate")));
                    markers.add(newMarker);
                    // The route was stored as an Object in the tuple, so it is cast back to a
                    // String map before it keys the marker.
                    markerBusRouteMap.put(newMarker,
                                          PLUtil.typeSafeCast((Map<Object, Object>) busRouteTuple.get("busRoute"), String.class, String.class, PLUtil.TypeCheck.FIRST));
                }

                // Zoom the map now, since it wasn't done before geocoding.
                View mapView = supportMapFragment.getView();
                if (mapView != null)
                {
                    mapView.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            PLUtil.zoomMapToFitMarkers(supportMapFragment, markers);
                        }
                    });
                }
            }
        }
    }

    /**
     * Wraps the same list as busRoutes, which is what lets both selection and info window lookup
     * use row positions directly.
     */
    private class BusRouteListAdapter extends RecyclerView.Adapter<BusRouteListAdapter.ViewHolder>
    {
        private List<Map<String, String>> rows;

        private BusRouteListAdapter(List<Map<String, String>> rows)
        {
            this.rows = rows;
        }

        @Override
        public int getItemCount()
        {
            return rows.size();
        }

        @Override
        public BusRouteListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return new ViewHolder(LayoutInflater.from(parent.getContext())
                                                .inflate(R.layout.bus_route,
                                                         parent,
                                                         false));
        }

        public Map<String, String> getItem(int position)
        {
            return rows.get(position);
        }

        @Override
        public void onBindViewHolder(BusRouteListAdapter.ViewHolder holder, int position)
        {
            Map<String, String> busRoute = getItem(position);

            // Hide/show fields based on whether we know about the data.
            holder.busNumber.setVisibility(View.GONE);
            holder.pickupTime.setVisibility(View.GONE);
            holder.dropoffTime.setVisibility(View.GONE);
            holder.address.setVisibility(View.GONE);
            holder.stopDescription.setVisibility(View.GONE);
            holder.routeDescription.setVisibility(View.GONE);

            // These are resource ids, not resolved colors or sizes, and they are passed to
            // PLUtil.apply2LineStyle as ids.
            final int labelColor = R.color.Gray;
            final int labelSize = R.dimen.text_size_detail;
            final int textSize = R.dimen.text_size_medium;

            boolean shouldShowBusID = PLUtil.validateString(busRoute.get("busID"));
            if (shouldShowBusID)
            {
                holder.busNumber.setText(
                        PLUtil.apply2LineStyle(getString(R.string.Bus),
                                               busRoute.get("busID"),
                                               labelColor,
                                               android.R.color.black,
                                               labelSize,
                                               textSize));
                holder.busNumber.setVisibility(View.VISIBLE);
            }

            if (PLUtil.validateString(busRoute.get("pickUpTime")))
            {
                // Pick-up time moves up into the first row when there is no bus ID. For example,
                // with no busID and pickUpTime "7:30", busNumber shows the pick-up text and
                // pickupTime stays hidden.
                TextView pickupView =
                        shouldShowBusID ? holder.pickupTime :
                        holder.busNumber; // if there was no bus number to display, just use the first row instead
                pickupView.setText(PLUtil.apply2LineStyle(getString(R.string.Pick_up),
                                                          busRoute.get("pickUpTime"),
                                                          labelColor,
                                                          android.R.color.black,
                                                          labelSize,
                                                          textSize));
                pickupView.setVisibility(View.VISIBLE);
            }

            if (PLUtil.validateString(busRoute.get("dropOffTime")))
            {
                holder.dropoffTime.setText(PLUtil.apply2LineStyle(getString(R.string.Drop_off),
                                                                  busRoute.get("dropOffTime"),
                                                                  labelColor,
                                                                  android.R.color.black,
                                                                  labelSize,
                                                                  textSize));
                holder.dropoffTime.setVisibility(View.VISIBLE);
            }

            if (PLUtil.validateString(busRoute.get("address")))
            {
                holder.address.setText(busRoute.get("address"));
                holder.address.setVisibility(View.VISIBLE);
            }

            if (PLUtil.validateString(busRoute.get("stopDescription")))
            {
                holder.stopDescription.setText(busRoute.get("stopDescription"));
                holder.stopDescription.setVisibility(View.VISIBLE);
            }

            if (PLUtil.validateString(busRoute.get("routeDescription")))
            {
                holder.routeDescription.setText(busRoute.get("routeDescription"));
                holder.routeDescription.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Looks up the six text views once per inflated row so binding does not search the view
         * tree again.
         */
        class ViewHolder extends PLRecyclerViewHolder
        {
            TextView address;
            TextView busNumber;
            TextView pickupTime;
            TextView dropoffTime;
            TextView stopDescription;
            TextView routeDescription;

            public ViewHolder(View itemView)
            {
                super(itemView);

                address = itemView.findViewById(R.id.address);
                busNumber = itemView.findViewById(R.id.busNumber);
                pickupTime = itemView.findViewById(R.id.pickupTime);
                dropoffTime = itemView.findViewById(R.id.dropoffTime);
                stopDescription = itemView.findViewById(R.id.stopDescription);
                routeDescription = itemView.findViewById(R.id.routeDescription);
            }

        }
    }
}
