/*
 * Android Application subclass that holds process-wide state for the app: the app's JSON
 * configuration (kept in a static field and persisted in one SharedPreferences file), the demo
 * flag and app id, the server base URL, a Volley image queue and loader, and several layout and
 * feature flags. init runs at launch, either reporting PUSH at once or resetting flags, reading
 * resource switches and reporting DEMO or RELEASE to the caller's listener. Launch steps such as
 * checkAuthApp, mailingList, promoPopup and beacons take a completion listener that is called with
 * SUCCESS when the step is finished or skipped. Facebook login keeps the activity and callback on
 * this object because the SDK later reports session changes through call, which registers the
 * token with the server in the background. Most other methods are thin getters and setters over
 * the shared preferences file.
 */
package com.pelnetra.aparati;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.location.LocationClient;
import com.pelnetra.aparati.Other.MessageBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.validator.routines.EmailValidator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Session.StatusCallback so this object can be handed to the Facebook SDK as the
 * callback for opening sessions; state changes arrive in call.
 */
public class AppsBuilderApplication extends Application implements Session.StatusCallback {

    /**
     * Name of the single preferences file that backs every stored setting here, including the
     * temporary feed entries written by setNextFeed under timestamp keys.
     */
    public static final String AB_SHARED_PREFERENCES = "com.pelnetra.aparati.AB_SHARED_PREFERENCES";
    public static final String AB_BROADCAST = "com.pelnetra.aparati.intent.action.broadcast";
    public static final String AB_SERVICES = "com.pelnetra.aparati.intent.action.services";
    public static final String AB_BEACONS_SERVICES = "com.pelnetra.aparati.intent.action.beacons_services";
    public static final String AB_SERVER_SERVICES = "com.appsbuilder.intent.action.background_services";
    public static final String AB_NOTIFICATION_PUSH_INTENT = "com.pelnetra.aparati.PUSH_INTENT";

    private static final String TAG = "AppsBuilderApplication";

    /**
     * Zero until setAppId runs, which init does only for non-demo launches; getJsonApp writes a
     * loaded config back only when this is non-zero.
     */
    private static int APP_ID;
    /**
     * Static, so the demo flag set by init is visible to static callers such as getServer's checks
     * and isDemoApp without an application instance.
     */
    private static boolean demo = false;

    private MediaPlayer player;

    /**
     * Cached base URL; getServer decides whether this value or the baseurl resource is returned.
     */
    private String server;
    /**
     * Created lazily by getRequestImgQueue and shared by every image request and by the
     * ImageLoader.
     */
    private static RequestQueue requestImgQueue;

    public static final int AB_NOTIFICATION_AUDIO = 0;
    public static final int AB_NOTIFICATION_PUSH = 1;
    
    public static final int MENU_LOGOUT=0x00FFFFF1;
    public static final int MENU_PROFILE=0x00FFFFF2;
    
    /**
     * 1024*1024*4 = 4,194,304, the size handed to the bitmap memory cache built in getImageLoader.
     */
    private static final int MEMORY_CACHE = 1024*1024*4;

    /**
     * In-memory copy of the app configuration; stays null until setJsonApp runs or getJsonApp
     * manages to parse a stored or cached copy.
     */
    private static JSONObject jsonApp = null;

    /**
     * The three layout flags live only in memory; init resets all of them to false on each
     * non-push launch.
     */
    private boolean isLayoutTab;
    private boolean isLayoutFixedMenu;
    private boolean isLayoutTabSlide;
    
    private static ImageLoader.ImageCache mImageCache;
    private static ImageLoader mImageLoader;

    private static WebView advWebView;

    /**
     * Last result of getFeed; it is not cleared when parsing fails, so a failed read returns the
     * previous feed (or null if none).
     */
    private JSONObject feeds;

    public enum ABResult
    {
        SUCCESS,
        FAILED
    }

    private boolean gpsEnabled;

    private boolean noLandscape;

    /**
     * Set by facebookLoginClicked and used by facebookView, so login must start through
     * facebookLoginClicked before the status callback can report a result.
     */
    private OnABAuthListener authCallback;

    /**
     * Activity from the latest facebookLoginClicked call; the token registration thread reads the
     * application through it.
     */
    private Activity activity;

    /**
     * Public and static; getGoogleServicesLocationClient asks AppsBuilderExtra to fill it when it
     * is still null.
     */
    public static LocationClient mLocationClient; // Google Services

    public enum ABMode
    {
        DEMO,
        RELEASE,
        PUSH
    }

    /**
     * A launch carrying the push extra skips all setup and only reports PUSH, so flags, server and
     * app id keep whatever values they already had. Otherwise the steps run in order: reset layout
     * flags, read the demo and gps switches ("1" means on), reset the server, start location
     * retrieval, register the device, enable the bluetooth notification preference, then report
     * DEMO or RELEASE.
     */
    public void init(Activity activity, AppsBuilderMain.OnABModeListener animationListener)    {
        if(activity.getIntent().getStringExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT)!=null)
        {
            animationListener.callback(ABMode.PUSH);
        }
        else
        {
            setAppLayoutTab(false);
            setAppLayoutFixedMenu(false);
            setAppLayoutTabSlide(false);

            setNoLandscape(false);

            setAppDemo(getString(R.string.demo).equals("1"));
            // Passing null makes setServer fall back to the baseurl resource and persist it.
            setServer(activity, null);

            setGpsEnabled(getString(R.string.gps).equals("1"));

            AppsBuilderExtra appsBuilderExtra = new AppsBuilderExtra();
            appsBuilderExtra.initUserLocationRetrieve(activity, this);

            Utilities.registerDevice(activity);

            // Runs on every non-push launch, so the stored preference is set back to true even if
            // it was turned off earlier.
            this.enableBluetoothNotification(getApplicationContext(), true);

            if(isDemoApp()) {
                animationListener.callback(ABMode.DEMO);
            }
            else {
                // Only release builds read the app id; Integer.parseInt throws
                // NumberFormatException if the app_id resource is not a plain integer.
                setAppId(activity, Integer.parseInt(getString(R.string.app_id)));
                animationListener.callback(ABMode.RELEASE);
            }
        }
    }

    /**
     * True only when the config has a "beacons" array with at least one entry; an empty array
     * gives false.
     */
    public static boolean hasBeacons(Activity activity)
    {
        boolean ret = false;
        if(getJsonApp(activity).has("beacons")) {
            JSONArray beacons = getJsonApp(activity).optJSONArray("beacons");
            if(beacons.length() > 0)
                ret = true;
        }
        return ret;
    }

    /**
     * The MessageBar obtained here is re-initialised for the given activity and alert mode on
     * every call before it is returned.
     */
    public MessageBar getAbMessageBar(Activity activity, boolean alertMode)
    {
        MessageBar mMessageBar = MessageBar.getInstance(activity);
        mMessageBar.init(activity, alertMode);
        return mMessageBar;
    }

    /**
     * Returns the static client, first asking AppsBuilderExtra to set up location retrieval when
     * it is still null; the result can still be null if that setup does not fill the field.
     */
    public static LocationClient getGoogleServicesLocationClient(Context context)
    {
        if (mLocationClient == null)
        {
            AppsBuilderExtra appsBuilderExtra = new AppsBuilderExtra();
            appsBuilderExtra.setUserLocationRetrieve(context);
        }
        return mLocationClient;
    }

    private void setAppDemo(boolean isDemoApp)
    {
        demo = isDemoApp;
    }

    public static boolean isDemoApp()
    {
        return demo;
    }

    /**
     * One queue serves the whole process. The first caller fixes its disk cache directory: the
     * path_cache pattern filled with the app id, plus "/images", under the app's cache directory.
     */
    public static RequestQueue getRequestImgQueue(Activity activity)
    {
        if (requestImgQueue == null) {
            requestImgQueue = new RequestQueue(new DiskBasedCache(new File(activity.getCacheDir(), String.format(activity.getString(R.string.path_cache), activity.getString(R.string.app_id)) + "/images")), new BasicNetwork(new HurlStack()));
            // A Volley RequestQueue only dispatches requests after start(), which launches its
            // cache and network dispatcher threads.
            requestImgQueue.start();
        }
        return requestImgQueue;
    }

    public static void addImageRequest(Activity activity, ImageRequest imageRequest)
    {
        getRequestImgQueue(activity).add(imageRequest);
    }

    /**
     * The memory cache and the loader are created together once, and the loader fetches through
     * the shared image queue, so the first caller's activity fixes both.
     */
    public static ImageLoader getImageLoader(Activity activity)
    {
        if (mImageLoader == null)
        {
            mImageCache = new BitmapLruImageCache(MEMORY_CACHE);
            mImageLoader = new ImageLoader(getRequestImgQueue(activity), mImageCache);
        }
        return mImageLoader;
    }

    public boolean noLandscape()
    {
        return noLandscape;
    }

    public void setNoLandscape(boolean noLandscape)
    {
        this.noLandscape=noLandscape;
    }

    private void setGpsEnabled(Boolean gpsEnabled)
    {
        this.gpsEnabled=gpsEnabled;
    }

    public boolean getGpsEnabled(){ return this.gpsEnabled; }

    /**
     * Stores two flags: whether the logout menu button is shown and whether it applies from the
     * home screen; each put is committed on its own.
     */
    public void setButtonLogout(Context context, boolean auth, boolean fromHome)
    {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("auth_buttonMenuLogout", auth).commit();
        editor.putBoolean("auth_buttonMenuLogoutHome", fromHome).commit();
    }

    public boolean getButtonLogoutEnabled(Context context)
    {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, 0);
        return settings.getBoolean("auth_buttonMenuLogout", false);
    }

    public boolean isButtonMenuLogoutHome(Context context)
    {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, 0);
        return settings.getBoolean("auth_buttonMenuLogoutHome", false);
    }

    public void enableBluetoothNotification(Context context, boolean enable)
    {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, 0);
        settings.edit().putBoolean("enabled_bluetooth_notification", enable).commit();
    }

    public boolean isEnabledBluetoothNotification(Context context)
    {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, 0);
        return settings.getBoolean("enabled_bluetooth_notification", false);
    }

    public boolean isAppLayoutTab()
    {
        return isLayoutTab;
    }

    public void setAppLayoutFixedMenu(Boolean isLayoutFixedMenu)
    {
        this.isLayoutFixedMenu = isLayoutFixedMenu;
    }

    public boolean isAppLayoutFixedMenu()
    {
        return isLayoutFixedMenu;
    }

    public void setAppLayoutTab(Boolean isLayoutTab)
    {
        this.isLayoutTab = isLayoutTab;
    }

    public boolean isAppLayoutTabSlide()
    {
        return isLayoutTabSlide;
    }

    public void setAppLayoutTabSlide(Boolean isLayoutTabSlide)
    {
        this.isLayoutTabSlide = isLayoutTabSlide;
    }

    /**
     * Stores the current time in milliseconds; getTimeoutAuthentication returns -1 when it was
     * never set.
     */
    public void setTimeoutAuthentication(Context context)
    {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("auth_timeout", (new Date()).getTime()).commit();
    }

    public long getTimeoutAuthentication(Context context)
    {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, 0);
        return settings.getLong("auth_timeout", -1);
    }

    /**
     * Reading has a side effect: the first call ever returns true and stores false, so every later
     * call, even within the same launch, returns false.
     */
    public boolean isFirstStart(Context context)
    {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, 0);
        boolean first = settings.getBoolean("first_start", true);
        if(first)
            settings.edit().putBoolean("first_start", false).commit();

        return first;
    }

    /**
     * Persisted identifier; getAppsBuilderId returns an empty string until this is called.
     */
    public static void setAppsBuilderId(Context context, String abId)
    {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, 0);
        settings.edit().putString("appsbuilderid", abId).commit();
    }

    public static String getAppsBuilderId(Context context)
    {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, 0);
        return settings.getString("appsbuilderid", "");
    }

    /**
     * Stored statically, so getAppId and the write-back check in getJsonApp see it from any
     * context.
     */
    public void setAppId(Activity activity, int appId)
    {
        APP_ID=appId;
    }

    /**
     * A null or empty argument falls back to the baseurl resource; the chosen value is always
     * persisted under "server".
     */
    public void setServer(Activity activity, String server)
    {
        if(server != null && !TextUtils.isEmpty(server))
            this.server = server;
        else
            this.server = activity.getString(R.string.baseurl);
        SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("server", this.server).commit();
    }

    /**
     * Release apps return the baseurl resource on every call, overwriting the field. Demo apps use
     * the field, or if it is null the stored "server" value, and the baseurl resource only when
     * nothing was stored.
     */
    public String getServer()
    {
        if(!isDemoApp())
            this.server = getString(R.string.baseurl);
        else {
            if(this.server==null) {
                SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, 0);
                this.server = settings.getString("server", getString(R.string.baseurl));
            }
        }
        return this.server;
    }

    public static int getAppId()
    {
        return APP_ID;
    }

    /**
     * Keys are millisecond timestamps, so two calls within the same millisecond share one key and
     * the later feed overwrites the earlier one. The returned key is what getFeed needs to read
     * the feed back.
     */
    public String setNextFeed(Activity context, JSONObject feeds)
    {
        String timestamp = String.valueOf(System.currentTimeMillis());
        try {
            context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, 0).edit().putString(timestamp,feeds.toString()).commit();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return timestamp;
    }

    /**
     * Each stored feed can be read once, because the entry is removed right after it is read. An
     * unknown key yields "", which fails to parse and leaves this.feeds at its previous value.
     */
    public JSONObject getFeed(Activity context, String timestamp)
    {
        String sFeeds = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, 0).getString(timestamp, "");
        context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, 0).edit().remove(timestamp).commit();
        try {
            this.feeds = new JSONObject(sFeeds);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return this.feeds;
    }

    /**
     * Replaces the in-memory config and persists its text under "json", so a later process can
     * reload it through getJsonApp.
     */
    public static void setJsonApp(Context context, JSONObject json)
    {
        jsonApp= json;
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("json", jsonApp.toString()).commit();
    }

    /**
     * Lookup order is the static field, then the "json" preference, then
     * Utilities.getCacheJsonFile. If parsing fails the field stays null, null is returned, and the
     * next call tries the same sources again.
     */
    public static JSONObject getJsonApp(Context context)
    {
        if(jsonApp==null)
        {
            SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, 0);
            String sInfos = settings.getString("json", "");

            if(TextUtils.isEmpty(sInfos))
                sInfos = Utilities.getCacheJsonFile(context);

            try {
                jsonApp = new JSONObject(sInfos);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            // Writes the loaded config back to preferences only once an app id is set, so in demo
            // mode (app id still 0) this path does not persist it.
            if(getAppId()!=0 && jsonApp!=null)
                setJsonApp(context, jsonApp);

        }
        return jsonApp;
    }

    public void setFacebookPreferences(boolean authentication) {
        SharedPreferences settings = getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, 0);
        settings.edit().putBoolean("facebookAuth", authentication).commit();
    }

    public boolean getFacebookAuthenticate() {
        SharedPreferences settings = getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, 0);
        return settings.getBoolean("facebookAuth", false);
    }

    public void setMailingListRegistered(boolean registered) {
        SharedPreferences settings = getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, 0);
        settings.edit().putBoolean("mailing_list", registered).commit();
    }

    public boolean getMailingListRegistered() {
        SharedPreferences settings = getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, 0);
        return settings.getBoolean("mailing_list", false);
    }

    /**
     * One MediaPlayer per application object, created on first use and reused afterwards.
     */
    public MediaPlayer getMediaPlayer()
    {
        if (player == null)
            player = new MediaPlayer();

        return player;
    }

    /**
     * SUCCESS only when jsonArgs is non-null and has a non-empty "categories" array; a missing key
     * or an empty array both give FAILED.
     */
    public ABResult checkForIntegrity(Activity activity, JSONObject jsonArgs)
    {
        boolean success=true;

        if(jsonArgs==null)
        {
            success=false;
        }
        else
        {
            if(!jsonArgs.has("categories"))
                success=false;
            else if (jsonArgs.optJSONArray("categories").length() ==0)
                success=false;
        }

        return success? ABResult.SUCCESS:  ABResult.FAILED;
    }

    public static interface OnAsyncJSONDownloadCompleteListener {
        void onAsyncDownloadComplete(JSONObject jsonObj);
    }

    public static interface OnAsyncDownloadQueueCompleteListener {
        void onAsyncDownloadComplete(Utilities.FileRequestQueue queue);
    }


    /**
     * Result holder passed to download listeners; callers in this class parse _result as JSON
     * text.
     */
    static final class DownloadData {
        public String _result;
        public Bundle _args;
    }

    public static interface OnAsyncDownloadCompleteListener {
        void onAsyncDownloadComplete(DownloadData result);
    }

    public static interface OnABAuthListener {
        void onAuthListener(ABResult result);
    }

    public static interface OnJobCompleteListener {
        void callback(ABResult result);
    }

    public static interface ABSwipeToRefreshListener {
        void onRefresh();
    }

    public static interface OnSuccessListener {
        void callback(boolean success);
    }



    public void logout(Activity act, OnAsyncDownloadCompleteListener listener)
    {
        Utilities.logout(act, listener);
    }

    /**
     * Auth is required only when appJson has pageoption.auth and its "enable" flag is true or
     * absent. In every other case the listener gets SUCCESS at once on the calling thread.
     * Otherwise Utilities.checkForAppAuth runs on the UI thread and takes over the listener; with
     * a null activity the runnable is dropped and the listener is never called.
     */
    public void checkAuthApp(final Activity activity, final View view, final JSONObject appJson, final OnABAuthListener listener, final boolean fromHome)
    {
        JSONObject pageOption = null;
        boolean authEnabled = false;
        try {
            if(appJson!=null) {
                if(appJson.has("pageoption"))
                    pageOption = appJson.optJSONObject("pageoption").optJSONObject("auth");
            }

            if(pageOption!=null)
                authEnabled = pageOption.optBoolean("enable", true);
        }
        catch(NullPointerException e)
        {
            e.printStackTrace();
        }

        if(pageOption == null || !authEnabled)
        {
            listener.onAuthListener(ABResult.SUCCESS);
        }
        else
        {
            AppsBuilderApplication.prepareRunnableMainThread(activity, new Runnable()
            {
                public void run()
                {
                    Utilities.checkForAppAuth(activity, view, listener, fromHome);
                }
            });
        }
    }

    /**
     * A null parent drops the runnable silently. runOnUiThread runs it at once when already on the
     * UI thread, otherwise it posts it.
     */
    public static void prepareRunnableMainThread(Activity parent, Runnable r)
    {
        if(parent!=null)
            parent.runOnUiThread(r);
    }

    /**
     * Turns the logout button flags off only when the config has a pageoption object without an
     * "auth" key; a missing pageoption changes nothing. A null config throws inside the try and is
     * only logged.
     */
    public void checkForAuth(Activity activity)
    {
        JSONObject jResponse = AppsBuilderApplication.getJsonApp(activity);

        try {
            JSONObject jsonPageOption = jResponse.optJSONObject("pageoption");
            if(jsonPageOption!=null && !jsonPageOption.has("auth"))
                this.setButtonLogout(activity, false, false);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The prompt appears only when the mailing list is enabled and the user is not yet registered;
     * in every other case the listener gets SUCCESS straight away.
     */
    public void mailingList(final Activity activity, final OnJobCompleteListener onMailingListSuccessListener)
    {

        JSONObject mailingList = Utilities.getMailingListEnabled(activity);
        if(mailingList != null && mailingList.optBoolean("enable", false) && !this.getMailingListRegistered())
        {
            final String mailingListMessageThanks = mailingList.optString("message_thx", "");
            final String mailingListMessage = mailingList.optString("message", "");
            // The email field is found through the activity rather than through the inflated view,
            // so the dialog view has to be part of the activity's hierarchy when the button runs.
            final Runnable yesClick = new Runnable() {
                public void run()
                {
                    Utilities.hideSoftwareKeyboard(activity);
                    boolean cancel = false;

                    EditText emailView = (EditText)activity.findViewById(R.id.email);
                    String emailSet = emailView.getText().toString();

                    EmailValidator ev = EmailValidator.getInstance();
                    // An empty or invalid address only shows a retry message; the listener is not
                    // called on this path, and the user must try again or decline.
                    if (TextUtils.isEmpty(emailSet) || !ev.isValid(emailSet))
                    {
                        cancel = true;
                    }


                    MessageBar mMessageBar = getAbMessageBar(activity, false);

                    if (cancel)
                    {
                        mMessageBar.show("Please insert a valid email.", "RETRY", -1, new MessageBar.OnMessageClickListener() {
                            @Override
                            public void onMessageClick() {

                            }
                        });

                    }
                    else
                    {
                        // The registered flag is set before the request is sent, and the request
                        // has no listener, so a failed registration is not retried.
                        setMailingListRegistered(true);
                        activity.findViewById(R.id.login).setVisibility(View.GONE);

                        HashMap<String, String> data = new HashMap<String, String>();
                        // Endpoint is the current server plus the mailing_list_register resource
                        // path.
                        String sUrl = getServer()+activity.getString(R.string.mailing_list_register);
                        data.put("email", emailSet);

                        Utilities.getRemoteFile(activity, sUrl, data, null, false);

                        // The job listener fires only when the user taps OK on the thank-you
                        // message.
                        mMessageBar.show(mailingListMessageThanks, "OK", -1, new MessageBar.OnMessageClickListener() {
                            @Override
                            public void onMessageClick() {
                                onMailingListSuccessListener.callback(ABResult.SUCCESS);
                            }
                        } );

                    }
                }
            };

            // Declining also marks the user as registered, so the prompt is not shown again; the
            // job still reports SUCCESS.
            final Runnable noClick = new Runnable() {
                public void run()
                {
                    setMailingListRegistered(true);
                    onMailingListSuccessListener.callback(ABResult.SUCCESS);
                }
            };

            // The dialog view is built and shown on the UI thread; Utilities.prepareRunnableAuth
            // wires yesClick and noClick to its buttons.
            AppsBuilderApplication.prepareRunnableMainThread(activity, new Runnable()
            {
                public void run()
                {
                    View view = Utilities.inflateLoginView(activity);
                    Utilities.prepareDialogStyle(activity, view);

                    TextView messageView = (TextView)view.findViewById(R.id.message);
                    EditText emailView = (EditText)view.findViewById(R.id.email);


                    messageView.setText(mailingListMessage);

                    emailView.setHint("email@");
                    emailView.setText("");
                    emailView.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    emailView.setVisibility(View.VISIBLE);



                    Utilities.prepareRunnableAuth(activity, view, yesClick, noClick, false);

                }
            });
        }
        else
        {
            onMailingListSuccessListener.callback(ABResult.SUCCESS);
        }
    }

    /**
     * Fetches a promo message from the server. An empty message, or any exception while handling
     * the response, reports SUCCESS at once. Otherwise the popup is shown and SUCCESS waits for
     * the user to tap OK.
     */
    public void promoPopup(final Activity activity, final OnJobCompleteListener listener) {
        Utilities.hideSoftwareKeyboard(activity);

        AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
        // URL is the server plus the get_promo_popup resource formatted with the app id.
        String url = app.getServer() + String.format(activity.getString(R.string.get_promo_popup), AppsBuilderApplication.getAppId());
        Utilities.getRemoteFile(activity, url, null, new AppsBuilderApplication.OnAsyncDownloadCompleteListener() {
            @Override
            public void onAsyncDownloadComplete(AppsBuilderApplication.DownloadData response) {
                try {
                    JSONObject jsonResponse = new JSONObject(response._result);

                    final String content = jsonResponse.optString("message");

                    if(TextUtils.isEmpty(content))
                        listener.callback(ABResult.SUCCESS);
                    else
                    {
                        final ViewGroup container = (ViewGroup) activity.findViewById(android.R.id.content);
                        // Posting to the content view runs the inflation and WebView setup on the
                        // UI thread.
                        container.post(new Runnable() {
                            public void run() {
                                // inflate with a root attaches the layout to the content view and
                                // returns that root, so findViewById searches the whole content
                                // view for the popup container.
                                final View mContainer = activity.getLayoutInflater().inflate(R.layout.promopopup, container).findViewById(R.id.promopopupContainer);

                                mContainer.setVisibility(View.VISIBLE);

                                WebView mWebView = (WebView) mContainer.findViewById(R.id.content);
                                TextView mButton = (TextView) mContainer.findViewById(R.id.mbButton);
                                mButton.setText("OK");
                                mButton.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        Log.i(TAG, "OK CALLBACK");
                                        mContainer.setVisibility(View.INVISIBLE);
                                        listener.callback(ABResult.SUCCESS);
                                    }
                                });
                                // The server URL is the base, so relative links and images in the
                                // HTML resolve against it.
                                mWebView.loadDataWithBaseURL(app.getServer(), content, "text/html", "utf-8", null);
                            }
                        });
                    }
                }
                catch (Exception e) {
                    // Reached for example when the response body is not valid JSON; the launch
                    // step still reports SUCCESS.
                    e.printStackTrace();
                    listener.callback(ABResult.SUCCESS);
                }
            }
        }, false);
    }

    /**
     * position is a path of indexes into nested "child" arrays below "categories". Every index but
     * the last walks one level down, and the node at the last index gets "child" replaced by
     * childCategories. Example: [2, 0] sets categories[2].child[0].child. Only the in-memory
     * config is changed; nothing is persisted here. A null or empty path does nothing, and a bad
     * index is only logged.
     */
    public void addContentToTree(final Activity activity, final ArrayList<Integer> position, JSONArray childCategories)
    {
        JSONArray categories;
        if (position == null || position.size() == 0)
        {
            return;
        }else {
            try {
                categories = getJsonApp(activity).getJSONArray("categories");
                int i;
                for (i = 0; i < position.size() - 1; i++) {
                    categories = categories.getJSONObject(position.get(i)).getJSONArray("child");
                }
                categories.getJSONObject(position.get(i)).put("child", childCategories);

            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Walks the same path as addContentToTree and returns the node it reaches; a null or empty
     * path returns the whole config. Example: [1, 3] returns categories[1].child[3]. A missing key
     * or index gives null, and so does a null config, through the caught NullPointerException.
     */
    public static JSONObject getABCategory(final Activity activity, final ArrayList<Integer> positions)
    {

        JSONArray categories;
        JSONObject jsonCategory = getJsonApp(activity);

        if (positions == null || positions.size() == 0)
            return jsonCategory;
        else
        {
            try {
                try {
                    categories = jsonCategory.getJSONArray("categories");

                    int i;
                    for (i = 0; i < positions.size() - 1; i++) {
                        categories = categories.getJSONObject(positions.get(i)).getJSONArray("child");
                    }
                    jsonCategory = categories.getJSONObject(positions.get(i));
                }
                catch (NullPointerException e) {
                    e.printStackTrace();
                    jsonCategory = null;
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
                jsonCategory = null;
            }
        }

        return jsonCategory;
    }



    /**
     * The activity and callback are kept on the application so the later status callback can reach
     * them. A saved session is restored first; otherwise one is built for facebookAppId.
     */
    public void facebookLoginClicked(Activity activity, String facebookAppId, Bundle savedInstanceState, OnABAuthListener authCallback)
    {
        this.activity = activity;
        this.authCallback = authCallback;


        Session session = null;

        // A session saved in the bundle is restored first, with this object as its status
        // callback.
        if (savedInstanceState != null) {
            session = Session.restoreSession(activity, null, this, savedInstanceState);
        }

        if (session == null) {
            session = new Session.Builder(activity).setApplicationId(facebookAppId).build();
        }

        // Made the active session so onClickLogout can later find it through
        // Session.getActiveSession.
        Session.setActiveSession(session);

        // A session that loaded a cached token is opened for reading straight away.
        if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
            session.openForRead(new Session.OpenRequest(activity).setCallback(this));
        }

        // Because && binds tighter than ||, this reads as (non-null and CREATED) or
        // CLOSED_LOGIN_FAILED or CLOSED. A session already opened above does not enter this block.
        if ((session != null) && session.getState().equals(SessionState.CREATED) || session.getState().equals(SessionState.CLOSED_LOGIN_FAILED) || session.getState().equals(SessionState.CLOSED))
        {
            if(Utilities.isNetworkAvailable(activity))
            {
                // A CREATED session is opened directly; the closed states go through
                // openActiveSession, which starts a new login with UI allowed.
                if (!session.isOpened() && !session.isClosed())
                {
                    facebookSessionStarted = true;
                    session.openForRead(new Session.OpenRequest(activity).setCallback(this));
                }
                else
                {
                    Session.openActiveSession(activity, true, this);
                    facebookSessionStarted = true;
                }
            }
            else
            {
                ((AppsBuilderApplication) activity.getApplication()).getAbMessageBar(activity, true).show("Check your internet connection", "OK", -1, null);
            }


        }
    }

    /**
     * Set once a login attempt has been started here; facebookView checks it together with a
     * closed session.
     */
    public boolean facebookSessionStarted = false;


    /**
     * Called by the Facebook SDK on each session state change; the exception argument is not
     * examined, only the session state.
     */
    public void call(Session session, SessionState sessionState, Exception e)
    {
        facebookView(session);
    }

    /**
     * An opened session sets the Facebook preference, starts a thread that sends the access token
     * to the facebook_register endpoint, and reports SUCCESS at once without waiting for that
     * request. The server's "user_profile" value is stored through setUserProfile.
     */
    private void facebookView(final Session session)
    {

        if(session.isOpened())
        {
            setFacebookPreferences(true);

            // Register the Facebook token with the server in the background
            Thread t = new Thread(new Runnable()
            {
                public void run()
                {
                    AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();


                    HashMap<String, String> data = new HashMap<String, String>();
                    String url = app.getServer() + String.format(getString(R.string.facebook_register), AppsBuilderApplication.getAppId());

                    data.put("token", session.getAccessToken());

                    Utilities.getRemoteFile(getApplicationContext(), url, data, new AppsBuilderApplication.OnAsyncDownloadCompleteListener() {
                        @Override
                        public void onAsyncDownloadComplete(AppsBuilderApplication.DownloadData response) {
                            String sResponse = response._result;
                            JSONObject jResponse = null;
                            try {
                                jResponse = new JSONObject(sResponse);
                                // A missing "user_profile" makes toString throw; the empty catch
                                // swallows it and the stored profile stays unchanged.
                                app.setUserProfile(getApplicationContext(), jResponse.opt("user_profile").toString());
                            }
                            catch (Exception e) { }
                        }
                    }, false);
                }
            });
            t.start();

            authCallback.onAuthListener(ABResult.SUCCESS);
        }
        else if(facebookSessionStarted && session.isClosed())
        {

        }
    }

    /**
     * Closes the active session and clears its cached token, then clears the Facebook preference;
     * an already closed session is left as is.
     */
    public void onClickLogout(Activity activity)
    {
        AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();

        Session session = Session.getActiveSession();
        if (!session.isClosed()) {
            session.closeAndClearTokenInformation();
            app.setFacebookPreferences(false);
        }
    }



    /**
     * Syncs the config's beacons into the local database: all stored beacons are disabled, rows
     * whose id appears in the config are updated and new ids are inserted, each with the enabled
     * flag from the config. Then Bluetooth is checked and SUCCESS reported. With no beacons in the
     * config, SUCCESS is reported at once.
     */
    public void beacons(Activity activity, final OnJobCompleteListener callback)
    {
        if(!AppsBuilderApplication.hasBeacons(activity))
        {
            callback.callback(AppsBuilderApplication.ABResult.SUCCESS);
        }
        else
        {
            JSONObject jsonApp = AppsBuilderApplication.getJsonApp(getApplicationContext());
            JSONArray ibeacons = jsonApp.optJSONArray("beacons");

            if(ibeacons!=null)
            {
                if(ibeacons.length() > 0)
                {
                    Log.i(TAG, "beacon");

                    List<Integer> ibids = new ArrayList<Integer>();

                    DBBeaconsAdapter dbHelper = new DBBeaconsAdapter(this);
                    dbHelper.open();

                    dbHelper.disableAllBeacons();
                    Cursor c = dbHelper.getAllBeacons();

                    // Collects the ids already in the database so each config entry can be sent to
                    // update or to insert.
                    while (c.moveToNext())
                    {
                        ibids.add(c.getInt(c.getColumnIndex("_id")));
                    }
                    c.close();

                    for (int x = 0; x < ibeacons.length(); x++)
                    {
                        JSONObject ibeacon = ibeacons.optJSONObject(x);

                        // A config entry without "id" reads as 0, so it updates or inserts the row
                        // with id 0.
                        if (ibids.contains(ibeacon.optInt("id")))
                        {

                            // opt getters fill missing fields with defaults: 0 for ints, false for
                            // booleans, an empty string for strings and NaN for doubles.
                            dbHelper.updateBeacon(ibeacon.optInt("id"),
                                    ibeacon.optBoolean("enabled"),
                                    ibeacon.optString("uuid"),
                                    ibeacon.optInt("major"),
                                    ibeacon.optInt("minor"),
                                    ibeacon.optDouble("longitude"),
                                    ibeacon.optDouble("latitude"),
                                    ibeacon.optString("message"),
                                    ibeacon.optString("redirect_url"),
                                    ibeacon.optString("distance"),
                                    ibeacon.optInt("timeout")
                            );
                        }
                        else
                        {
                            dbHelper.addBeacon(ibeacon.optInt("id"),
                                    ibeacon.optBoolean("enabled"),
                                    ibeacon.optString("uuid"),
                                    ibeacon.optInt("major"),
                                    ibeacon.optInt("minor"),
                                    ibeacon.optDouble("longitude"),
                                    ibeacon.optDouble("latitude"),
                                    ibeacon.optString("message"),
                                    ibeacon.optString("redirect_url"),
                                    ibeacon.optString("distance"),
                                    ibeacon.optInt("timeout"));
                        }
                    }

                    // The database is closed before the Bluetooth check, which runs asynchronously
                    // through its listener.
                    dbHelper.close();

                    Utilities.verifyBluetooth(activity, new OnSuccessListener()
                    {
                        // The success value is ignored; the beacon step reports SUCCESS whether or
                        // not Bluetooth could be verified.
                        public void callback(boolean success)
                        {
                            callback.callback(AppsBuilderApplication.ABResult.SUCCESS);
                        }
                    });

                }
            }
        }
    }

    /**
     * Stores the profile text as received, for example the server's user_profile value from
     * facebookView.
     */
    public void setUserProfile(Context context, String userProfile)
    {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, 0);
        settings.edit().putString("user_profile", userProfile).commit();
    }

    public String getUserProfile(Context context)
    {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, 0);
        return settings.getString("user_profile", "");
    }

    /**
     * True only when the stored profile text is longer than 3 characters; the default "" gives
     * false, and so does "{}" (length 2).
     */
    public boolean enabledUserProfile(Context context)
    {
        return getUserProfile(context).length() > 3;
    }


}
