package com.huawei.wearable.ota;

import android.view.WindowManager;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric's Toast has no window parameters (the system keeps them for every toast); the app
 * sets a private window flag on them.
 */
@Implements(Toast.class)
public class HostToast extends ShadowToast {
    private final WindowManager.LayoutParams params = new WindowManager.LayoutParams();

    @Implementation
    protected WindowManager.LayoutParams getWindowParams() {
        return params;
    }
}
