/*
 * Lists the media files in one folder, newest first, and lets the user filter them by title, pick
 * another folder, or copy a file into a picked folder. The folder path is kept in
 * MainActivity.sharedPref under the pref_dir key, which mBaseFolderPath fills on first use.
 * Reloading always goes through loadMedia, which clears mediaList before loadFiles refills it and
 * installs a new adapter. onCreate shows a banner from the provider chosen by a string resource.
 * It then hands a load action to PermissionRequester for storage access; a later grant restarts
 * the activity so onCreate runs again.
 */
package com.evlavio.tech;

import app.media.AndroidUtils;
import app.media.PermissionRequester;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import ads.AdLoader;
import ads.FacebookAdIds;
import ads.StartAppIds;

import com.facebook.ads.AdView;
import com.google.android.gms.ads.AdSize;
import com.macao.directorypicker.directoryPicker;
import com.macao.directorypicker.directoryPickerConfig;
import com.startapp.android.publish.ads.banner.Banner;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

@SuppressWarnings("deprecation")
public class recyclerview extends AppCompatActivity implements SearchView.OnQueryTextListener,dialog_rename.OnCompleteListener{
    private RecyclerView mRecyclerView;
    /**
     * This is the complete, unfiltered list. Search builds separate filtered copies from it, so a
     * reload is the only thing that changes its contents.
     */
    public ArrayList<recylerview_map_adapter> mediaList=new ArrayList<recylerview_map_adapter>();
    /**
     * Read in onActivityResult as the source of a copy. While it is still empty, that result shows
     * the failure toast instead of copying.
     */
    public static String filepath="";
    static int ACTIVITY_CODE_REQUEST_PATH=234;
    /**
     * Every storage permission request here uses this code, so onRequestPermissionsResult handles
     * them all in one case.
     */
    final int CODE_REQUEST_PERMISSION_STORAGE = 123;
    /**
     * Passed both as an extra and as the startActivityForResult code, so the picker's answer
     * reaches the REQUEST_DIRECTORY branch of onActivityResult.
     */
    final int REQUEST_DIRECTORY = 8729;
    public String folderName="";
    /**
     * Replaced on each new request. onRequestPermissionsResult calls onDenied on whichever
     * instance was created last.
     */
    PermissionRequester mPermission;
    Button dir;
    void dirPicker(){
        //start directory picker activity from an activity
        Intent chooseDirectory = new Intent(this, directoryPicker.class);
        //make new directory button available
        chooseDirectory.putExtra(String.valueOf(directoryPickerConfig.CREATE_NEW_DIRECTORY_WITH_THIS_NAME), "");
        //allow reading external storage
        chooseDirectory.putExtra(String.valueOf(directoryPickerConfig.ALLOW_READ_EXTERNAL_STORAGE),
                true);
        //define a request code to receive the path of the selected folder in onActivityResult with this code
        chooseDirectory.putExtra(String.valueOf(directoryPickerConfig.ACTIVITY_CODE_REQUEST),
                REQUEST_DIRECTORY);
        //start activity for result
        startActivityForResult(chooseDirectory, REQUEST_DIRECTORY);
    }
    /**
     * Adds to mediaList without clearing it first; loadMedia does the clearing. If the folder can't be
     * listed (listFiles returns null), the list and adapter are left unchanged.
     */
    void loadFiles(final ArrayList<recylerview_map_adapter> mediaList,RecyclerView mRecyclerView){
        // mBaseFolderPath may create the folder and save it to preferences as a side effect,
        // before the folder is listed.
        File directory = new File(mBaseFolderPath());
        File[] files = directory.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                // Keeps only plain files that pass one of the four type checks, so subfolders and
                // other kinds of file are skipped.
                if (!files[i].isDirectory() && (AndroidUtils.isVideoFile(files[i].getAbsolutePath()) || AndroidUtils.isAudioFile(files[i].getAbsolutePath()) || AndroidUtils.isImageFile(files[i].getAbsolutePath()) || AndroidUtils.isPdfFile(files[i].getAbsolutePath()))) {
                    mediaList.add(new recylerview_map_adapter(files[i].getAbsolutePath(), files[i].getName(),files[i].lastModified()));
                }
            }
            Collections.sort(mediaList, new Comparator<recylerview_map_adapter>() {
                @Override
                public int compare(recylerview_map_adapter lhs, recylerview_map_adapter rhs) {
                    // Compares rhs to lhs, which reverses the usual order. For example, files
                    // modified at 200 and 100 come out as 200, then 100.
                    return rhs.getLastModifed().compareTo(lhs.getLastModifed());//newest first
                }
            });
                // A new adapter on the full list replaces any filtered adapter that a search left
                // in place.
                RecyclerView.Adapter mAdapter = new recylerview_adapter(recyclerview.this, mediaList);
                mRecyclerView.setAdapter(mAdapter);
                mAdapter.notifyDataSetChanged();
            }
    }

    /**
     * The clear must come first, because loadFiles only appends; without it, each reload would
     * duplicate every entry.
     */
    public void loadMedia() {
        mediaList.clear();
        loadFiles(mediaList, mRecyclerView);
    }
    /**
     * "DEFAULT" marks that no folder has been stored yet. A stored path is used as it is.
     * Otherwise the path is built from external storage and the foldername resource, then saved,
     * so later calls take the first branch.
     */
    String mBaseFolderPath() {
        String path;
        if (!MainActivity.sharedPref.getString(getResources().getString(R.string.pref_dir), "DEFAULT").equals("DEFAULT")) {
            path=MainActivity.sharedPref.getString(getResources().getString(R.string.pref_dir), "DEFAULT");
            if (!new File(path).exists()){
                // mkdir creates only the last directory in the path, so it does nothing if the
                // parent folder is missing.
                new File(path).mkdir();
            }
        }else {
            path = Environment.getExternalStorageDirectory() + File.separator + getResources().getString(R.string.foldername);
            if (!new File(path).exists()){
                new File(path).mkdir();
            }
            SharedPreferences.Editor editor = MainActivity.sharedPref.edit();
            editor.putString(getResources().getString(R.string.pref_dir), path);
            editor.apply();
        }
    return path;
    }
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // This is the copy flow: filepath is the source file, and the picked directory in the
        // result is the target.
        if (requestCode == ACTIVITY_CODE_REQUEST_PATH){
            //If the file selection was successful
            if (!filepath.isEmpty()&&data != null){
                    File InputFile=new File(filepath);
                    File target=new File(data.getStringExtra(String.valueOf(directoryPickerConfig.GET_DIRECTORY_FROM_RESULTS)));
                    try {
                        AndroidUtils.copyFile(InputFile, target, true);
                        // The list is reloaded before the media scanner is told about both the
                        // source and the target.
                        loadMedia();
                        Toast.makeText(recyclerview.this, "Moved Successful.", Toast.LENGTH_SHORT).show();
                        AndroidUtils.notifyMediaScanner(InputFile, recyclerview.this);
                        AndroidUtils.notifyMediaScanner(target,recyclerview.this);
                    } catch (IOException e) {
                        Toast.makeText(getApplicationContext(),"Sorry we can't move file. try Other file!",Toast.LENGTH_LONG).show();
                    }
            }else{
                Toast.makeText(getApplicationContext(),"Sorry we can't move file. try Other file!",Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == REQUEST_DIRECTORY && data != null) {
            SharedPreferences.Editor editor = MainActivity.sharedPref.edit();
            // Once stored, this path is what mBaseFolderPath returns, so the reload below lists
            // the new folder.
            editor.putString(getResources().getString(R.string.pref_dir), data.getStringExtra(String.valueOf(directoryPickerConfig.GET_DIRECTORY_FROM_RESULTS)));
            editor.apply();
            dir.setText(data.getStringExtra(String.valueOf(directoryPickerConfig.GET_DIRECTORY_FROM_RESULTS)));
            loadMedia();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //noinspection deprecation
        try{
            // Failure to go full screen is ignored, and the layout still loads.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }catch (Exception e){
        e.getStackTrace();
        }
        setContentView(R.layout.recyclerview);
        //Action Bar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.mn_files));
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        // The ads resource selects the banner: "1" uses AdLoader, "2" uses StartApp, and "3" uses
        // Facebook. Any other value shows no banner.
        if (getResources().getString(R.string.ads).toLowerCase().equals("1")) {
            try {
                // nextInt(2) returns 0 or 1 with equal odds. Both cases end in an AdLoader banner;
                // only case 1 may ask for a larger size.
                switch (new Random().nextInt(2)) {
                    case 0:
                        LinearLayout adContainer = (LinearLayout) findViewById(R.id.unitads);
                        AdLoader.loadBanner(this, adContainer);
                        break;
                    case 1:
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                        float widthPixels = displayMetrics.widthPixels;
                        if (getResources().getString(R.string.admobNative).toLowerCase().equals("on")) {
                            // The usable width is the screen width in dp minus 70. For example, a
                            // 360 dp screen gives 290, which is at least 280 and so gets the
                            // 280×150 size; a 320 dp screen gives 250 and gets the default banner.
                            float widthDp = AndroidUtils.pxToDp((int) widthPixels, this) - 70;
                            if (widthDp >= 280) {
                                LinearLayout adContainer1 = (LinearLayout) findViewById(R.id.unitads);
                                AdLoader.loadBanner(this, adContainer1, new AdSize(280, 150));
                            } else {
                                LinearLayout adContainer1 = (LinearLayout) findViewById(R.id.unitads);
                                AdLoader.loadBanner(this, adContainer1);
                            }
                        } else {
                            LinearLayout adContainer1 = (LinearLayout) findViewById(R.id.unitads);
                            AdLoader.loadBanner(this, adContainer1);
                        }
                        break;
                }
            } catch (Exception e) {
                // If the chosen path throws, a default AdLoader banner is tried once more, and a
                // second failure is ignored.
                try {
                    LinearLayout adContainer1 = (LinearLayout) findViewById(R.id.unitads);
                    AdLoader.loadBanner(this, adContainer1);
                } catch (Exception e1) {
                    e1.getStackTrace();
                }
            }
        } else if (getResources().getString(R.string.ads).toLowerCase().equals("2")) {
            try {
                // StartApp is initialized before its Banner is created and added.
                StartAppSDK.init(recyclerview.this, StartAppIds.appId, true);
                LinearLayout adContainer2 = (LinearLayout) findViewById(R.id.unitads);
                Banner banner = new Banner(recyclerview.this);
                adContainer2.addView(banner);
            } catch (Exception e) {
                e.getStackTrace();
            }
        } else if (getResources().getString(R.string.ads).toLowerCase().equals("3")) {
            try {
                LinearLayout adContainer2 = (LinearLayout) findViewById(R.id.unitads);
                AdView adView = new AdView(this, FacebookAdIds.bannerId, com.facebook.ads.AdSize.BANNER_320_50);
                adContainer2.addView(adView);
                adView.loadAd();
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
        dir=(Button) findViewById(R.id.btndir);
        // The picker is opened through a storage permission request, with dirPicker as the action
        // to run.
        dir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Runnable mAction = new Runnable() {
                    @Override
                    public void run() {
                        dirPicker();
                    }
                };

                mPermission = new PermissionRequester(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        mAction, CODE_REQUEST_PERMISSION_STORAGE);
                mPermission.request(recyclerview.this);
            }
        });
        folderName=getResources().getString(R.string.foldername);
        mRecyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // Shows the folder path on the button, then lists its files. mBaseFolderPath runs once
        // here and again inside loadFiles, but after the first call stores the path, both return
        // the same value.
        Runnable mAction = new Runnable() {
            @Override
            public void run() {
                dir.setText(mBaseFolderPath());
                loadMedia();
            }
        };

        mPermission = new PermissionRequester(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                mAction, CODE_REQUEST_PERMISSION_STORAGE);
        // This is the startup request; the list stays empty until the load action runs.
        mPermission.request(recyclerview.this);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_recycler, menu);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        // Routes typing in the search box to onQueryTextChange.
        searchView.setOnQueryTextListener(this);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView's default handling; filtering already
        // happens as the text changes.
        return false;
    }

    /**
     * Filters on every change by case-insensitive substring match on the title, so an empty query
     * matches every file. The filtered copy gets its own adapter, and mediaList itself stays complete.
     */
    @Override
    public boolean onQueryTextChange(String query) {
        final ArrayList<recylerview_map_adapter> filteredModelList = new ArrayList<>();
        for (int i = 0; i < mediaList.size(); i++) {
            final String text = mediaList.get(i).getTitle().toLowerCase();
            if (text.contains(query.toLowerCase())) {
                filteredModelList.add(mediaList.get(i));
            }
        }
        // The filtered list gets its own adapter. The next loadMedia puts the full list back.
        RecyclerView.Adapter mAdapter = new recylerview_adapter(this, filteredModelList);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
        return false;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case CODE_REQUEST_PERMISSION_STORAGE:
                // On grant, after 500 ms the activity finishes and restarts with its own intent,
                // so onCreate runs again and loads the folder. On denial, after 500 ms the latest
                // PermissionRequester handles the refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            recyclerview.this.finish();
                            startActivity(getIntent());
                        }
                    }, 500);
                } else {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mPermission.onDenied(recyclerview.this);
                        }
                    }, 500);
                }
                break;
        }
    }
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void renameFromDialog() {
        loadMedia();
    }
}
