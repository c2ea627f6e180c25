/*
 * Launcher activity that shows a plain TextView and waits for the application's init to report its
 * mode. It then either shows a pushed message, or checks the app JSON and asks for authentication.
 * Once auth succeeds, callback runs the startup steps in turn: the mailing list, the promo popup
 * and the beacons each get this activity as their listener, and each completion moves the step
 * counter on. After the last step, the category names from the app JSON are written to the screen,
 * one per line.
 */
package com.pelnetra.aparati;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import org.json.JSONArray;

/**
 * The launcher. After init it runs the startup chain, each step calling back here to start the
 * next one, and then lists the top categories.
 */
public class AppsBuilderMain extends Activity implements AppsBuilderApplication.OnABAuthListener, AppsBuilderApplication.OnJobCompleteListener
{
    public interface OnABModeListener
    {
        void callback(AppsBuilderApplication.ABMode mode);
    }

    private AppsBuilderApplication app;
    private TextView screen;
    /**
     * Counts completed callbacks: 0, 1 and 2 choose the next startup step, and any higher value
     * lists the categories. A new activity starts again at 0.
     */
    private int step;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        screen = new TextView(this);
        setContentView(screen);

        app = (AppsBuilderApplication) getApplication();
        app.init(this, new OnABModeListener() {
            public void callback(AppsBuilderApplication.ABMode mode) {
                start(mode);
            }
        });
    }

    private void start(AppsBuilderApplication.ABMode mode)
    {
        // A push start only shows the pushed text in the message bar. The chain and the category
        // list never run, so the screen stays empty.
        if (mode == AppsBuilderApplication.ABMode.PUSH) {
            app.getAbMessageBar(this, false).show(getIntent().getStringExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT), "OK", -1, null);
            return;
        }

        // Nothing more runs after a failed data check: auth is never asked for and the screen
        // stays empty.
        if (app.checkForIntegrity(this, AppsBuilderApplication.getJsonApp(this)) == AppsBuilderApplication.ABResult.FAILED) {
            app.getAbMessageBar(this, true).show("The app's data check FAILED.", "OK", -1, null);
            return;
        }
        app.checkForAuth(this);
        app.checkAuthApp(this, screen, AppsBuilderApplication.getJsonApp(this), this, true);
    }

    public void onAuthListener(AppsBuilderApplication.ABResult result)
    {
        // A refused or cancelled login closes the launcher. Otherwise the first call to callback
        // starts step 0.
        if (result == AppsBuilderApplication.ABResult.FAILED)
            finish();
        else
            callback(result);
    }

    public void callback(AppsBuilderApplication.ABResult result)
    {
        // The post-increment reads the step to run now, while the counter already points at the
        // next step when this step's completion calls back.
        switch (step++) {
            case 0:
                app.mailingList(this, this);
                break;
            case 1:
                app.promoPopup(this, this);
                break;
            case 2:
                app.beacons(this, this);
                break;
            default:
                // Completions may arrive on a background thread, so the screen update is posted to
                // the UI thread. Categories named News, Events and Contacts give
                // "News\nEvents\nContacts\n", with a trailing newline.
                runOnUiThread(new Runnable() {
                    public void run() {
                        StringBuilder names = new StringBuilder();
                        JSONArray categories = AppsBuilderApplication.getJsonApp(AppsBuilderMain.this).optJSONArray("categories");
                        for (int i = 0; i < categories.length(); i++)
                            names.append(categories.optJSONObject(i).optString("name")).append('\n');
                        screen.setText(names);
                    }
                });
        }
    }
}
