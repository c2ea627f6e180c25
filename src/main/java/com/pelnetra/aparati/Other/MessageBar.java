/*
 * Shows one message bar per activity. getInstance hands back a shared MessageBar while the
 * activity stays the same. init must run before show: it lays the bar view into the activity's
 * content frame and sets its colour. show fills in the text, icon and button and brings the bar
 * up. Because the static instance keeps the bar between calls, later messages reuse the same view.
 */
package com.pelnetra.aparati.Other;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnetra.aparati.R;

/**
 * A bar over the bottom of the activity with a message and a button.
 */
public class MessageBar
{
    public interface OnMessageClickListener
    {
        void onMessageClick();
    }

    private static MessageBar instance;

    private Activity activity;
    private View bar;

    /**
     * One bar per activity: another activity gets a new one.
     */
    public static MessageBar getInstance(Activity activity)
    {
        // A different activity gets a fresh instance with no bar, so init lays a new view into
        // that activity.
        if (instance == null || instance.activity != activity) {
            instance = new MessageBar();
            instance.activity = activity;
        }
        return instance;
    }

    /**
     * Lays the bar over the activity the first time; alertMode gives the alert colour.
     */
    public void init(Activity activity, boolean alertMode)
    {
        // Later calls only change the colour, so the view is added to the content only once.
        if (bar == null) {
            ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
            // Inflating without attaching and then adding the view returns the bar itself rather
            // than the content frame.
            bar = activity.getLayoutInflater().inflate(R.layout.messagebar, content, false);
            content.addView(bar);
        }
        bar.setBackgroundColor(activity.getResources().getColor(alertMode ? R.color.alert : R.color.plain));
    }

    /**
     * icon is a drawable shown before the message, -1 for none. The button hides the bar, then
     * calls the listener when there is one.
     */
    public void show(String message, String button, int icon, final OnMessageClickListener listener)
    {
        TextView messageView = (TextView) bar.findViewById(R.id.mbMessage);
        messageView.setText(message);
        // A value of 0 clears the left drawable.
        messageView.setCompoundDrawablesWithIntrinsicBounds(icon == -1 ? 0 : icon, 0, 0, 0);

        TextView buttonView = (TextView) bar.findViewById(R.id.mbButton);
        buttonView.setText(button);
        // Each show replaces the click handler, so only the latest listener runs.
        buttonView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                bar.setVisibility(View.GONE);
                if (listener != null)
                    listener.onMessageClick();
            }
        });
        // This puts the bar above views added to the content after it, such as the login view.
        bar.bringToFront();
        bar.setVisibility(View.VISIBLE);
    }
}
