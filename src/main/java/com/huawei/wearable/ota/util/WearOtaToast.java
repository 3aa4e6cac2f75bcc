package com.huawei.wearable.ota.util;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.wearable.ota.R;

/**
 * Customize Toast
 */
public class WearOtaToast {
    /**
     * Builds a Toast that shows the text of the given string resource
     */
    public static Toast makeText(Context context, int resId, int duration) {
        // Gets the LayoutInflater
        LayoutInflater inflater = LayoutInflater.from(context);
        // Parse the custom layout file into View objects
        View layout = inflater.inflate(R.layout.toast_layout,
                null,
                false);
        // Initialize the TextView in the layout file
        TextView text = layout.findViewById(R.id.text_message);
        // toast_layout must contain a TextView with id text_message, and resId must be a string
        // resource.
        text.setText(resId);
        // Create a new Toast
        Toast toast = new Toast(context);
        // Displays the Toast duration
        toast.setDuration(duration);
        // Setting up the custom Toast Display View object
        toast.setView(layout);
        // Show Toast in the center of the screen
        toast.setGravity(Gravity.CENTER, 0, 0);
        // Add private window flag 0x10 to the toast window
        toast.getWindowParams().privateFlags |= 0x10;
        // The Toast is only built here; the caller decides when to call show().
        return toast;
    }
}
