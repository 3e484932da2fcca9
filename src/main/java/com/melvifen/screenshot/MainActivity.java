package com.melvifen.screenshot;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.morsebyte.shailesh.twostagerating.TwoStageRate;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * Main screen: leads the user through the overlay and storage permissions, starts
 * ScreenShotService with screen-capture consent, and, when opened with a first-image name, shows
 * captured screenshots for multi-select deletion.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener{
    private final String TAG = MainActivity.class.getSimpleName();
    /**
     * Request codes tell onActivityResult and onRequestPermissionsResult which flow a result
     * belongs to, so they must stay distinct.
     */
    private final int REQUEST_SCREENSHOT_PERMISSION=1;
    private final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION =2;
    private final int REQUEST_SYSTEM_ALERT_WINDOW_PERMISSION =3;
    private final int REQUEST_CODE__SETTINGS_ACTIVITY = 4;
    /**
     * The extra keys below are put on the intent that starts ScreenShotService.
     */
    public final static String MAX_NO_OF_IMAGES = "max_no_of_images";
    public final static String MyPREFERENCES = "MyPrefs" ;
    private final String OUT_STATE_SELECTED_SCREENSHOTS_ARRAY = "out_state_selected_screenshots_array";
    private final String OUT_STATE_NAME_OF_FIRST_SCREENSHOT_FILE = "out_state_name_of_first_screenshot_file";
    public final static String RESULT_CODE = "result_code";
    public final static String RESULT_INTENT = "result_intent";
    public final static String RESULT_WRITE_EXTERNAL_STORAGE_PERMISSION = "result_write_external_storage_permission";
    private boolean writeExternalStoragePermissionsGranted =false;
    private boolean systemAlertWindowPermissionGranted = false;
    private boolean resumeService=false;
    private boolean inMultiSelectionMode = false;
    private int maxImages;
    private String appDirectory;
    private String firstImageFileName;
    private MediaProjectionManager manager;
    private AppCompatButton getPermissionButton;
    private AppCompatButton showFloatingIconButton;
    private TextView message,noSelected;
    private ImageView logo;
    private LinearLayout screenshotsDisplayLinearLayout,linlaStart;
    boolean adClicked;
    private MenuItem deleteItem;
    private SharedPreferences sharedPreferences;
    SharedPreferences sharedPref;
    /*recycler view to display captured screenshots and adapter to it*/
    private RecyclerView screenshotsTaken;
    private ScreenshotsTakenAdapter adapter;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        sharedPref = getSharedPreferences(MyPREFERENCES, MODE_PRIVATE);
        adClicked = sharedPref.getBoolean("adclicked",false);
        noSelected = toolbar.findViewById(R.id.no_selected);
        screenshotsDisplayLinearLayout = findViewById(R.id.screenshots_linear_layout);
        linlaStart = findViewById(R.id.linlaStart);
        screenshotsTaken = findViewById(R.id.captured_screenshots);
        message = findViewById(R.id.message);
        logo = findViewById(R.id.logo);
        getPermissionButton = findViewById(R.id.request_permission);
        showFloatingIconButton = findViewById(R.id.create_floating_icon);
        getPermissionButton.setOnClickListener(this);
        showFloatingIconButton.setOnClickListener(this);
        // getScreenshots and deleteSelectedScreenshots both read from this folder, so the path
        // they list and the path they delete must match.
        appDirectory = Environment.getExternalStorageDirectory().getAbsolutePath()+"/PrivateScreenshots";
        /*Display a toast and finish the activity of the service is already running without any new intent from NotificationManager*/
        if(isMyServiceRunning(ScreenShotService.class) && getIntent().getExtras() ==null){
            Toast.makeText(getApplicationContext(),"Service already running",Toast.LENGTH_SHORT).show();
            finish();
        }
        else{
            /*get the maximum no of images set by the user*/
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // The setting is stored as a string and parsed here. A missing value gives 100, and a
            // non-numeric value throws NumberFormatException.
            maxImages = Integer.parseInt(sharedPreferences.getString("max_no_images","100"));
            /*get the name of the first screenshot file...useful when user rotates device during multi selection of screenshots*/
            if(savedInstanceState !=null){
                // A name restored after recreation takes precedence over the intent extra read
                // below.
                firstImageFileName = savedInstanceState.getString(OUT_STATE_NAME_OF_FIRST_SCREENSHOT_FILE);
            }
            /*if the activity is called from ScreenShotService via intent then*/
            if(getIntent().getExtras() !=null){
                if(firstImageFileName == null){
                    firstImageFileName = getIntent().getExtras().getString(ScreenShotService.NAME_OF_FIRST_IMAGE_FILE_CREATED);
                }
                // A known first name switches to the grid of captures from that file onward.
                if(firstImageFileName!=null){
                    GridLayoutManager gm = new GridLayoutManager(getApplicationContext(),2);
                    screenshotsTaken.setLayoutManager(gm);
                    adapter = new ScreenshotsTakenAdapter(getApplicationContext(),getScreenshots());
                    // Restores the checked paths after recreation, for example after a rotation.
                    if (savedInstanceState != null) {
                        /*set the selected screenshots array if savedInstanceState is not null (basically during screen rotate)*/
                        adapter.setSelectedScreenshots(savedInstanceState.getStringArrayList(OUT_STATE_SELECTED_SCREENSHOTS_ARRAY));
                    }
                    ScreenshotsTakenAdapter.OnItemClickListener listener = new ScreenshotsTakenAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(String str) {
                            Log.d(TAG,"On Item click called on MainActivity");
                            noSelected.setText(adapter.getNoOfSelectedScreenshots()+" Selected");
                        }
                    };
                    adapter.setOnItemClickListener(listener);
                    screenshotsTaken.setAdapter(adapter);
                    screenshotsTaken.setNestedScrollingEnabled(false);
                    linlaStart.setVisibility(View.GONE);
                    screenshotsDisplayLinearLayout.setVisibility(View.VISIBLE);
                    // This flag decides whether the delete menu item shows and what the back key
                    // does.
                    inMultiSelectionMode = true;
                    noSelected.setText(adapter.getNoOfSelectedScreenshots()+" Selected");
                }
                /*Display floating icon dialog if screenservice is not running*/
                else if(!isMyServiceRunning(ScreenShotService.class)){
                    moveToFirstState();
                }
                /*if the service is running then finsh this activity and display toast "Service is already running"*/
                else{
                    Toast.makeText(getApplicationContext(),"Service already running",Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
            else{
                moveToFirstState();
            }
        }
        // The panel shows until it is clicked once; the click stores "adclicked" in MyPrefs so
        // later launches skip it.
        if(!adClicked)
        {
            LinearLayout lin = findViewById(R.id.adLinLa);
            lin.setVisibility(View.VISIBLE);
            lin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.onlinegames"));
                    startActivity(intent);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean("adclicked",true);
                    editor.apply();
                }
            });
        }

        TwoStageRate twoStageRate = TwoStageRate.with(this);
        // Thresholds for the rating prompt are passed to TwoStageRate; the prompt shows only when
        // the library finds them met.
        twoStageRate.setInstallDays(5).setLaunchTimes(5).setEventsTimes(5);
        twoStageRate.showIfMeetsConditions();
    }

    @Override
    protected void onPause() {
        // "activity_quit" is written only while the service runs. commit() writes synchronously,
        // so the value is stored before the pause finishes.
        if(isMyServiceRunning(ScreenShotService.class)){
            /*Add the quit value to the preference so that ScreenShotService can know the activity has quit*/
            SharedPreferences.Editor  editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
            editor.putString("activity_quit","2");
            editor.commit();
        }
        super.onPause();
    }

    /*This function displays the dialog requesting permission for SYSTEM_ALERT_WINDOW permission*/
    private void moveToFirstState(){
        // Shows the permission prompt unless both permissions are already granted, in which case
        // it records the storage grant and goes straight to the floating-icon step.
        if(!checkPermissions()){
            screenshotsDisplayLinearLayout.setVisibility(View.GONE);
            linlaStart.setVisibility(View.VISIBLE);
            message.setVisibility(View.VISIBLE);
            logo.setVisibility(View.VISIBLE);
            message.setGravity(Gravity.CENTER);
            getPermissionButton.setVisibility(View.VISIBLE);
            message.setText("Hi there, Welcome to Private Screenshot for Snapchat. We need some of your permissions first. Click \"Go\"");
        }
        else{
            writeExternalStoragePermissionsGranted = true;
            moveToSecondState();
        }
    }

    /*This function displays the dialog for starting the FloatingIcon*/
    private void moveToSecondState(){
        // Second step: the permission button is hidden and the floating-icon button shown, so a
        // click now leads to startMediaProjection.
        screenshotsDisplayLinearLayout.setVisibility(View.GONE);
        linlaStart.setVisibility(View.VISIBLE);
        message.setVisibility(View.VISIBLE);
        logo.setVisibility(View.VISIBLE);
        message.setGravity(Gravity.CENTER);
        message.setText("All set!\nLet's create a floating icon for you.\nClick on it once to start taking burst mode screenshots.\nClick it again when done.\nDelete all the unwanted screenshots!\nAll your screenshots will be saved in your gallery in the \"PrivateScreenshots\" Folder.");
        getPermissionButton.setVisibility(View.GONE);
        showFloatingIconButton.setVisibility(View.VISIBLE);
    }

    /*click events for the two buttons on the layout*/
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.request_permission:
                getSystemAlertWindowPermission();
                break;
            case R.id.create_floating_icon:
                startMediaProjection();
                break;
        }
    }

    /*method to check the SYSTEM_ALERT_WINDOW and WRITE_EXTERNAL_STORAGE permissions*/
    private boolean checkPermissions(){
        // Both storage write and overlay drawing must be granted. Settings.canDrawOverlays exists
        // only from API 23; below it the overlay permission is granted at install.
        return ((ContextCompat.checkSelfPermission(getApplicationContext(), WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(getApplicationContext())));
    }

    /*starting the screen capture*/
    private void startMediaProjection() {
            manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            Log.d(TAG,"SYSTEM_ALERT_WINDOW permission already granted");
            // The user's answer arrives in onActivityResult under REQUEST_SCREENSHOT_PERMISSION.
            startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_SCREENSHOT_PERMISSION);
    }

    /*this function handles the deletion of the selected screenshot from the recyclerview*/
    private void deleteSelectedScreenshots(ArrayList<String> selectedScreenshots) {
        // Only files in appDirectory whose absolute path is in the selection are touched. The
        // gallery row is removed before the file, because the lookup matches the path.
        File directory = new File(appDirectory);
        if(directory.isDirectory()){
            for(File file : directory.listFiles()){
                if(selectedScreenshots.contains(file.getAbsolutePath())){
                    deleteImageFromGallery(file.getAbsolutePath());
                    file.delete();
                }
            }
        }
    }

    /*Function to delete the selected screenshots from the MediaStore*/
    private void deleteImageFromGallery(String path){
        // Finds the MediaStore row by exact DATA path and deletes only the first match; if there
        // is none it only logs.
        long id;
        String[] projection = { MediaStore.Images.Media._ID };
        // Match on the file path
        String selection = MediaStore.Images.Media.DATA + " = ?";
        String[] selectionArgs = new String[] { path };
        // Query for the ID of the media matching the file path
        Uri queryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver contentResolver = getContentResolver();
        Cursor c = contentResolver.query(queryUri, projection, selection, selectionArgs, null);
        if (c.moveToFirst()) {
            // We found the ID. Delete the item via the content provider
            id = c.getLong(c.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
            Uri deleteUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
            contentResolver.delete(deleteUri, null, null);
            Log.d(TAG,"Image deleted from gallery");
        }
        else{
            Log.d(TAG,"Image not present in gallery");
        }
        c.close();
    }

    /*Backpress handler*/
    @Override
    public void onBackPressed() {
        /*if it is in multiselection mode and user presses back key then leave the multiselection mode*/
        if(inMultiSelectionMode){
            // Leaving multi-select hides nothing by itself. The first state or the back stack
            // replaces the grid.
            inMultiSelectionMode = false;
            if(!isMyServiceRunning(ScreenShotService.class)){
                /*if screenshotservice is not running then move to the first state*/
                resumeService = true;
                moveToFirstState();
            }
            else{
                /*if screenshotservice is running then go back to the previous activity or finish this activity if there is no previous activity*/
                super.onBackPressed();
            }
        }
        else {
            super.onBackPressed();
        }
    }

    /*get the captured screenshots from the app' s own directory and return the list of the path of those screenshots*/
    private ArrayList<String> getScreenshots(){
        // Lists the folder by name in lexicographic order and returns full paths from
        // firstImageFileName to the end. For example, with a, b, c and first name b, the result is
        // [dir/b, dir/c]. If the name is absent, the list is empty.
        ArrayList<String> capturedScreenshots = new ArrayList<>();
        File f = new File(appDirectory);
        if(f.isDirectory()){
            File files[] = f.listFiles();
            ArrayList<String> fileNames = new ArrayList<>();
            boolean flag = false;
            for(File ff: files){
                fileNames.add(ff.getName());
            }
            /*sort the file names*/
            Collections.sort(fileNames);

            for(String nameOfScreenshot : fileNames){
                if(nameOfScreenshot.equals(firstImageFileName) || flag){
                    /*screenshots from the first captured screenshot should be displayed and the name of the first screenshot is the name stored in firstImageFileNanme*/
                    capturedScreenshots.add(appDirectory+"/"+nameOfScreenshot);
                    flag = true;
                }
            }
        }
        return capturedScreenshots;
    }

    /*Requesting the permission for WRITE_EXTERNAL_STORAGE during app runtime*/
    private void getWriteExternalStoragePermission(){
        // If storage is already granted, go straight to the second step. Otherwise the answer
        // arrives in onRequestPermissionsResult.
        if(ContextCompat.checkSelfPermission(getApplicationContext(),WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this, new String[]{WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION);
        }
        else{
            writeExternalStoragePermissionsGranted = true;
            moveToSecondState();
        }
    }

    /*request permission for SYSTEM_ALERT_WINDOW permission during app runtime*/
    private void getSystemAlertWindowPermission(){
        // Below API 23 this method does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, REQUEST_SYSTEM_ALERT_WINDOW_PERMISSION);
            }
            else{
                systemAlertWindowPermissionGranted = true;
                if(!writeExternalStoragePermissionsGranted){
                    getWriteExternalStoragePermission();
                }
                else{
                    moveToSecondState();
                }
            }
        }
    }

    /*Function to check if ScreenShotService is running*/
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Matches on the fully qualified class name among the services reported as running.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode==REQUEST_SCREENSHOT_PERMISSION){
            /*Screen Capture permission is granted*/
            if(resultCode==RESULT_OK){
                /*when user granted this permission, pass the intent result and result code to the ScreenShotService*/
                Intent intent = new Intent(MainActivity.this, ScreenShotService.class);
                intent.putExtra(RESULT_CODE, resultCode);
                intent.putExtra(RESULT_INTENT,data);
                /*Telling the screenshotservice if the app has permission to write to external storage*/
                intent.putExtra(RESULT_WRITE_EXTERNAL_STORAGE_PERMISSION,writeExternalStoragePermissionsGranted);
                intent.putExtra(MAX_NO_OF_IMAGES, maxImages);
                startService(intent);
                /*the activity finishes when the ScreenShotService is called*/
                finish();
            }
            else if(resultCode==RESULT_CANCELED && !resumeService) {
                /*when the user denies permission*/
                moveToFirstState();
                Toast.makeText(getApplicationContext(),"Permission required",Toast.LENGTH_SHORT).show();
            }
            else if(resultCode==RESULT_CANCELED && resumeService){
                finish();
            }
        }
        else if(requestCode == REQUEST_SYSTEM_ALERT_WINDOW_PERMISSION){
            // A refusal re-opens the overlay settings, so the flow repeats until the permission is
            // granted.
            if (!Settings.canDrawOverlays(this)){
                Toast.makeText(getApplicationContext(),"Permission required",Toast.LENGTH_SHORT).show();
                getSystemAlertWindowPermission();
            }
            else{
                /*permission granted continue with the requesting the WRITE_EXTERNAL_STORAGE permission*/
                systemAlertWindowPermissionGranted = true;
                Log.d(TAG,"SYSTEM_ALERT_WINDOW permission granted");
                if(!writeExternalStoragePermissionsGranted){
                    getWriteExternalStoragePermission();
                }
                else{
                    startMediaProjection();
                }
            }
        }
        else if(requestCode == REQUEST_CODE__SETTINGS_ACTIVITY){
            // maxImages is reread whatever the settings screen returns, so a changed limit applies
            // to the next service start.
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            maxImages = Integer.parseInt(sharedPreferences.getString("max_no_images","100"));
        }
    }

    /*display the delete button in the menu*/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // deleteItem is stored here, and the delete item is made visible only in multi-select.
        deleteItem = menu.findItem(R.id.action_delete);
        /*show the delete button only if it is in the multiselect mode*/
        if (inMultiSelectionMode) {
            deleteItem.setVisible(true);
        }
        return true;
    }

    /*handles menu items selecting*/
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            case R.id.action_delete:
                // Files are deleted first, then the adapter drops the same paths and clears its
                // selection, then the counter resets.
                if(adapter.getNoOfSelectedScreenshots()!=0) {
                    deleteSelectedScreenshots(adapter.getSelectedScreenshots());
                    adapter.selectedScreenshotsDeleted();
                    noSelected.setText("0 Selected");
                    Toast.makeText(getApplicationContext(),"Selected screenshots deleted",Toast.LENGTH_SHORT).show();
                }
                else{
                    Toast.makeText(getApplicationContext(),"No screenshots selected",Toast.LENGTH_SHORT).show();
                }
                return true;
            case R.id.action_settings:
                Intent settings_activity_intent = new Intent(getApplicationContext(),SettingsActivity.class);
                startActivityForResult(settings_activity_intent,REQUEST_CODE__SETTINGS_ACTIVITY);
                return true;
        }
        return false;
    }

    /*Permission request result handler*/
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only one permission is requested, so a single result is expected. A denial asks again,
        // unless the user chose not to be asked again, when a new request would be denied at once.
        if(requestCode == REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION && grantResults.length == 1){
            if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                writeExternalStoragePermissionsGranted = true;
                moveToSecondState();
            }
            else if(grantResults[0]==PackageManager.PERMISSION_DENIED){
                Toast.makeText(getApplicationContext(),"Permission required",Toast.LENGTH_SHORT).show();
                if(ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_EXTERNAL_STORAGE)) getWriteExternalStoragePermission();
            }
        }
    }

    /*Saving the arraylist of the screenshot that are currently selected in the Multiselection mode
    and also save the first screenshot taken file name*/
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(adapter!=null) {
            // The first file name is saved only when the grid has items; the selection is saved
            // whenever an adapter exists.
            if (adapter.getNoOfCapturedScreenshots() > 0) {
                outState.putString(OUT_STATE_NAME_OF_FIRST_SCREENSHOT_FILE, firstImageFileName);
            }
            outState.putStringArrayList(OUT_STATE_SELECTED_SCREENSHOTS_ARRAY, adapter.getSelectedScreenshots());
        }
    }




}
