/*
 * Shows a splash screen that applies the saved language, displays the installed version name and,
 * after the splash_delay resource in milliseconds, finishes itself and opens MainActivity. The
 * saved language and center are copied from default shared preferences into static fields, and
 * dcenter is later read on the update task's background thread. The permission flow asks for read
 * and write storage and, once both are held, runs checkupdate. checkupdate posts the center to
 * HTTP.ASKcenter and, when the offered apk version is newer than the installed one, offers a store
 * link; a declined offer, an up-to-date version or a reply code of 0 calls splash().
 */
package com.renreren.aio;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import common.HTTP;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreenActivity extends Activity {

    /**
     * JSON keys read from the ASKcenter reply in checkupdate.
     */
    private static final String TAG_CODE = "code";
    private static final String TAG_MESSAGE = "message";
    private static final String TAG_CONTENT = "content";

    SharedPreferences sp;
    /**
     * Filled from preferences in onCreate; dcenter is sent upper-cased as the "center" parameter
     * of the update request.
     */
    static String lang="", dcenter="";
    static int dcenter_id;

    /**
     * Matched in onRequestPermissionsResult; results for any other request code go to the
     * superclass.
     */
    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;

    int app_version_code;
    /**
     * current_version and update_version are the pair passed to SettingActivity.newer;
     * update_version stays "" unless a code 1 reply carries content.apk.
     */
    String app_version_name="", current_version = "", update_version = "";

    HTTP http = new HTTP();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);

        //GET SAVED PREFERENCES - lang
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        lang = sp.getString("lang", getString(R.string.default_lang));
        dcenter = sp.getString("center", getString(R.string.default_center));
        // The default comes from a string resource, so Integer.valueOf throws
        // NumberFormatException if that resource is not an integer.
        dcenter_id = sp.getInt("center_id", Integer.valueOf(getString(R.string.default_center_id)));

        //Guna sharedPrefs
        SharedPreferences.Editor editor = sp.edit();
        // Written as true on every launch of this screen.
        editor.putBoolean("show_interstitial", true);
        editor.apply();

        //SELECT LANGUAGE
        Locale locale = new Locale("");
        // Only "ms-MY" and "za_CN" pick a locale; any other value keeps Locale(""), the root
        // locale, so the default resources are used.
        if (lang.equals("ms-MY")) {
            locale = new Locale("ms", "MY");
        } else if (lang.equals("za_CN")) {
            locale = new Locale("za", "CN");
        }
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        // Text loaded after this call, including the version label and the dialog strings, uses
        // the chosen locale.
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        // If the package lookup fails, the version strings stay "" and tv_version keeps its layout
        // text.
        try {
            app_version_code = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
            app_version_name = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
            current_version = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;

            TextView tv_version = (TextView) findViewById(R.id.tv_version);
            tv_version.setText("Version "+app_version_name);
        } catch (PackageManager.NameNotFoundException e) {}

        // onCreate does not run the permission or update checks itself; it only schedules the
        // hand-off to MainActivity.
        splash();

    }

    /**
     * Collects every storage permission not yet granted, and runs the update check straight away
     * when none is missing.
     */
    private void apppermission(){

        final List<String> permissionsList = new ArrayList<String>();

        List<String> permissionsDenied = new ArrayList<String>();

        // A false result means the permission is missing and no rationale is due, so its label
        // goes into the message shown to the user.
        if (!addPermission(permissionsList, Manifest.permission.READ_EXTERNAL_STORAGE))
            permissionsDenied.add("Read Storage");

        if (!addPermission(permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            permissionsDenied.add("Write Storage");

        if( permissionsList.size() > 0 ){

            if(permissionsDenied.size() > 0) {
                // With both labels present this builds "You need to grant access to Read Storage,
                // Write Storage".
                String message = "You need to grant access to " + permissionsDenied.get(0);
                for (int i = 1; i < permissionsDenied.size(); i++)
                    message = message + ", " + permissionsDenied.get(i);

                // OK sends the request; Cancel in showMessageOKCancel ends the process.
                showMessageOKCancel(message,
                        (dialog, which) -> ActivityCompat.requestPermissions(SplashScreenActivity.this,
                                permissionsList.toArray(new String[permissionsList.size()]),
                                REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS));
            }else{
                ActivityCompat.requestPermissions(this, permissionsList.toArray(new String[permissionsList.size()]), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
            }

        }else{
            //CAKAP TENGOK PERKARA BARU
            new checkupdate().execute();
        }

    }

    /**
     * Adds the permission to the list whenever it is not granted. Returns true when it is granted
     * or when a rationale should be shown, and false only when it is missing and no rationale is
     * due.
     */
    private boolean addPermission(List<String> permissionsList, String permission) {

        if(ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED){

            permissionsList.add(permission);

            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
                return false;

        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,  String permissions[], int[] grantResults) {
        switch (requestCode) {

            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS:{

                // Both permissions start as granted, so one that was not part of this request does
                // not fail the check; if only WRITE was asked and denied, the map holds READ
                // granted and WRITE denied, and the dialog is shown.
                Map<String, Integer> perms = new HashMap<String, Integer>();
                // Initiate the perms, so set every permission first to granted;
                perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);

                // Fill out with the results of the request
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);

                if( perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
                    //CAKAP TENGOK PERKARA BARU
                    new checkupdate().execute();
                }else {
                    new AlertDialog.Builder(SplashScreenActivity.this)
                            .setMessage("Some Permission is Denied. \nPlease Granted All Permission.")
                            .setPositiveButton("OK", (dialog, which) -> {
                                // Restarts the permission flow from the top, which may ask again
                                // or run the update check.
                                apppermission();
                            })
                            .create()
                            .show();
                }
            }//permission result
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {

        // The Cancel button ends the whole process through System.exit(0) rather than closing only
        // this dialog.
        new AlertDialog.Builder(SplashScreenActivity.this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", (dialog, which) -> System.exit(0))
                .create()
                .show();
    }

    /**
     * The task runs on the Timer's own thread, not the UI thread, after the delay read from
     * splash_delay. Each call creates its own Timer and schedules its own start of MainActivity.
     */
    protected void splash() {

        TimerTask task = new TimerTask() {

            @SuppressWarnings("deprecation")
            @Override
            public void run() {

                // finishAndRemoveTask exists from API 21 (Lollipop); older versions only finish
                // this activity.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    finishAndRemoveTask();
                }else {
                    finish();
                }

                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
            }
        };

        Timer timer = new Timer();
        timer.schedule(task, Integer.parseInt(getString(R.string.splash_delay)));
    }

    /**
     * Runs ASKcenter off the UI thread, then acts on the returned code on the UI thread in
     * onPostExecute. The result fields are written in doInBackground and read in onPostExecute.
     */
    private class checkupdate extends AsyncTask<String, String, String> {

        /**
         * Starts at 1 and is overwritten by the reply's code, or set to -991 when the reply cannot
         * be read.
         */
        int code = 1;

        String message = "";
        JSONObject content = new JSONObject();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {

            // Example: a saved center "abc" is sent as the single form field center=ABC.
            Uri.Builder p = new Uri.Builder().appendQueryParameter("center", dcenter.toUpperCase());

            JSONObject json = http.ASKcenter(SplashScreenActivity.this, "POST", p);

            Log.d("response: ", json.toString());

            try {
                // The fallback JSON from ASKcenter holds only "code", so getString(TAG_MESSAGE)
                // throws and code becomes -991.
                code = json.getInt(TAG_CODE);
                message = json.getString(TAG_MESSAGE);

                if (code == 1) {
                    content = json.getJSONObject(TAG_CONTENT);
                    update_version = content.getString("apk");
                }

            } catch (JSONException e) {
                e.printStackTrace();
                code = -991;
            }

            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            super.onPostExecute(file_url);

            // Code 1 compares versions, code 0 continues to MainActivity, -990 and -991 only show
            // a toast, and any other code does nothing.
            if (code == 1) {

                // Compared as the settings screen does: installed "1.9" against offered "1.10"
                // shows the dialog.
                if (SettingActivity.newer(current_version, update_version)) {
                    //OLD APK
                    AlertDialog.Builder builder = new AlertDialog.Builder(SplashScreenActivity.this);
                    builder.setTitle(getString(R.string.dt_update));
                    builder.setMessage(getString(R.string.msg_update_ver).replace("#CURRENT#", current_version).replace("#NEW_VERSION#", update_version));
                    builder.setNegativeButton(getString(R.string.bt_no), (dialog, id) -> {
                        dialog.cancel();
                        splash();
                    });
                    builder.setPositiveButton(getString(R.string.bt_yes), (dialog, id) -> {
                        String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                        // Opens the store page for this package through a market: URI; this branch
                        // does not call splash().
                        SplashScreenActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    });
                    builder.show();
                }else{
                    splash();
                }

            }else if (code == 0) {

                splash();

            }else if (code == -990){

                // No connection: only a toast is shown and splash() is not called.
                Toast.makeText(getApplicationContext(), getString(R.string.msg_no_connection), Toast.LENGTH_SHORT).show();

            }else if (code == -991) {

                // Also reached when the reply lacks the expected keys, because doInBackground maps
                // a JSONException to -991.
                Toast.makeText(getApplicationContext(), getString(R.string.msg_timeout), Toast.LENGTH_SHORT).show();

            }

        }

    }

}
