/*
 * Draws a draggable floating button over other apps and, once it is tapped, captures the screen
 * repeatedly with MediaProjection, saving each frame as a PNG in an external-storage folder and
 * registering it with the media store. A worker thread loops while continuous mode is on and the
 * count is below the maximum. Each pass opens a projection and a virtual display that renders into
 * an ImageReader, whose callback on a background HandlerThread encodes the frame, writes it and
 * stops the projection, which lets the next pass start the next shot. The mode flags and the shot
 * count are shared by the main thread, the worker and the HandlerThread. Leaving for the main or
 * settings activity pauses capture, and capture resumes when the "activity_quit" preference is
 * written, which the registered listener reacts to.
 */
package com.melvifen.screenshot;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Locale;

/**
 * Implements OnImageAvailableListener so that the ImageReader created for each shot delivers its
 * frame to onImageAvailable on the background handler.
 */
public class ScreenShotService extends Service implements ImageReader.OnImageAvailableListener {
    private final String TAG = ScreenShotService.class.getSimpleName();
    private Handler handler;
    /**
     * Used by the worker thread to post counter and icon changes, since views may only be changed
     * on the main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Started in onCreate; its looper backs `handler`, which receives ImageReader frames and
     * projection callbacks so encoding and file writing stay off the main thread. It is quit in
     * onDestroy.
     */
    private final HandlerThread handlerThread = new HandlerThread(getClass()
            .getSimpleName(), Process.THREAD_PRIORITY_BACKGROUND);

    private WindowManager windowManager;
    private MediaProjectionManager mediaProjectionManager;
    private MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;
    private final int VIRTUAL_DISPLAY_FLAGS = DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY |
            DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC;
    /**
     * Full display size, used to lay out the overlay views; `width` and `height` below hold the
     * capture size, which initializeWidthAndHeight may shrink.
     */
    private int screenWidth;
    private int screenHeight;
    private int width;
    private int height;
    private ImageReader imageReader;

    private RelativeLayout screenshotButton;
    private RelativeLayout removeView;
    private ImageView removeImage;
    /**
     * Shared by all three overlay windows: FLAG_NOT_FOCUSABLE leaves key input with the app
     * underneath, and FLAG_LAYOUT_NO_LIMITS lets a window sit partly off screen, as happens during
     * the edge-snap animation.
     */
    private final int WINDOW_MANAGER_FLAGS = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
    private ImageView buttonImage;
    private TextView countTextView;
    private GestureDetector gestureDetector;

    private RelativeLayout settingsView;
    private ImageView settingsImage;

    /**
     * Button position and raw touch point recorded at ACTION_DOWN; a drag places the button at
     * these margins plus the finger's offset from xInitCord and yInitCord.
     */
    private int xInitMargin;
    private int yInitMargin;
    private int xInitCord;
    private int yInitCord;

    /**
     * One second, used both as the pause before the worker first starts and as the sleep after
     * each shot is started.
     */
    private final int SHORT_DELAY = 1000;
    private Thread recurringThread;
    private Intent callingIntent;
    /**
     * inContinuosScreenshotMode keeps the worker loop running; prevInContinuosMode keeps its value
     * at the moment of redirection so activityQuitOnChanged knows whether to resume.
     */
    private boolean inContinuosScreenshotMode = false, prevInContinuosMode = false;
    /**
     * When false (after redirecting to an activity or stopping), a tap only shows a toast instead
     * of starting or stopping capture.
     */
    private boolean shouldStart = true;
    private int maxNoOfImages;
    /**
     * Number of shots confirmed on disk; raised in stopCapture and set by the worker from the
     * value given to setUpThread.
     */
    private int screenshotsTaken = 0;
    private boolean isLeft = false;
    /**
     * Set once stopSelf is requested; the animations and onLongClick check it so they do not
     * update windows that onDestroy removes.
     */
    private boolean serviceStopped = false;
    /**
     * Set when a projection opens and cleared after one file is written, so each projection saves
     * at most one file.
     */
    private boolean saveBitmapLock = false;
    private String appDirectory;
    private String recentlyCreatedImageFilePath = null;
    private Runnable uiUpdate;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;
    private SharedPreferences.OnSharedPreferenceChangeListener listener;
    /**
     * The maximum before the latest preference change; activityQuitOnChanged compares it with the
     * new one.
     */
    private int prevMaxNoOfImages;
    /**
     * Kept between frames and reused while the padded width and the height stay the same;
     * otherwise it is recycled and re-created.
     */
    private Bitmap latestBitmap = null;

    // The name of the image file that was created when the user first presses
    // the screenshot button
    private String firstFileImageCreated = null;

    // Key for putting data into the intent
    public static final String NAME_OF_FIRST_IMAGE_FILE_CREATED = "name_of_first_image_captured";

    /**
     * Returning null means the service can only be started, not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "ScreenShot service starting");

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        mediaProjectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);

        // SingleTapConfirm reports true only for a single tap, which onTouch uses to tell a tap
        // from a press or drag.
        gestureDetector = new GestureDetector(this, new SingleTapConfirm());

        // Needed to take screenshots, this refers to the screen dimensions, this may change depending
        // on the device orientation
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;

        // The thread is started before getLooper is called, because the Handler needs the thread's
        // looper.
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        // Every screenshot is written under this folder on external storage; saveBitmap creates it
        // when it is missing.
        appDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/PrivateScreenshots";

        // Initialize layout parameters, floating views and images needed for the screenshot button
        LayoutInflater layoutInflater = LayoutInflater.from(this);

        screenshotButton = (RelativeLayout) layoutInflater.inflate(R.layout.screenshot_button, null);
        removeView = (RelativeLayout) layoutInflater.inflate(R.layout.close, null);
        removeImage = removeView.findViewById(R.id.remove_img);
        buttonImage = screenshotButton.findViewById(R.id.screenshot_image_view);
        countTextView = screenshotButton.findViewById(R.id.count_text_view);

        // Initialize layout parameters, floating views and images needed for the settings button
        settingsView = (RelativeLayout) layoutInflater.inflate(R.layout.settings, null);
        settingsImage = settingsView.findViewById(R.id.settings_image);

        // Runnable that updates the screenshot counter
        uiUpdate = new Runnable() {
            @Override
            public void run() {
                // Shows the number of the shot about to be taken, one more than those already
                // saved: with two saved it shows 3.
                countTextView.setText(screenshotsTaken + 1 + "");
            }
        };

        // Register a listener for changes in stored preferences
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = sharedPreferences.edit();
        // Writing "0" before the listener is registered clears any leftover resume request; later
        // writes of "0" reach the listener but do nothing, since only 1 and 2 act.
        editor.putString("activity_quit", "0");
        editor.commit();
        listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            int activityQuit;
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if(key.equals("max_no_images")) {
                    prevMaxNoOfImages = maxNoOfImages;
                    // The value is stored as text and parsed on every change, falling back to
                    // "100" if the key is absent; text that is not a number makes parseInt throw.
                    maxNoOfImages = Integer.parseInt(sharedPreferences.getString(key, "100"));
                }
                // "1" resumes with the current count; "2" first resets the count to zero and hides
                // the counter, so the next run starts over.
                if(key.equals("activity_quit")) {
                    activityQuit = Integer.parseInt(sharedPreferences.getString(key, "1"));
                    if(activityQuit == 1) activityQuitOnChanged();
                    else if(activityQuit == 2) {
                        screenshotsTaken = 0;
                        countTextView.setVisibility(View.GONE);
                        activityQuitOnChanged();
                    }
                }
            }
        };
        // Unregistered again in onDestroy.
        sharedPreferences.registerOnSharedPreferenceChangeListener(listener);
    }

    private void activityQuitOnChanged() {
        // Reset the SharedPreferences key 'activity_quit'
        editor  = sharedPreferences.edit();
        editor.putString("activity_quit","0");
        editor.commit();

        // A new Thread is created because a thread can only be started once; it continues from the
        // current count, which is zero after an "activity_quit" of 2.
        setUpThread(screenshotsTaken);

        // Fast forward to the next screenshot button image state with respect to the current screenshot
        // progress and maximum number of screenshots
        if(prevMaxNoOfImages < maxNoOfImages) {
            if(countTextView.getText().toString().equals("MAX")) countTextView.setText(String.valueOf(maxNoOfImages));
            if(prevInContinuosMode) {
                restartService();
            } else {
                buttonImage.setImageDrawable(getResources().getDrawable(R.mipmap.secretshot144notrecording));
                shouldStart = true;
            }
        } else {
            // With the same or a lower maximum, a capture that was running resumes only while the
            // count differs from the maximum; at exactly the maximum the full icon and shouldStart
            // false remain.
            if(prevInContinuosMode) {
                if (screenshotsTaken != maxNoOfImages) restartService();
            } else {
                buttonImage.setImageDrawable(getResources().getDrawable(R.mipmap.secretshot144notrecording));
                shouldStart = true;
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        callingIntent = intent;
        // The start intent must carry MainActivity.MAX_NO_OF_IMAGES. The capture thread later
        // reads MainActivity.RESULT_CODE and MainActivity.RESULT_INTENT from it.
        maxNoOfImages = intent.getExtras().getInt(MainActivity.MAX_NO_OF_IMAGES);
        int LAYOUT_FLAG;

        // Set up layout flags with respect to the SDK_int of the user's platform
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;
        }

        // Set up the parameters for the settings button
        WindowManager.LayoutParams settingsViewParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                LAYOUT_FLAG,
                WINDOW_MANAGER_FLAGS,
                PixelFormat.TRANSLUCENT);
        // The settings target sits at the top and the remove target at the top left until placed;
        // both stay hidden until a long press.
        settingsViewParams.gravity = Gravity.TOP | Gravity.RIGHT;
        settingsView.setVisibility(View.GONE);

        // Set up the parameters for the remove button
        WindowManager.LayoutParams removeViewParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                LAYOUT_FLAG,
                WINDOW_MANAGER_FLAGS,
                PixelFormat.TRANSLUCENT);
        removeViewParams.gravity = Gravity.TOP | Gravity.LEFT;
        removeView.setVisibility(View.GONE);

        // Set up the parameters for the screenshot button
        final WindowManager.LayoutParams screenshotButtonParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                LAYOUT_FLAG,
                WINDOW_MANAGER_FLAGS,
                PixelFormat.TRANSLUCENT);
        // The button starts at the left edge, 100 pixels from the top.
        screenshotButtonParams.x = 0;
        screenshotButtonParams.y = 100;
        screenshotButtonParams.gravity = Gravity.TOP | Gravity.LEFT;
        screenshotButton.setOnTouchListener(new View.OnTouchListener() {
            // Per-gesture state: boundedCancel and boundedSettings record whether the last move
            // ended over the remove or settings target, and the image sizes are read at
            // ACTION_DOWN so enlarged images can be restored.
            boolean boundedCancel = false, boundedSettings = false, isLongClick = false, clicked = false;
            int removeImageWidth = 0, removeImageHeight = 0, settingsImageWidth = 0, settingsImageHeight = 0;

            final Handler clickHandler = new Handler();
            // Resets `clicked` 700 ms after a tap; until then a pending long-click runnable does
            // nothing.
            final Runnable click = new Runnable() {
                @Override
                public void run() {
                        clicked = false;
                }
            };

            final Handler longClickHandler = new Handler();
            // Runs 700 ms after ACTION_DOWN unless ACTION_UP removes it first, then shows both
            // targets and places the remove view at the bottom centre.
            final Runnable longClick = new Runnable() {
                @Override
                public void run() {
                    if(!clicked) {
                        isLongClick = true;
                        removeView.setVisibility(View.VISIBLE);
                        settingsView.setVisibility(View.VISIBLE);
                        onLongClick();
                    }
                }
            };

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int xEventCord = (int) event.getRawX();
                int yEventCord = (int) event.getRawY();


                // Execute when button is pressed
                if(gestureDetector.onTouchEvent(event)) {
                    removeView.setVisibility(View.GONE);
                    clicked = true;
                    clickHandler.postDelayed(click, 700);
                    // Three cases: idle starts capture, running stops it, and after a redirect
                    // (shouldStart false) only a toast is shown.
                    if (shouldStart && !inContinuosScreenshotMode) {
                        Toast.makeText(getApplicationContext(),
                                        "Screenshot capturing started",
                                        Toast.LENGTH_SHORT)
                                .show();
                        buttonImage.setImageDrawable(getResources().getDrawable(R.mipmap.secretshot144recording));
                        inContinuosScreenshotMode = true;
                        // The new worker counts from zero; it is started one second later, when
                        // the counter becomes visible.
                        setUpThread(0);
                        Handler threadDelayHandler = new Handler(getMainLooper());
                        Runnable delayRunnable = new Runnable() {
                            @Override
                            public void run() {
                                countTextView.setVisibility(View.VISIBLE);
                                recurringThread.start();
                            }
                        };
                        threadDelayHandler.postDelayed(delayRunnable, SHORT_DELAY);
                    } else if(shouldStart && inContinuosScreenshotMode) {
                        Log.d(TAG, "Continuos screenshots stopped");
                        inContinuosScreenshotMode = false;
                        // stopCapture ends any shot in progress; with at least one saved shot the
                        // user is sent to the main activity with the first file's name, otherwise
                        // the service stops.
                        stopCapture();
                        Toast.makeText(getApplicationContext(),
                                "Screenshot capturing stopped",
                                Toast.LENGTH_SHORT)
                                .show();
                        if(screenshotsTaken > 0) redirectToMainActivity();
                        else stopScreenshotService();
                    } else Toast.makeText(ScreenShotService.this,
                            "Exit activity to resume service", Toast.LENGTH_SHORT)
                            .show();
                    return true;
                }

                // Execute when button is touched
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Activate long click listener if screenshot button not pressed
                        longClickHandler.postDelayed(longClick, 700);

                        // Initialize remove button image size
                        removeImageWidth = removeImage.getLayoutParams().width;
                        removeImageHeight = removeImage.getLayoutParams().height;
                        // Initialize settings button image size
                        settingsImageWidth = settingsImage.getLayoutParams().width;
                        settingsImageHeight = settingsImage.getLayoutParams().height;

                        // Set the initial margins per touch event
                        xInitMargin = screenshotButtonParams.x;
                        yInitMargin = screenshotButtonParams.y;

                        // Set the initial coordinates
                        xInitCord = xEventCord;
                        yInitCord = yEventCord;

                        break;

                    // When button is not being pressed
                    case MotionEvent.ACTION_UP:
                        isLongClick = false;
                        removeView.setVisibility(View.GONE);
                        settingsView.setVisibility(View.GONE);
                        longClickHandler.removeCallbacks(longClick);

                        // Reset remove button image size
                        removeImage.getLayoutParams().height = removeImageHeight;
                        removeImage.getLayoutParams().width = removeImageWidth;

                        // Reset settings button image size
                        settingsImage.getLayoutParams().height = settingsImageHeight;
                        settingsImage.getLayoutParams().width = settingsImageWidth;

                        // Releasing over the remove target redirects when shots exist and then
                        // stops the service; releasing over the settings target opens the settings
                        // activity.
                        if (boundedCancel) {
                            if(screenshotsTaken > 0) redirectToMainActivity();
                            stopScreenshotService();
                        } else if(boundedSettings) {
                            startSettingsActivity();
                        }

                        // Keep the button vertically inside the screen and snap it to the nearest edge
                        int yCord = (yInitMargin + yEventCord) - yInitCord;
                        int statusBarHeight = getStatusBarHeight();
                        if(yCord < 0) yCord = 0;
                        else if(yCord + statusBarHeight + screenshotButton.getHeight() > screenHeight)
                            yCord = screenHeight - (screenshotButton.getHeight() + statusBarHeight);
                        screenshotButtonParams.y = yCord;

                        boundedCancel = false;
                        boundedSettings = false;
                        // Snaps to the side nearest the finger: with screenWidth 1080 a release at
                        // x 600 is past 540 and goes to the right edge.
                        resetPosition(xEventCord);
                        break;

                    // When button is being dragged
                    case MotionEvent.ACTION_MOVE:
                        //Calculate the X and Y coordinates of the view.
                        int xMoveToCord = xInitMargin + (xEventCord - xInitCord);
                        int yMoveToCord = yInitMargin + (yEventCord - yInitCord);

                        if(isLongClick) {
                            // Coordinate and the boundaries of the removeImage
                            int xInitBoundaryLeftCancel = screenWidth / 2 - (int)(removeImageWidth * 1.5);
                            int xInitBoundaryRightCancel = screenWidth / 2 + (int)(removeImageWidth * 1.5);
                            int yInitBoundaryCancel = screenHeight - (int)(removeImageHeight * 1.5);

                            // Coordinate and the boundaries of the settingsImage
                            int xInitBoundaryLeftSettings = screenWidth / 2 - (int)(settingsImageWidth * 1.5);
                            int xInitBoundaryRightSettings = screenWidth / 2 + (int)(settingsImageWidth * 1.5);
                            // The settings zone's vertical range runs from 1.5 image heights down
                            // to the image height plus twice the settings window's current y.
                            int yInitBoundaryMinSettings = (int)(settingsImageHeight * 1.5) ;
                            int yInitBoundaryMaxSettings = settingsImageHeight + ((WindowManager.LayoutParams) settingsView.getLayoutParams()).y * 2 ;

                            // In position to remove
                            if(xEventCord >= xInitBoundaryLeftCancel && xEventCord <= xInitBoundaryRightCancel
                                    && yEventCord >= yInitBoundaryCancel) {
                                boundedCancel = true;

                                // Position at which the enlarged remove view is placed; the button
                                // is then centred over it.
                                int removeImgCenterX = (int)((screenWidth - (removeImageHeight * 1.5)) / 2.0);
                                int removeImgCenterY = (int)(screenHeight - ((removeImageWidth * 1.5) + getStatusBarHeight()));

                                // Enlarge the remove image if it is not enlarged yet
                                if(removeImage.getLayoutParams().height == removeImageHeight) {
                                    removeImage.getLayoutParams().height = (int) (removeImageHeight * 1.5);
                                    removeImage.getLayoutParams().width = (int) (removeImageWidth * 1.5);

                                    WindowManager.LayoutParams removeImageParams = (WindowManager.LayoutParams) removeView.getLayoutParams();
                                    removeImageParams.x = removeImgCenterX;
                                    removeImageParams.y = removeImgCenterY;
                                    windowManager.updateViewLayout(removeView, removeImageParams);
                                }

                                // Final touch point
                                screenshotButtonParams.x = removeImgCenterX + Math.abs(removeView.getWidth() - screenshotButton.getWidth()) / 2;
                                screenshotButtonParams.y = removeImgCenterY + Math.abs(removeView.getHeight() - screenshotButton.getHeight()) / 2;
                                windowManager.updateViewLayout(screenshotButton, screenshotButtonParams);
                                // Leaves the switch here, so the true returned below still marks
                                // the event as handled.
                                break;
                            }
                            // In position to go to SettingsActivity
                            else if(xEventCord >= xInitBoundaryLeftSettings && xEventCord <= xInitBoundaryRightSettings
                                    && yEventCord >= yInitBoundaryMinSettings && yEventCord <= yInitBoundaryMaxSettings) {
                                boundedSettings = true;
                                int settingsImageCenterX = (int)((screenWidth - (settingsImageHeight* 1.5)) / 2.0);
                                int settingsImageCenterY = (int)((settingsImageWidth * 1.5) + getStatusBarHeight());

                                // Enlarge the settings image if it is not enlarged yet
                                if(settingsImage.getLayoutParams().height == settingsImageHeight) {
                                    settingsImage.getLayoutParams().height = (int) (settingsImageHeight * 1.5);
                                    settingsImage.getLayoutParams().width = (int) (settingsImageWidth * 1.5);

                                    WindowManager.LayoutParams settingsImageParams = (WindowManager.LayoutParams) settingsView.getLayoutParams();
                                    settingsImageParams.x = settingsImageCenterX;
                                    settingsImageParams.y = settingsImageCenterY;
                                    windowManager.updateViewLayout(settingsView, settingsImageParams);
                                }

                                // Final touch point
                                screenshotButtonParams.x = settingsImageCenterX + Math.abs(settingsView.getWidth() - screenshotButton.getWidth()) / 2;
                                screenshotButtonParams.y = settingsImageCenterY + Math.abs(settingsView.getHeight() - screenshotButton.getHeight()) / 2;
                                windowManager.updateViewLayout(screenshotButton, screenshotButtonParams);
                                break;
                            }
                            // Drag screenshotButton but not into the remove or settings position
                            else {
                                // Outside both zones, both targets return to normal size and to
                                // their home spots: remove at the bottom centre, settings centred
                                // one status bar height from the top.
                                boundedCancel = false;
                                boundedSettings = false;

                                // Reset remove button image size
                                removeImage.getLayoutParams().height = removeImageHeight;
                                removeImage.getLayoutParams().width = removeImageWidth;
                                WindowManager.LayoutParams removeImageParams = (WindowManager.LayoutParams) removeView.getLayoutParams();
                                int xCord = (screenWidth - removeView.getWidth()) / 2;
                                int ryCord = screenHeight - (removeView.getHeight() + getStatusBarHeight());
                                removeImageParams.x = xCord;
                                removeImageParams.y = ryCord;
                                windowManager.updateViewLayout(removeView, removeImageParams);

                                // Reset settings image size
                                settingsImage.getLayoutParams().width = settingsImageWidth;
                                settingsImage.getLayoutParams().height = settingsImageHeight;
                                WindowManager.LayoutParams settingsImageParams = (WindowManager.LayoutParams) settingsView.getLayoutParams();
                                int sxCord = (screenWidth - settingsView.getWidth()) / 2;
                                int syCord = getStatusBarHeight();
                                settingsImageParams.x = sxCord;
                                settingsImageParams.y = syCord;
                                windowManager.updateViewLayout(settingsView, settingsImageParams);
                            }
                        }

                        // Reached without a long press or when no target is hit; the button simply
                        // follows the finger.
                        screenshotButtonParams.x = xMoveToCord;
                        screenshotButtonParams.y = yMoveToCord;
                        windowManager.updateViewLayout(screenshotButton, screenshotButtonParams);
                        break;

                    default:
                        // Other actions, such as a cancelled gesture, are reported as not handled.
                        return false;
                }
                return true;
            }
        });
        // All three windows are added here; the remove and settings views stay GONE until a long
        // press.
        windowManager.addView(screenshotButton, screenshotButtonParams);
        windowManager.addView(removeView, removeViewParams);
        windowManager.addView(settingsView, settingsViewParams);
        return START_NOT_STICKY;
    }

    // Creates the thread which takes consecutive screenshots
    private void setUpThread(int currentNoOfScreenshotsTaken) {
        // Only creates the worker; callers start it. screenshotsTaken is set from the argument
        // when it runs, not when it is created.
        recurringThread = new Thread() {
            @Override
            public void run() {
                Log.d(TAG, "Continuos screenshots started");
                screenshotsTaken = currentNoOfScreenshotsTaken;
                // The condition is read again on every pass, so clearing the mode or reaching the
                // maximum ends the loop; while a projection is open a pass does nothing and loops
                // again until stopCapture sets it to null.
                while(inContinuosScreenshotMode && screenshotsTaken < maxNoOfImages) {
                    try {
                        if (mediaProjection == null) {
                            mainHandler.post(uiUpdate);
                            // The consent result from the start intent is used again for each
                            // shot; RESULT_CODE is unboxed through the Integer cast.
                            takeScreenshot((Integer) callingIntent.getExtras().get(MainActivity.RESULT_CODE),
                                    (Intent) callingIntent.getExtras().get(MainActivity.RESULT_INTENT));
                            Thread.sleep(SHORT_DELAY);
                        }
                    } catch(InterruptedException ex) {
                        Log.d(TAG, ex.getMessage());
                    }
                }

                // Only when the loop ended at the maximum does the counter show "MAX" with the
                // full icon; stopping by a tap leaves them as they were.
                if(screenshotsTaken == maxNoOfImages) {
                    Runnable maxReached = new Runnable() {
                        @Override
                        public void run() {
                            countTextView.setText("MAX");
                            buttonImage.setImageDrawable(getResources().getDrawable(R.mipmap.secretshot144full));
                        }
                    };
                    mainHandler.post(maxReached);
                }
            }
        };
    }

    private void initializeWidthAndHeight() {
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        width = size.x;
        height = size.y;

        // Halves both sides until the pixel count is at most 2 << 19 = 1048576: 1080x2340 (2527200
        // pixels) becomes 540x1170 (631800).
        while(width * height > (2 << 19)) {
            width=width>>1;
            height=height>>1;
        }

        // The previous shot's reader is done once its projection has stopped.
        if(imageReader != null) imageReader.close();
        // RGBA_8888 matches the ARGB_8888 bitmap filled in onImageAvailable; with a single buffer,
        // acquireLatestImage returns the newest frame.
        imageReader= ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 1);
        imageReader.setOnImageAvailableListener(this, handler);
    }

    private void takeScreenshot(int resultCode, Intent data) {
        // Opens nothing while a projection from the previous shot is still active.
        if(mediaProjection == null) {
            Log.d(TAG, "Started capture");
            saveBitmapLock = true;
            // Each shot opens a new projection from the consent result passed in the start intent
            // (MainActivity.RESULT_CODE and RESULT_INTENT).
            mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, data);
            // The reader must exist before the virtual display is created, since the display
            // renders into the reader's surface at the reduced width and height.
            initializeWidthAndHeight();
            MediaProjection.Callback callback = new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    // If the projection is stopped, the virtual display is released with it.
                    virtualDisplay.release();
                }
            };
            // Uses the real display's density at the reduced size, so the captured frame is the
            // screen scaled down.
            virtualDisplay = mediaProjection
                    .createVirtualDisplay("andshooter",
                            width,
                            height,
                            getResources().getDisplayMetrics().densityDpi,
                            VIRTUAL_DISPLAY_FLAGS,
                            imageReader.getSurface(),
                            null,
                            handler);
            mediaProjection.registerCallback(callback, handler);
        }
    }

    @Override
    public void onImageAvailable(ImageReader imageReader) {
        Image image = imageReader.acquireLatestImage();
        if(image != null) {
            Image.Plane[] planes = image.getPlanes();
            ByteBuffer buffer = planes[0].getBuffer();
            int pixelStride = planes[0].getPixelStride();
            int rowStride = planes[0].getRowStride();
            // Rows can be wider than the image: with width 540, pixelStride 4 and rowStride 2176,
            // rowPadding is 16 bytes and bitmapWidth is 544.
            int rowPadding = rowStride - pixelStride * width;
            // Width of the buffer including the row padding
            int bitmapWidth = width + rowPadding / pixelStride;

            if(latestBitmap == null || latestBitmap.getWidth()!=bitmapWidth || latestBitmap.getHeight()!=height) {
                if(latestBitmap != null) latestBitmap.recycle();
                latestBitmap = Bitmap.createBitmap(bitmapWidth, height, Bitmap.Config.ARGB_8888);
            }

            // The whole padded buffer is copied, which is why the bitmap has the padded width.
            latestBitmap.copyPixelsFromBuffer(buffer);
            // Closing the image returns its buffer to the reader, which holds only one.
            if(image != null) image.close();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Crops the padding columns off, keeping the capture width and height.
            Bitmap latestScreenshot = Bitmap.createBitmap(latestBitmap, 0, 0, width, height);
            // PNG is lossless, so the quality value 100 has no effect.
            latestScreenshot.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteArr = stream.toByteArray();
            // saveBitmap writes the file and then calls stopCapture, which ends this projection.
            saveBitmap(byteArr);
        }
    }

    // Stores a byte array of a bitmap locally
    private void saveBitmap(byte[] pngBytes) {
        // Calling run() rather than start() executes the body on the calling handler thread, so
        // the file is written before stopCapture below checks that it exists.
        new Thread() {
            @Override
            public void run() {
                File appFile = new File(appDirectory);
                if(!appFile.exists()) appFile.mkdirs();
                File file = new File(appFile, "SCREENSHOT" + getTimeStamp() + ".png" );
                // The first file's name is recorded whenever the count is still zero, which is
                // again the case after an "activity_quit" of 2.
                if(screenshotsTaken == 0) firstFileImageCreated = file.getName();
                recentlyCreatedImageFilePath = file.getAbsolutePath();
                FileOutputStream fileOutputStream = null;
                try {
                    // Only the first frame of a projection passes, because the lock is cleared
                    // right after writing.
                    if(saveBitmapLock) {
                        if (!file.exists()) {
                            file.createNewFile();
                        }

                        fileOutputStream = new FileOutputStream(file);
                        fileOutputStream.write(pngBytes);
                        fileOutputStream.flush();
                        // Syncing forces the bytes to storage before the media store is told about
                        // the file.
                        fileOutputStream.getFD().sync();
                        fileOutputStream.close();

                        addImageToGallery(file.getAbsolutePath());

                        saveBitmapLock = false;
                        Log.d(TAG, "Screenshot saved");
                    }
                } catch (Exception ex) { Log.d(TAG, ex.getMessage()); }
                finally { try { if(fileOutputStream != null) fileOutputStream.close(); } catch (Exception ex) { Log.d(TAG, ex.getMessage()); } }
            }
        }.run();
        // Ends the projection and counts the shot, which frees the worker loop for the next one.
        stopCapture();
    }

    // When there is a screenshot being taken stops it
    private synchronized void stopCapture() {
        // Synchronized because it is called from the handler thread after a save and from the main
        // thread when a tap stops capture.
        if (mediaProjection != null) {
            Log.d(TAG, "Stopping capture");
            // A shot is counted only once the first file name is known and the most recent file
            // exists on disk.
            if(firstFileImageCreated != null && checkIfFileCreated(recentlyCreatedImageFilePath)) screenshotsTaken++;
            mediaProjection.stop();
            virtualDisplay.release();
            // Setting the projection to null is what lets the worker start the next shot.
            mediaProjection = null;
        }
    }

    // Method definition --> redirectToMainActivity: Redirects the user to the main activity
    private void redirectToMainActivity() {
        // Set the threads to null and status flags to false
        onRedirect();

        // A service needs FLAG_ACTIVITY_NEW_TASK to start an activity; NO_HISTORY keeps the
        // activity out of the back stack once left.
        Intent activityIntent = new Intent(this, MainActivity.class);
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        activityIntent.putExtra(NAME_OF_FIRST_IMAGE_FILE_CREATED, firstFileImageCreated);
        startActivity(activityIntent);
    }

    // Method definition --> startSettingsActivity: Redirects the user to the settings activity by clicking the settings button
    private void startSettingsActivity() {
        // Opens settings, then pauses capture through onRedirect like the main-activity redirect.
        Intent openSettingsActivity = new Intent(this, SettingsActivity.class);
        openSettingsActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(openSettingsActivity);
        onRedirect();
    }

    // Method definition --> onRedirect: Executed when the user is redirected to another activity
    private void onRedirect() {
        // Records the mode before clearing it; the worker loop ends on its next check, and the
        // reference is dropped so resuming needs a new thread from setUpThread.
        prevInContinuosMode = inContinuosScreenshotMode;
        inContinuosScreenshotMode = false;
        buttonImage.setImageDrawable(getResources().getDrawable(R.mipmap.secretshot144full));
        recurringThread = null;
        // With shouldStart false, taps only show a toast until a preference change resumes the
        // service.
        shouldStart = false;
    }

    // Method definition --> stopScreenshotService: Stops screenshot button functionality
    private void stopScreenshotService() {
        // stopSelf leads to onDestroy, which removes the windows; serviceStopped first keeps
        // animations from updating them.
        removeView.setVisibility(View.GONE);
        serviceStopped = true;
        inContinuosScreenshotMode = false;
        shouldStart = false;
        stopSelf();
    }

    // Method definition --> restartSerivce: Resumes continuous capturing by starting the recurring thread
    private void restartService() {
        // Needs recurringThread to be a new, unstarted thread; activityQuitOnChanged creates one
        // just before calling this.
        shouldStart = true;
        inContinuosScreenshotMode = true;
        buttonImage.setImageDrawable(getResources().getDrawable(R.mipmap.secretshot144recording));
        recurringThread.start();
    }

    // Method definition --> addImageToGallery: Sends a intent indicating where screenshots are located
    private void addImageToGallery(final String filePath) {
        // Creates the path to the screenshot in an ContentValues instance
        File file = new File(filePath);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, file.getName());
        values.put(MediaStore.Images.Media.DESCRIPTION, "PrivateScreenshots");
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
        // The bucket (the gallery's album) is the screenshot's folder: its id is the hash of the
        // folder's lowercased path.
        values.put(MediaStore.Images.ImageColumns.BUCKET_ID, file.getParent().toLowerCase(Locale.US).hashCode());
        values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, file.getParentFile().getName().toLowerCase(Locale.US));
        // "_data" is the raw column holding the file path, so the gallery row points at the saved
        // PNG.
        values.put("_data", file.getAbsolutePath());

        ContentResolver cr = getContentResolver();
        cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        // The authority string must match a FileProvider declared for this app; the URI built
        // names the screenshot folder, not the single file.
        Uri fileUri = FileProvider.getUriForFile(this, "com.melvifen.screenshot.provider", new File(new File(appDirectory).getAbsolutePath()));
        final Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri);
        getApplicationContext().sendBroadcast(mediaScanIntent);
    }

    // Returns the string representation of a timestamp
    private String getTimeStamp() {
        Calendar calendar = Calendar.getInstance();
        String year = "" + calendar.get(Calendar.YEAR);
        // Each part gets a leading "0" and loses it again when it then has three characters: month
        // 3 gives "03", month 11 gives "011" and so "11"; the year is used as is.
        String month = ("0" + (calendar.get(Calendar.MONTH) + 1));
        String day = ("0" + calendar.get(Calendar.DATE));
        String hour = ("0" + calendar.get(Calendar.HOUR_OF_DAY));
        String minute = ("0" + calendar.get(Calendar.MINUTE));
        String second = ("0" + calendar.get(Calendar.SECOND));

        return "_IMG_" + year + (month.length()==3 ? month.substring(1, month.length()) : month) +
                (day.length()==3 ? day.substring(1, day.length()) : day) + "_" +
                (hour.length()==3 ? hour.substring(1, hour.length()) : hour) +
                (minute.length()==3 ? minute.substring(1, minute.length()) : minute) +
                (second.length()==3 ? second.substring(1, second.length()) : second);
    }

    // Method definition --> onLongClick: On a long click positions the removeView at the bottom centre
    // of the screen
    private void onLongClick() {
        // Centres the remove view horizontally and places it one status bar height above the
        // bottom edge.
        WindowManager.LayoutParams removeImageParams = (WindowManager.LayoutParams) removeView.getLayoutParams();
        int xCord = (screenWidth - removeView.getWidth()) / 2;
        int yCord = screenHeight - (removeView.getHeight() + getStatusBarHeight());
        removeImageParams.x = xCord;
        removeImageParams.y = yCord;
        if(!serviceStopped) windowManager.updateViewLayout(removeView, removeImageParams);
    }

    // Method definition --> onConfigurationChanged: reposition screenshotButton when screen orientation changes
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Returns early if the window manager is not set yet.
        if(windowManager == null) return;

        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;

        WindowManager.LayoutParams buttonParams = (WindowManager.LayoutParams) screenshotButton.getLayoutParams();
        // In landscape the button is first pulled up if it would pass the bottom edge.
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if(buttonParams.y + (screenshotButton.getHeight() + getStatusBarHeight()) > screenHeight) {
                buttonParams.y = screenHeight - (screenshotButton.getHeight() + getStatusBarHeight());
                windowManager.updateViewLayout(screenshotButton, buttonParams);
            }

            // A button not at the left edge (x not 0) and inside the new width snaps to the right,
            // since resetPosition(screenWidth) always takes the right branch.
            if(buttonParams.x != 0 && buttonParams.x< screenWidth) resetPosition(screenWidth);
        } else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // In portrait a button beyond the new width snaps back to the right edge.
            if(buttonParams.x > screenWidth) resetPosition(screenWidth);
        }
    }

    // Method definition --> resetPosition: Reposition the screenshotButton acordingly
    private void resetPosition (int x_cord_now) {
        // Positions at or left of half the width go left: with width 1080, x 540 goes left and x
        // 541 goes right.
        if(x_cord_now<=screenWidth/2) {
            isLeft = true;
            moveToLeft(x_cord_now);
        } else {
            isLeft =false;
            moveToRight(x_cord_now);
        }
    }

    private void moveToLeft(final int x_cord_now) {
        // The animation starts at x = -(screenWidth - x_cord_now), for example -780 for width 1080
        // and x 300, and swings with decreasing size toward 0.
        final int x = screenWidth - x_cord_now;

        new CountDownTimer(500, 5) {
            WindowManager.LayoutParams mParams = (WindowManager.LayoutParams) screenshotButton
                    .getLayoutParams();
            public void onTick(long t) {
                // The timer ticks about every 5 ms for 500 ms, and t is the time left, so step
                // runs from 0 up to about 100.
                long step = (500 - t)/5;

                mParams.x = 0 - (int) bounceValue(step, x );
                if(!serviceStopped) windowManager.updateViewLayout(screenshotButton, mParams);
            }

            public void onFinish() {
                mParams.x = 0;
                if(!serviceStopped) windowManager.updateViewLayout(screenshotButton, mParams);
            }
        }.start();
    }

    private void moveToRight(final int x_cord_now) {
        new CountDownTimer(500, 5) {
            WindowManager.LayoutParams mParams = (WindowManager.LayoutParams) screenshotButton
                    .getLayoutParams();
            public void onTick(long t) {
                long step = (500 - t)/5;

                // Starts at screenWidth + x_cord_now - buttonWidth and settles at screenWidth -
                // buttonWidth, the right edge.
                mParams.x = screenWidth + (int)bounceValue(step, x_cord_now) - screenshotButton.getWidth();
                if(!serviceStopped) windowManager.updateViewLayout(screenshotButton, mParams);
            }

            public void onFinish() {
                // The end position is set exactly, since the last tick does not land on zero
                // offset.
                mParams.x = screenWidth - screenshotButton.getWidth();
                if(!serviceStopped) windowManager.updateViewLayout(screenshotButton, mParams);
            }
        }.start();
    }

    private double bounceValue(long step, long scale){
        // A damped cosine: it equals scale at step 0, and at step 100 it is below 0.5% of scale
        // (exp(-5.5) times cos(8)).
        return scale * Math.exp(-0.055 * step) * Math.cos(0.08 * step);
    }

    private int getStatusBarHeight() {
        // Fixed 25 dp rounded up: at density 2.75 it is 68.75, so 69 pixels.
        return (int) Math.ceil(25 * getApplicationContext().getResources().getDisplayMetrics().density);
    }

    private boolean checkIfFileCreated(String filePath) {
        return new File(filePath).exists();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the three overlay windows and the preference listener, then quits the background
        // thread after its queued messages.
        if (screenshotButton != null) windowManager.removeView(screenshotButton);
        if (removeView != null) windowManager.removeView(removeView);
        if (settingsView != null) windowManager.removeView(settingsView);
        if(sharedPreferences != null && listener != null) sharedPreferences.unregisterOnSharedPreferenceChangeListener(listener);
        handlerThread.quitSafely();
    }

    /**
     * Marks only a single tap up as handled, so onTouch treats that as a click and everything else
     * as press, drag or release.
     */
    private class SingleTapConfirm extends GestureDetector.SimpleOnGestureListener {
        private final String TAG = SingleTapConfirm.class.getSimpleName();
        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            Log.d(TAG, "It was a click");
            return true;
        }
    }
}
