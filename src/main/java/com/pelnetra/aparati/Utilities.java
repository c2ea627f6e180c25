/*
 * Static helpers shared by the app: reading the shipped app JSON, making HTTP calls on a
 * background thread, registering the device, and running the login dialog. getRemoteFile is the
 * one network path. registerDevice, checkForAppAuth and logout each build a form map, append a
 * path from string resources to app.getServer(), and handle the reply in a listener that runs on
 * the worker thread. The login view is inflated once into the activity's content frame and styled
 * as a centred dialog. Its Yes and No buttons are wired to runnables that report SUCCESS or FAILED
 * through OnABAuthListener.
 */
package com.pelnetra.aparati;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;

public class Utilities
{
    /**
     * Named by AppsBuilderApplication.OnAsyncDownloadQueueCompleteListener.
     */
    public static class FileRequestQueue
    {
    }

    /**
     * The app JSON that the app ships (res/raw/app.json), or "" when it can't be read.
     */
    public static String getCacheJsonFile(Context context)
    {
        try {
            return readAll(context.getResources().openRawResource(R.raw.app));
        }
        catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    private static String readAll(InputStream in) throws IOException
    {
        // The \A delimiter matches only at the start of input, so next returns the whole stream as
        // one token. An empty stream has no token and gives "".
        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        String text = scanner.hasNext() ? scanner.next() : "";
        // The stream is closed here, so callers hand over ownership of it.
        in.close();
        return text;
    }

    /**
     * On a background thread: GET when data is null, else a form-encoded POST of data. The
     * listener, when there is one, is called on that thread with the body, or null when the
     * request failed.
     */
    public static void getRemoteFile(Context context, final String url, final HashMap<String, String> data, final AppsBuilderApplication.OnAsyncDownloadCompleteListener listener, boolean last)
    {
        // Each call starts its own thread with no queue, so several calls can finish in any order.
        new Thread(new Runnable()
        {
            public void run()
            {
                AppsBuilderApplication.DownloadData response = new AppsBuilderApplication.DownloadData();
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    if (data != null) {
                        StringBuilder form = new StringBuilder();
                        // Pairs are joined with '&' after the first one, and URLEncoder turns
                        // spaces into '+'. For example, model "Pixel 4" becomes "model=Pixel+4".
                        // HashMap iteration order decides the order of the pairs.
                        for (Map.Entry<String, String> entry : data.entrySet())
                            form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                                    .append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                        // Asking for output turns the request into a POST; without data it stays a
                        // GET.
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        connection.getOutputStream().write(form.toString().getBytes("UTF-8"));
                    }
                    // Reading the input stream sends the request and reads the body. An HTTP error
                    // status throws here and is caught below.
                    response._result = readAll(connection.getInputStream());
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                // The listener runs even after a failure, and on this worker thread, so callers
                // that touch views must move to the main thread themselves.
                if (listener != null)
                    listener.onAsyncDownloadComplete(response);
            }
        }).start();
    }

    /**
     * A device without an id asks the server for one, and keeps it with setAppsBuilderId.
     */
    public static void registerDevice(final Activity activity)
    {
        // A stored id means the device is already registered, so a second start sends nothing. If
        // the reply can't be parsed, no id is stored and the next start asks again.
        if (!TextUtils.isEmpty(AppsBuilderApplication.getAppsBuilderId(activity)))
            return;

        AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("model", Build.MODEL);
        getRemoteFile(activity, app.getServer() + activity.getString(R.string.register_device), data, new AppsBuilderApplication.OnAsyncDownloadCompleteListener() {
            @Override
            public void onAsyncDownloadComplete(AppsBuilderApplication.DownloadData response) {
                try {
                    // Runs on the worker thread. The reply must be a JSON object with a string
                    // "id".
                    AppsBuilderApplication.setAppsBuilderId(activity, new JSONObject(response._result).getString("id"));
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, false);
    }

    public static boolean isNetworkAvailable(Activity activity)
    {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no active network, which counts as unavailable.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void hideSoftwareKeyboard(Activity activity)
    {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Using the decor view's token hides the keyboard whichever view has focus.
        manager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * Calls the listener with true when the device has Bluetooth and it is on.
     */
    public static void verifyBluetooth(Activity activity, AppsBuilderApplication.OnSuccessListener listener)
    {
        // Null on a device without Bluetooth. The listener is called at once, on this thread.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        listener.callback(adapter != null && adapter.isEnabled());
    }

    /**
     * The "mailing_list" object of the app JSON: "enable", "message" and "message_thx"; or null.
     */
    public static JSONObject getMailingListEnabled(Activity activity)
    {
        return AppsBuilderApplication.getJsonApp(activity).optJSONObject("mailing_list");
    }

    /**
     * The login view over the activity's content. It is laid there once and then reused, so that
     * activity.findViewById finds its fields.
     */
    public static View inflateLoginView(Activity activity)
    {
        // Reuse depends on the login layout holding a view with the id login; otherwise a new view
        // would be added on every call.
        View view = activity.findViewById(R.id.login);
        if (view == null) {
            ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
            // Inflated without attaching and then added, so view is the login root rather than the
            // content frame.
            view = activity.getLayoutInflater().inflate(R.layout.login, content, false);
            content.addView(view);
        }
        return view;
    }

    public static void prepareDialogStyle(Activity activity, View view)
    {
        // The content frame is a FrameLayout, so these params centre the dialog at full width and
        // at its own height.
        view.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        view.setBackgroundColor(activity.getResources().getColor(R.color.dialog));
        view.bringToFront();
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Yes runs yes; No hides the view and runs no. The username and password fields show only
     * for auth.
     */
    public static void prepareRunnableAuth(Activity activity, final View view, final Runnable yes, final Runnable no, boolean auth)
    {
        view.findViewById(R.id.username).setVisibility(auth ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.password).setVisibility(auth ? View.VISIBLE : View.GONE);
        // Yes does not hide the view; the yes runnable decides, so a refused login leaves the
        // dialog up for another try. Both handlers are replaced on each call, so a reused view
        // never runs old ones.
        view.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                yes.run();
            }
        });
        view.findViewById(R.id.no).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                view.setVisibility(View.GONE);
                no.run();
            }
        });
    }

    /**
     * A login stands until logout. Without one the login dialog asks for the credentials, which
     * the server checks: accepted gives SUCCESS, refused is told and asked again, No gives FAILED.
     */
    public static void checkForAppAuth(final Activity activity, View view, final AppsBuilderApplication.OnABAuthListener listener, final boolean fromHome)
    {
        final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
        // Any stored auth time other than -1 counts as a standing login and skips the dialog.
        if (app.getTimeoutAuthentication(activity) != -1) {
            listener.onAuthListener(AppsBuilderApplication.ABResult.SUCCESS);
            return;
        }

        // The dialog text comes from pageoption.auth.message in the app JSON.
        JSONObject auth = AppsBuilderApplication.getJsonApp(activity).optJSONObject("pageoption").optJSONObject("auth");
        final View login = inflateLoginView(activity);
        prepareDialogStyle(activity, login);
        ((TextView) login.findViewById(R.id.message)).setText(auth.optString("message"));
        // The email field is hidden, because this dialog asks only for a username and password.
        login.findViewById(R.id.email).setVisibility(View.GONE);

        Runnable yesClick = new Runnable() {
            public void run() {
                hideSoftwareKeyboard(activity);
                // The fields are read when Yes is clicked, so the values typed at that moment are
                // sent. username is final so it can be saved on success.
                final String username = ((EditText) login.findViewById(R.id.username)).getText().toString();
                HashMap<String, String> data = new HashMap<String, String>();
                data.put("username", username);
                data.put("password", ((EditText) login.findViewById(R.id.password)).getText().toString());
                // The app_login string is a format into which the app id is filled.
                String url = app.getServer() + String.format(activity.getString(R.string.app_login), AppsBuilderApplication.getAppId());

                getRemoteFile(activity, url, data, new AppsBuilderApplication.OnAsyncDownloadCompleteListener() {
                    @Override
                    public void onAsyncDownloadComplete(final AppsBuilderApplication.DownloadData response) {
                        // The reply arrives on the worker thread, and views may only change on the
                        // main thread, so the handling is posted there.
                        AppsBuilderApplication.prepareRunnableMainThread(activity, new Runnable() {
                            public void run() {
                                // A missing, unparseable or failed reply leaves accepted false,
                                // which counts as refused.
                                boolean accepted = false;
                                try {
                                    accepted = new JSONObject(response._result).optBoolean("accepted");
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                }

                                if (accepted) {
                                    // The username is saved so that logout can send it to the
                                    // server.
                                    activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, 0).edit().putString("auth_username", username).commit();
                                    app.setTimeoutAuthentication(activity);
                                    app.setButtonLogout(activity, true, fromHome);
                                    login.setVisibility(View.GONE);
                                    listener.onAuthListener(AppsBuilderApplication.ABResult.SUCCESS);
                                }
                                else
                                    app.getAbMessageBar(activity, true).show("Wrong username or password.", "RETRY", -1, null);
                            }
                        });
                    }
                }, false);
            }
        };

        Runnable noClick = new Runnable() {
            public void run() {
                // prepareRunnableAuth has already hidden the dialog before this runs.
                listener.onAuthListener(AppsBuilderApplication.ABResult.FAILED);
            }
        };

        prepareRunnableAuth(activity, login, yesClick, noClick, true);
    }

    /**
     * Tells the server, forgets the login here (auth time and logout button flags), then hands
     * the server's reply to the listener.
     */
    public static void logout(Activity activity, AppsBuilderApplication.OnAsyncDownloadCompleteListener listener)
    {
        AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
        SharedPreferences settings = activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, 0);
        HashMap<String, String> data = new HashMap<String, String>();
        // Read before the removal below; reading it afterwards would send an empty username.
        data.put("username", settings.getString("auth_username", ""));

        settings.edit().remove("auth_timeout").remove("auth_username").commit();
        // The local login is dropped before the server answers, so a failed request still leaves
        // the user logged out on the device.
        app.setButtonLogout(activity, false, false);

        String url = app.getServer() + String.format(activity.getString(R.string.app_logout), AppsBuilderApplication.getAppId());
        getRemoteFile(activity, url, data, listener, false);
    }
}
