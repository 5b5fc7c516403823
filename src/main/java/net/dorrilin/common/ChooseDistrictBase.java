/*
 * Lets the user pick an organization (a district or one of its schools) by typed search, by a
 * "vh:" virtual-host entry, by a fixed table of shortcut strings, or by device location. Typed
 * text is debounced with a Timer, then FindSchools calls the search API and createAdapter turns
 * the JSON array into a ResultsAdapter; LocationBasedSearch does the same with a location. Tapping
 * a row with children swaps in a nested list, and districtAdapter keeps the parent list for
 * onBackPressed. Tapping a row with a virtual host runs goToNextActivity on a background thread,
 * which loads organization info and hands off to the subclass's login or home screen. The view
 * flipper's children are, by index, the starting image, results, empty text and loading.
 */
package net.dorrilin.common;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

import net.dorrilin.common.model.Data;
import net.dorrilin.common.services.FirebaseMessageServiceBase;
import net.dorrilin.common.util.PermissionUtil;
import net.dorrilin.common.util.ToastUtil;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.util.location.ILocationUtilFailureCallback;
import net.dorrilin.common.util.location.ILocationUtilSuccessCallback;
import net.dorrilin.common.util.location.LocationUtil;
import net.dorrilin.common.widget.OnRecyclerViewItemSelectedListener;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ChooseDistrictBase extends PLRecyclerViewActivity implements TextWatcher, OnRecyclerViewItemSelectedListener {
	/**
	 * Exact lowercase search strings (two or more characters) that skip the search and go straight
	 * to the mapped virtual host; onTextChanged checks them before any debounce. Keys can share a
	 * host, e.g. "demopt05" and "universityasp".
	 */
	protected static HashMap<String, String> backdoorVHs = new HashMap<String, String>() {{
		put("ptdpt05", "host-01.portal.example");
		put("demopt05", "host-02.portal.example");
		put("176demo", "host-03.portal.example");
		put("ptdpt04", "host-04.portal.example");
        put("2spl9", "host-05.portal.example");
        put("3spl9", "host-06.portal.example");
		put("2bbtest", "host-07.portal.example");
		put("3bbtest", "host-08.portal.example");

        put("2pl9", "host-09.portal.example");
		put("3pl9", "host-10.portal.example");
        put("2selenium", "host-11.portal.example");
		put("3selenium", "host-12.portal.example");
		put("2cedartest", "host-13.portal.example");
		put("3cedartest", "host-14.portal.example");
		put("2rcpstest", "host-15.portal.example");
		put("3rcpstest", "host-16.portal.example");
		put("2hogwartstest", "host-17.portal.example");
		put("3hogwartstest", "host-18.portal.example");
		put("2nebotest","host-19.portal.example");
		put("3nebotest", "host-20.portal.example");
		put("2ptdtest", "host-21.portal.example");
		put("3ptdtest", "host-22.portal.example");
		put("2pbtest", "host-23.portal.example");
		put("3pbtest", "host-24.portal.example");
		put("2legacytest", "host-25.portal.example");
		put("3legacytest", "host-26.portal.example");

		put("lpsd", "host-27.portal.example");
		put("2lpsd", "host-28.portal.example");
		put("3lpsd", "host-29.portal.example");
		put("qalpsd", "host-30.portal.example");
		put("2qalpsd", "host-31.portal.example");
		put("3qalpsd", "host-32.portal.example");

		put("universityasp", "host-02.portal.example");
		put("spl9", "host-33.portal.example");
        put("b99", "host-34.portal.example");
		put("bbtest", "host-35.portal.example");

        put("pl9", "host-36.portal.example");
        put("selenium", "host-37.portal.example");
        put("cedartest", "host-38.portal.example");
		put("rcpstest", "host-39.portal.example");
		put("hogwartstest", "host-40.portal.example");
		put("nebotest","host-41.portal.example");
		put("ptdtest", "host-42.portal.example");
		put("pbtest", "host-43.portal.example");
		put("legacytest", "host-44.portal.example");
		put("clarktest", "host-45.portal.example");
		put("2clarktest", "host-46.portal.example");
		put("3clarktest", "host-47.portal.example");
	}};

	/**
	 * Last adapter passed to setListAdapter, including null after a failed search.
	 */
	protected ResultsAdapter currentAdapter;

	/**
	 * Parent list saved when a row with children is opened. While non-null, the nested list is
	 * showing: createAdapter appends an extra one-line row, onItemSelected words its error for
	 * schools, and onBackPressed restores this list.
	 */
	protected ResultsAdapter districtAdapter;

	/**
	 * Cancelled on every keystroke, so only text that stays unchanged for the whole delay launches
	 * a search.
	 */
	protected Timer fastTypingTimer;

	/**
	 * Cancelled before a new search starts; doInBackground checks isCancelled so a superseded
	 * response builds no adapter.
	 */
	protected FindSchools schoolSearchTask;

	protected EditText searchField;

	/**
	 * Only created when the device reports the location feature, so it can be null.
	 */
	private MenuItem loadingMenuItem;
	
	protected ScheduledExecutorService loader = Executors.newScheduledThreadPool(1);
	/**
	 * Registered only when the organization requires login; it finishes this screen when the login
	 * broadcast arrives.
	 */
	protected LoginSuccessfulReceiver loginReceiver = new LoginSuccessfulReceiver();
	
	/**
	 * Entries with "moreRow" become a single "more matches" row that onItemSelected ignores. Other
	 * entries keep name, a "citystate" line, virtualHost and, when present, children. Returns null
	 * for a null array.
	 */
	protected ResultsAdapter createAdapter(JSONArray result) {
		ArrayList<Map<String, String>> data = new ArrayList<Map<String, String>>();

		if (result != null) {
			for (int i = 0; i < result.length(); i++) {
				JSONObject entry = result.optJSONObject(i);

				Map<String, String> item = new HashMap<String, String>();
				if (entry.has("moreRow")) {
					item.put("name", getString(R.string.more_matches));
					item.put("moreRow", "true");
				} else {
					item.put("name", entry.optString("name"));
					String city = entry.optString("city");
					String state = entry.optString("state");
					// City "Springfield" with state "IL" gives "Springfield, IL"; only the state
					// gives "IL"; only the city gives "Springfield"; neither gives an empty line.
					String locationText = "";
					if (city != null && city.length() != 0) {
						locationText = locationText.concat(city);
						if (state != null && state.length() != 0) {
							locationText = locationText.concat(", ");
						}
					}
					if (state != null && state.length() != 0) {
						locationText = locationText.concat(state);
					}
					item.put("citystate", locationText);
					item.put("virtualHost", entry.optString("virtualHost"));
					if (entry.has("children")) {
						// Rows hold only strings, so children are serialized here and parsed back
						// in onItemSelected.
						item.put("children", entry.optJSONArray("children").toString());
					}
				}
				data.add(item);
			}

			// A nested school list gets a trailing row with no virtualHost and uses the one-line
			// layout; tapping that row reaches the "not subscribed" dialog in onItemSelected.
			if (districtAdapter != null) {
				Map<String, String> item = new HashMap<String, String>();
				item.put("name", getString(R.string.all_other_schools_in_district));
				data.add(item);
				return new ResultsAdapter(data, true);
			} else {
				return new ResultsAdapter(data, false);
			}

		}

		return null;
	}

	@SuppressWarnings("deprecation")
	public ResultsAdapter getListAdapter() {
		return (ResultsAdapter) getAdapter();
	}

	@SuppressWarnings({ "deprecation", "unchecked" })
	public void setListAdapter(ResultsAdapter adapter) {
		currentAdapter = adapter;
		setAdapter(adapter);
	}
	
	protected abstract void goToHomescreen();

	protected abstract void goToLogin();
	
	/**
	 * Tri-state: null means the settings could not be determined, which goToNextActivity reports
	 * in a dialog that closes this screen.
	 */
	protected abstract Boolean organizationRequiresLogin();
	
	/**
	 * Called through PLUtil.execute because the organization info request blocks on a
	 * VolleyFuture; all screen changes are posted back with runOnUiThread. Location updates are
	 * stopped first so no location search starts after leaving.
	 */
	protected void goToNextActivity(final String virtualHost, final String displayName) {
		clearLocationReceiver();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchField.getApplicationWindowToken(), 0);
		PLUtil.setVirtualHost(virtualHost);
		FirebaseMessageServiceBase.setupPushNotifications(this);

		JSONObject orgInfo = Api.OrganizationAnonymousInfoGet(new VolleyFuture<JSONObject>()).getOrNull();
		Data.processOrgAnonInfo(orgInfo);
		// Missing info or an empty name falls back to the row's name; for shortcut strings that is
		// the host itself.
		String orgName = (orgInfo != null) ? orgInfo.optString("orgName") : "";
		if (orgName.length() == 0) {
			orgName = displayName;
		}
		// Replace one organization's all-caps name with its properly cased form
		PLUtil.setOrgName("SAMPLE PUBLIC AUTHORITY".equals(orgName) ? "Sample Public Authority" : orgName);

		// Evaluated here on the background thread, before the UI work is posted.
		final Boolean loginRequired = organizationRequiresLogin();
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (loginRequired == null) {
					PLUtil.getAlertDialogBuilder(ChooseDistrictBase.this)
							.setTitle(R.string.error)
							.setMessage(getString(R.string.unable_to_retrieve, "organization settings"))
							.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							})
							.show();
				} else if (loginRequired) {
					goToLogin();

					// The receiver finishes this screen only after the login screen broadcasts
					// success, so cancelling login returns here.
					PLUtil.registerReceiver(loginReceiver, "BROADCAST_LOG_IN");
				} else {
					goToHomescreen();

					// Finishing keeps Back on the home screen from returning to the search.
					finish();
				}

				// Hides the spinner that onItemSelected or onTextChanged showed before starting
				// this method.
				if (loadingMenuItem != null) {
					loadingMenuItem.setVisible(false);
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Back from a nested school list restores the saved district list and search field instead
		// of leaving the screen.
		if (districtAdapter != null && !districtAdapter.equals(getListAdapter())) {
			setListAdapter(districtAdapter);
			districtAdapter = null;

			searchField.setVisibility(View.VISIBLE);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.choose_district_v2);

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setHomeButtonEnabled(false);
			actionBar.setLogo(R.drawable.powered_by_blackboard);
			actionBar.setDisplayUseLogoEnabled(true);
		}
		searchField = findViewById(R.id.search_field);
		findViewById(R.id.loading_overlay).setVisibility(View.VISIBLE);

		// Only warns; the screen still opens, and onTextChanged ignores input while offline.
		if (!PLUtil.isNetworkOn()) {
			PLUtil.getAlertDialogBuilder(this)
					.setMessage(getString(R.string.network_required))
					.setNegativeButton(android.R.string.ok, null)
					.create().show();
		}

		searchField.addTextChangedListener(this);
		showStartingImage();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Both the loading spinner and the location toggle exist only on devices with the location
		// feature.
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION)) {
			loadingMenuItem = menu.add(0, R.id.menu_refresh, Menu.NONE, R.string.loading)
					.setIcon(R.drawable.ic_menu_refresh)
					.setVisible(false)
					.setActionView(R.layout.abs_refresh);
			loadingMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			locationMenuItem = menu.add(0, R.id.menu_local, Menu.NONE, "")
					.setIcon(R.drawable.ic_menu_local_turn_on)
					.setCheckable(true)
					.setChecked(false);
			locationMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(loginReceiver);
		clearLocationReceiver();

		super.onDestroy();
	}

	@Override
	public void onItemSelected(RecyclerView listView, RecyclerView.ViewHolder itemView, int position, long id) {
		// Reads from the adapter of the tapped list, which may be the nested one.
		final Map<String, String> organization = ((ResultsAdapter) listView.getAdapter()).rows.get(position);
		
		// "More matches" rows do nothing when tapped.
		if (!organization.containsKey("moreRow")) {
			// If there are children close this one and show the children
			if (organization.containsKey("children")) {
				JSONArray children = PLUtil.parseJsonArray(organization.get("children"));

				districtAdapter = getListAdapter();
				setListAdapter(createAdapter(children));

				searchField.setVisibility(View.GONE);
			} else if (PLUtil.validateString(organization.get("virtualHost"))) {
				if (loadingMenuItem != null) {
					loadingMenuItem.setVisible(true);
				}

				// Start the new organization's activity
				PLUtil.execute(new Runnable() {
					@Override
					public void run() {
						goToNextActivity(organization.get("virtualHost"), organization.get("name"));
					}
				});
			} else {
				// No virtualHost means the organization is not subscribed; the message depends on
				// whether the nested school list is showing.
				boolean isSchool = (districtAdapter != null);
				PLUtil.getAlertDialogBuilder(this)
						.setMessage(isSchool ? R.string.not_subscribed_error_school : R.string.not_subscribed_error_district)
						.setPositiveButton(android.R.string.ok, null)
						.create().show();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_local) {
			handleLocationButtonClicked();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// PermissionUtil runs the granted or denied callbacks passed in
		// handleLocationButtonClicked.
		PermissionUtil.getInstance().processPermissionsResult(permissions, grantResults);
	}

	//region Permission Requests
	private boolean mAccessLocation = false;
	private BroadcastReceiver mLocationReceiver = null;
	/**
	 * The receiver is built once per request. On success it cancels any earlier location search,
	 * starts one with the new fix and stops updates. On failure it falls back to the last known
	 * location or shows a toast, then hides the spinner and stops updates.
	 */
	private void handleLocationButtonClicked() {
		PLUtil.analyticsTrackEvent(this, "Current location");

		if (mLocationReceiver == null) {
			final Activity activity = this;
			mLocationReceiver = LocationUtil.createBroadcastReceiver(new ILocationUtilSuccessCallback() {
				@Override
				public void run(Location location) {
					if (locationSearchTask != null) {
						locationSearchTask.cancel(true);
						locationSearchTask = null;
					}
					locationSearchTask = new LocationBasedSearch();
					locationSearchTask.execute(location);

					// Stop requesting the user's current location since we already have one.
					clearLocationReceiver();
				}
			},
					new ILocationUtilFailureCallback() {
						@Override
						public void run() {
							if (LocationUtil.hasLastKnownLocation()) { // No new location, but one exists from before.
								if (locationSearchTask != null) {
									locationSearchTask.cancel(true);
									locationSearchTask = null;
								}

								locationSearchTask = new LocationBasedSearch();
								locationSearchTask.execute(LocationUtil.getLastKnownLocation());
							} else { // Having trouble getting user's location.
								ToastUtil.showToastOnCenter(activity, R.string.location_error);
							}

							setLoadingItemVisible(false);
							clearLocationReceiver();
						}
					});
		}

		// Unregistering first leaves one registration when the button is tapped again.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocationReceiver);
		LocalBroadcastManager.getInstance(this)
				.registerReceiver(mLocationReceiver, new IntentFilter("LocationUtilBroadcastUpdate"));

		final Activity activity = this;
		PermissionUtil.requestLocationPermission(this, new Runnable() {
			@Override
			public void run() {
				locationMenuItem.setChecked(true);
				// The granted callback asks for permission again, and only this inner grant shows
				// the toast, spinner and starts updates.
				PermissionUtil.requestLocationPermission(activity, new Runnable() {
					@Override
					public void run() { // Location Permission Granted
						ToastUtil.showToastOnCenter(ChooseDistrictBase.this, R.string.Getting_User_Location);

						setLoadingItemVisible(true);
						LocationUtil.startLocationUpdates(getApplicationContext());
					}
				});
			}
		}, new Runnable() {
			@Override
			public void run() { // Permission Denied
				locationMenuItem.setChecked(false);
				ToastUtil.showToastOnCenter(activity, R.string.PERMISSION_DENIED_PROMPT_MESSAGE_LOCATIONSERVICE);
				locationMenuItem.setIcon(R.drawable.ic_menu_local_turn_on);
			}
		});
	}
	//endregion

	@Override
	protected String getAnalyticsViewTitle() {
		return "Login - Find District";
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// When the text change in the search field, query the Api to find schools
		if (!PLUtil.isNetworkOn()) {
			return;
		}

		// Uses the whole field, lowercased, so shortcut and "vh:" matching ignore case.
		final String searchStr = searchField.getText().toString().toLowerCase();
		if (schoolSearchTask != null) {
			schoolSearchTask.cancel(true);
			schoolSearchTask = null;
		}

		if (fastTypingTimer != null) {
			fastTypingTimer.cancel();
		}

		// Fewer than two characters shows the starting image; the pending search and timer were
		// already cancelled above.
		if (searchStr.length() >= 2) {
			// Backdoor for testing
			final String vh = backdoorVHs.get(searchStr);
			if (vh != null) {
				if (loadingMenuItem != null) {
					loadingMenuItem.setVisible(true);
				}
				PLUtil.execute(new Runnable() {
					@Override
					public void run() {
						goToNextActivity(vh, vh);
					}
				});
				return;
			}
			int delay = 0;

			//We don't "fast-type" VH searches
			if (!searchStr.startsWith("vh:")) {
				// Typing "spr" quickly cancels the timers for "sp", so one search for "spr" runs
				// 500 ms after the last keystroke. "vh:" text runs at once with no loading view.
				delay = 500;
				showLoading();
			}

			fastTypingTimer = new Timer();
			fastTypingTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The timer thread posts back so the AsyncTask is started on the UI
							// thread, and the field is cleared to show no timer is pending.
							fastTypingTimer = null;
							schoolSearchTask = new FindSchools();
							schoolSearchTask.execute(searchStr);
						}
					});
				}
			}, delay);
		} else {
			showStartingImage();
		}
	}

	//region UI Controls and Tools
	protected void showEmpty() {
		viewFlipper.setDisplayedChild(2);
		emptyTextView.setVisibility(View.VISIBLE);
	}

	protected void showLoading() {
		viewFlipper.setDisplayedChild(3);
		emptyTextView.setVisibility(View.GONE);
	}

	protected void showResults() {
		viewFlipper.setDisplayedChild(1);
		emptyTextView.setVisibility(View.GONE);
	}

	protected void showStartingImage() {
		viewFlipper.setDisplayedChild(0);
		emptyTextView.setVisibility(View.GONE);
	}
	//endregion

	//region Background Tasks
	protected class FindSchools extends AsyncTask<String, Void, ResultsAdapter> {
		@Override
		protected ResultsAdapter doInBackground(String... params) {
			//Check for VH search, and if so, build a single result for that virtual host
			JSONArray result = new JSONArray();

			// "vh:foo" becomes host "foo" plus the default domain suffix, while "vh:foo.bar" is
			// kept as is. replace removes every "vh:" in the text, not only the prefix. "vh:"
			// alone returns null, which onPostExecute leaves without a message.
			if (params[0].startsWith("vh:")) {
				String vh = params[0].replace("vh:", "");

				if (vh.length() == 0) {
					return null;
				}

				if (!vh.contains(".")) {
					vh = vh + ".portal.example";
				}

				Map<String, String> org = new HashMap<>();
				org.put("city", "");
				org.put("state", "");
				org.put("virtualHost", vh);
				org.put("name", vh);
				result.put(new JSONObject(org));
			} else {
				// getOrNull gives null on failure; createAdapter then returns null, which
				// onPostExecute shows as a loading error.
				result = Api.SearchForSchools(params[0], new VolleyFuture<JSONArray>()).getOrNull();
			}

			// A cancelled AsyncTask skips onPostExecute, so this null never reaches the list.
			if (!isCancelled()) {
                return createAdapter(result);
			}

			return null;
		}

		@Override
		protected void onPostExecute(ResultsAdapter result) {
			setListAdapter(result);

			if (result != null) {
				// Rechecks the field's current length because the user may have deleted text while
				// the request ran.
				if (result.getItemCount() != 0 && searchField.getText().toString().length() >= 2) {
					showResults();
				} else {
					if (searchField.getText().toString().length() >= 2) {
						setEmptyText(R.string.No_results);
					} else {
						setEmptyText(R.string.Enter_at_least_2_characters);
					}
					showEmpty();
				}
			} else if (!searchField.getText().toString().toLowerCase().startsWith("vh:")) {
				// A failed search gives no array; its error replaces the loading view.
				setEmptyText(R.string.loading_error);
				showEmpty();
			}
		}
	}

	protected class LocationBasedSearch extends AsyncTask<Location, Void, ResultsAdapter> {
		@Override
		protected ResultsAdapter doInBackground(Location... pos) {
			// Runs off the main thread; setLoadingItemVisible posts its change to the main thread.
			JSONArray results = Api.SearchForSchools(pos[0], new VolleyFuture<JSONArray>()).getOrNull();
			if (!isCancelled()) {
				// Turn off loading icon
				setLoadingItemVisible(false);

				// Return any search results
				return (results == null ? null : createAdapter(results));
			}

			return null;
		}

		@Override
		protected void onPostExecute(ResultsAdapter result) {
			setListAdapter(result);

			if (result != null) {
				if (result.getItemCount() == 0) { // No results
					setEmptyText(R.string.No_results);
					showEmpty();
				} else {
					showResults();
				}
			} else { // Some error
				PLUtil.getAlertDialogBuilder(ChooseDistrictBase.this)
						.setTitle("Error")
						.setMessage(R.string.location_error)
						.setNeutralButton(android.R.string.ok, null)
						.show();

				// Resets the location toggle through the menu kept by the base class, so the user
				// can retry.
				action_menu.findItem(R.id.menu_local).setChecked(false).setIcon(R.drawable.ic_menu_local_turn_on);
			}
		}
	}

	/**
	 * Ignores any action other than the login broadcast; on it, finishes and removes both this
	 * receiver and the location receiver.
	 */
	protected class LoginSuccessfulReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			{
				if (intent.getAction() != null) {
					if (intent.getAction().equalsIgnoreCase("BROADCAST_LOG_IN")) {
						finish();

						// Clean up and destroy this activity.
						{
							PLUtil.unregisterReceiver(this);
							clearLocationReceiver();
						}
					}
				}
			}
		}
	}

	/**
	 * oneLine picks the row layout and how the holder finds its views: the one-line layout's root
	 * is itself the TextView, and text2 stays null, which is why onBindViewHolder skips it then.
	 */
	protected class ResultsAdapter extends RecyclerView.Adapter<ResultsAdapter.ViewHolder>
	{
		List<Map<String, String>> rows = new ArrayList<Map<String,String>>();

		boolean oneLine = false;

		class ViewHolder extends PLRecyclerViewHolder {
			public ViewHolder(View view) {
				super(view);

				if(oneLine){
					text1 = (TextView) view;
				}else{
					text1 = view.findViewById(android.R.id.text1);
					text2 = view.findViewById(android.R.id.text2);
				}
			}

			TextView text1;
			TextView text2;
		}

		public ResultsAdapter(List<Map<String, String>> rows, boolean oneLine){
			this.rows = rows;

			this.oneLine = oneLine;
		}

		@Override
		public int getItemCount() {
			return rows.size();
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			Map<String, String> row = rows.get(position);

			holder.text1.setText(row.get("name"));

			if(!oneLine){
				holder.text2.setText(row.get("citystate"));
			}
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());

			if(oneLine){
				return new ViewHolder(inflater.inflate(R.layout.new_list_row_oneline, parent, false));
			}else{
				return new ViewHolder(inflater.inflate(R.layout.new_list_row_twoline, parent, false));
			}
		}
	}

	//endregion

	//region Menu Actions
	private MenuItem locationMenuItem;
	protected LocationBasedSearch locationSearchTask;
	protected ScheduledFuture stopLocationListener;

	/**
	 * Can be called repeatedly; it stops location updates even when no receiver is registered.
	 */
	private void clearLocationReceiver() {
		if (mLocationReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocationReceiver);
		}
		mLocationReceiver = null;
		LocationUtil.stopLocationUpdates();
	}

	/**
	 * Posts to the main thread because LocationBasedSearch calls it from its background thread.
	 */
	private void setLoadingItemVisible(final boolean visible) {
		PLUtil.executeOnMainThread(new Runnable() {
			@Override
			public void run() {
				loadingMenuItem.setVisible(visible);
			}
		});
	}
	//endregion
}
