/*
 * Stand-in for the screen that a MediaProjection captures, which Robolectric lacks: its virtual
 * display is a real Robolectric VirtualDisplay that, like a display, delivers one plain frame of
 * its size into the given surface after it is created, posted to the given handler.
 */
package com.melvifen.screenshot.stubs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaProjection.class)
public class ShadowMediaProjection {
    private MediaProjection.Callback callback;
    private Handler callbackHandler;

    @Implementation
    protected void __constructor__(Context context, IMediaProjection impl, DisplayManager displayManager) {
    }

    @Implementation
    protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
            final Surface surface, VirtualDisplay.Callback callback, Handler handler) {
        DisplayManager displayManager = RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class);
        VirtualDisplay display = displayManager.createVirtualDisplay(name, width, height, dpi, surface, flags, callback, handler);
        // Unlike MediaProjection, a null handler fails here, and only this one frame is ever
        // drawn.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Canvas canvas = surface.lockHardwareCanvas();
                canvas.drawColor(Color.rgb(0x30, 0x60, 0x90));
                surface.unlockCanvasAndPost(canvas);
            }
        });
        return display;
    }

    @Implementation
    protected void registerCallback(MediaProjection.Callback callback, Handler handler) {
        // One callback is kept; a second registration replaces the first, where MediaProjection
        // keeps each.
        this.callback = callback;
        this.callbackHandler = handler;
    }

    /* Stopping a projection tells its callback, as Android does. */
    @Implementation
    protected void stop() {
        final MediaProjection.Callback stopped = callback;
        if (stopped == null) return;
        callbackHandler.post(new Runnable() {
            @Override
            public void run() {
                stopped.onStop();
            }
        });
    }
}
