/*
 * Every call is built the same way. A path or query becomes a full URL from the stored scheme
 * (https unless another is set) and either the organization's virtual host or the directory host.
 * send then wraps the URL in an ApiRequest with optional form parameters and an optional
 * Authorization header, links the future to it and adds it to one shared, lazily started queue.
 * Answers are decoded as JSON and handed to the future, which is also the error listener.
 * Subclasses add their own calls through organizationCall and send.
 */
package net.dorrilin.common;

import android.location.Location;
import android.net.Uri;
import android.util.Base64;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.dorrilin.common.model.Advertisement;
import net.dorrilin.common.util.VolleyFuture;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Calls to the organization's server (the chosen virtual host) and to the district directory.
 * Each call queues its request and returns the future it was given.
 */
public class Api {

    /**
     * Created on first use by getQueue and reused for the rest of the process by every call.
     */
    private static RequestQueue queue;

    //region *** Organization ***

    public static VolleyFuture<JSONObject> OrganizationAnonymousInfoGet(VolleyFuture<JSONObject> future) {
        return organizationCall(Request.Method.GET, "/api/organization/anonymous", null, future);
    }

    /**
     * Signs in with a username and password; the answer carries a new token.
     */
    public static VolleyFuture<JSONObject> UserGet(String username, String password, VolleyFuture<JSONObject> future) {
        // The pair is joined as "username:password" in UTF-8. NO_WRAP keeps the Base64 text on one
        // line, since a header value cannot contain line breaks.
        String credentials = Base64.encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        // This goes straight to send, so the Basic header is used instead of any stored Bearer
        // token.
        return send(Request.Method.GET, organizationUrl("/api/user"), null, "Basic " + credentials, future);
    }

    /**
     * Fetches the user of the stored token.
     */
    @SuppressWarnings("unchecked")
    public static VolleyFuture<JSONObject> UserGet(VolleyFuture future) {
        // The raw future is cast without a check, so the caller's future receives a JSONObject
        // whatever type it was declared with.
        return organizationCall(Request.Method.GET, "/api/user", null, (VolleyFuture<JSONObject>) future);
    }

    /**
     * The ads of a location, with the frequency of each location.
     */
    public static VolleyFuture<JSONObject> AdvertisementsGet(Advertisement.Location location, VolleyFuture<JSONObject> future) {
        // location.name() is the enum constant's name, added to the query as it is.
        return organizationCall(Request.Method.GET, "/api/ads?location=" + location.name(), null, future);
    }

    /**
     * Registers the device's push token.
     */
    public static VolleyFuture<JSONObject> PushRegistrationPost(String token, VolleyFuture<JSONObject> future) {
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        return organizationCall(Request.Method.POST, "/api/push", params, future);
    }

    //endregion

    //region *** Directory ***

    public static VolleyFuture<JSONArray> SearchForSchools(String name, VolleyFuture<JSONArray> future) {
        // Uri.encode escapes spaces and reserved characters, so a name with them stays a single q
        // value. Directory calls never carry an Authorization header.
        return send(Request.Method.GET, directoryUrl("q=" + Uri.encode(name)), null, null, future);
    }

    public static VolleyFuture<JSONArray> SearchForSchools(Location location, VolleyFuture<JSONArray> future) {
        // Coordinates are added as Java's default text form of a double.
        return send(Request.Method.GET,
                directoryUrl("latitude=" + location.getLatitude() + "&longitude=" + location.getLongitude()), null, null, future);
    }

    //endregion

    //region *** Requests ***

    protected static String organizationUrl(String path) {
        // The URL is the scheme, then "://", then the stored virtual host, then the path.
        return SettingsManager.getString(Setting.ApiScheme, "https") + "://" + PLUtil.getVirtualHost() + path;
    }

    private static String directoryUrl(String query) {
        // A stored host wins; otherwise the directory_host string resource is used.
        String host = SettingsManager.getString(Setting.DirectoryHost, PLApplication.getContext().getString(R.string.directory_host));
        return SettingsManager.getString(Setting.ApiScheme, "https") + "://" + host + "/directory/search?" + query;
    }

    /**
     * A call to the organization's server, carrying the stored token when there is one.
     */
    protected static <T> VolleyFuture<T> organizationCall(int method, String path, Map<String, String> params, VolleyFuture<T> future) {
        String token = PLUtil.getAuthToken();
        // With no stored token, the request carries no Authorization header at all, rather than an
        // empty one.
        return send(method, organizationUrl(path), params, token == null ? null : "Bearer " + token, future);
    }

    protected static <T> VolleyFuture<T> send(int method, String url, Map<String, String> params, String authorization, VolleyFuture<T> future) {
        ApiRequest<T> request = new ApiRequest<>(method, url, params, authorization, future);
        // The future is linked to its request before the request is queued, so the link exists
        // before any answer can arrive.
        future.setRequest(request);
        getQueue().add(request);
        return future;
    }

    private static synchronized RequestQueue getQueue() {
        if (queue == null) {
            // NoCache stores nothing, so every call goes to the network. HurlStack sends requests
            // through HttpURLConnection.
            queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
            // start launches the queue's dispatcher threads; requests wait until these are
            // running.
            queue.start();
        }
        return queue;
    }

    /**
     * A request with form parameters whose answer is a JSON object or array.
     */
    private static class ApiRequest<T> extends Request<T> {

        private final Map<String, String> params;
        private final String authorization;
        private final Response.Listener<T> listener;

        ApiRequest(int method, String url, Map<String, String> params, String authorization, VolleyFuture<T> future) {
            // The future is passed to the base class as the error listener and is also kept as the
            // success listener, so it hears both outcomes.
            super(method, url, future);
            this.params = params;
            this.authorization = authorization;
            this.listener = future;
        }

        @Override
        public Map<String, String> getHeaders() {
            Map<String, String> headers = new HashMap<>();
            // With no authorization, the header map is empty.
            if (authorization != null) {
                headers.put("Authorization", authorization);
            }
            return headers;
        }

        @Override
        protected Map<String, String> getParams() {
            // Volley encodes these as the form body for methods that have one, such as POST. A
            // null map sends no body.
            return params;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected Response<T> parseNetworkResponse(NetworkResponse response) {
            try {
                // The charset comes from the Content-Type header, with UTF-8 when none is given.
                String text = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                // nextValue returns whatever the text holds: an object, an array, a string or a
                // number. The cast to T is not checked at runtime, so the future's type must match
                // what the server sends.
                return Response.success((T) new JSONTokener(text).nextValue(), HttpHeaderParser.parseCacheHeaders(response));
            } catch (JSONException | UnsupportedEncodingException e) {
                // Malformed JSON, or an unknown charset, becomes a ParseError, which Volley
                // delivers to the future as an error.
                return Response.error(new ParseError(e));
            }
        }

        @Override
        protected void deliverResponse(T response) {
            // Volley's default delivery posts this call to the main thread.
            listener.onResponse(response);
        }
    }

    //endregion
}
