/*
 * Stand-in for the device's screen capture: Robolectric's MediaProjectionManager gives no
 * projection. This one gives a ShadowMediaProjection-backed projection when the capture consent
 * answered RESULT_OK with data, and null otherwise, as Android does.
 */
package com.melvifen.screenshot.stubs;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaProjectionManager.class)
public class ShadowMediaProjectionManager {

    @Implementation
    protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
        if (resultCode != Activity.RESULT_OK || resultData == null) return null;
        // Any data intent is accepted, where Android returns null unless it carries the consent's
        // projection binder.
        return new MediaProjection(RuntimeEnvironment.getApplication(), null);
    }
}
