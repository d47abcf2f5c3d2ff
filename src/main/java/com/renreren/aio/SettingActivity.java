/*
 * Preference screen for the app's language and center code. Choosing a new language applies the
 * matching Locale to the app's resources and restarts the screen. Entering a center code saves it
 * and starts the ask task, which also runs each time the screen opens. ask posts the code to the
 * server and stores the returned center_id, or 0 when none came back, for LiveActivity to read. It
 * then reports the result in the center summary and offers the store page when the server names a
 * newer app version than the installed one.
 */
package com.renreren.aio;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.widget.Toast;

import common.HTTP;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	private static final String TAG_CODE = "code";
	private static final String TAG_MESSAGE = "message";
	private static final String TAG_CONTENT = "content";
	
	// SharedPreferences
	static String lang = "";
	/**
	 * These are static copies of the saved values; lang is compared with new choices to decide
	 * whether a locale switch and restart are needed.
	 */
	static String dcenter;
	static String dcenter_old = "";
	static int dcenter_id = 0;
	static int dcenter_id_old = 0;
	
	/**
	 * The installed version name and the one the server reports; ask feeds both to newer().
	 */
	String current_version = "";
	String update_version  = "";
	
	HTTP http = new HTTP();
	
	private EditTextPreference etp_center;
	private ListPreference lplang;
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle(R.string.setting);
		addPreferencesFromResource(R.xml.setting);
        
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        lang 				= sharedPrefs.getString("lang", 					getString(R.string.default_lang));
        dcenter 			= sharedPrefs.getString("center", 					getString(R.string.default_center));
        dcenter_id 			= sharedPrefs.getInt(	"center_id", 				Integer.valueOf(getString(R.string.default_center_id)) );
        
        try {
			current_version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
        
		lplang 	 		= 	(ListPreference)findPreference("lang");
	    etp_center	 	=	(EditTextPreference)findPreference("center");
	    
	    // Adds the no-suggestions and capitals flags to the existing input type, and the AllCaps
	    // filter upper-cases typed or pasted text, so the code is kept in capitals.
	    etp_center.getEditText().setInputType(etp_center.getEditText().getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
	    etp_center.getEditText().setFilters(new InputFilter[] {new InputFilter.AllCaps()});
	    etp_center.getEditText().setHint(getString(R.string.center) +" ("+ getString(R.string.default_center) + ")");
        
        lplang.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newval) {
				SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(SettingActivity.this);
				
				// Only a value different from lang triggers the switch: "ms-MY" maps to Locale
				// ms_MY, "za_CN" to za_CN, and anything else to the empty Locale. Returning true
				// lets the preference save the new value.
				if(!newval.toString().equals(lang)){
					
					Locale locale = new Locale("");
					if(newval.toString().equals("ms-MY")){
						locale = new Locale("ms", "MY");
					} else if(newval.toString().equals("za_CN")){
						locale = new Locale("za", "CN");
					}
					Locale.setDefault(locale);
					
					Configuration cfg = new Configuration();
					cfg.locale = locale;
					// Updating the base context's configuration makes getString use the new
					// locale; refresh then recreates the screen so its texts reload.
					getBaseContext().getResources().updateConfiguration(cfg, 
						getBaseContext().getResources().getDisplayMetrics());
					
					refresh();
				}
				return true;
			}
        });
        
        etp_center.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newval) {
				SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(SettingActivity.this);
				
				// The static dcenter is set first because ask reads it for the request and for
				// every summary it writes.
				dcenter = newval.toString();
				
				SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
				
				sharedPrefsEditor.putString("center", newval.toString());
				sharedPrefsEditor.apply();
				
				etp_center.setSummary(newval.toString());
				etp_center.getEditText().setText(newval.toString());
				
				// Starts a lookup for the entered code; returning true also lets the preference
				// store the value itself.
				new ask().execute();
				
				return true;
			}
        });
        
    	String summary_lang  = "";
		// The summary names the saved language; any other value leaves it blank.
		if(lang.equals("ms-MY")){
			summary_lang = getString(R.string.bm);
		} else if(lang.equals("za_CN")){
			summary_lang = getString(R.string.cn);
		}
		
        
        
        lplang.setSummary(summary_lang);
        etp_center.setSummary(dcenter);
        
        new ask().execute();
	}


	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		
        // Reacts only to a changed lang, using the same locale mapping as the list listener;
        // changes to other keys are ignored.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        if(!sharedPrefs.getString("lang", lang).equals(lang)){
        	
        	Locale locale = new Locale("");
        	if(sharedPrefs.getString("lang", lang).equals("ms-MY")){
        		locale = new Locale("ms", "MY");
        	} else if(sharedPrefs.getString("lang", lang).equals("za_CN")){
        		locale = new Locale("za", "CN");
        	}
        	Locale.setDefault(locale);
        	
			Configuration cfg = new Configuration();
			cfg.locale = locale;
			getBaseContext().getResources().updateConfiguration(cfg, 
				getBaseContext().getResources().getDisplayMetrics());
        	
        	refresh();
        } 

	}

	/**
	 * Finishing and then starting the same intent rebuilds the screen under the new locale.
	 */
	private void refresh() {
		finish();
		startActivity(getIntent());
	}
	
	/**
	 * Compares two version names part by part as integers, a missing part counting as 0, and tells
	 * whether the offered one is higher; for example, 1.9 < 1.10 and 1.0 < 1.0.1.
	 */
	static boolean newer(String installed, String offered) {
		int newer = 0;
		String[] current = installed.split("\\."), update = offered.split("\\.");
		// Stops at the first part that differs. For installed "2.0" and offered "1.9.9",
		// compare(1, 2) is below 0 at i = 0, so the result is false. A part that is not a plain
		// integer makes parseInt throw NumberFormatException.
		for (int i = 0; newer == 0 && i < Math.max(current.length, update.length); i++)
			newer = Integer.compare(i < update.length ? Integer.parseInt(update[i]) : 0, i < current.length ? Integer.parseInt(current[i]) : 0);
		return newer > 0;
	}
	
	@Override
	public void onBackPressed() {
		// Goes to MainActivity rather than back to the previous screen.
		super.onBackPressed();
		
		// show Activity
		Intent i = new Intent(getApplicationContext(), MainActivity.class);
		startActivity(i);		
		finish();
			
	}
	
	private class ask extends AsyncTask<String, String, String> {
		/**
		 * center_id stays 0 unless the server answers code 1 with a content object.
		 */
		int center_id		= 0;
    	int code = 1; 
        String message = "";
        JSONObject content = new JSONObject();
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            
            etp_center.setSummary(dcenter + " - Loading...");
        }
        
        protected String doInBackground(String... args) {
        	Uri.Builder builder = new Uri.Builder()
				.appendQueryParameter("center", dcenter.toUpperCase());
        	
        	// The center code is sent upper-cased. code -991 here also stands for a response that
        	// could not be parsed.
        	JSONObject json = http.ASKcenter(SettingActivity.this, "POST", builder);
        	
            Log.d("response: ", json.toString());
   
            try {
            	// Checking for SUCCESS TAG
                code = json.getInt(TAG_CODE);
                message = json.getString(TAG_MESSAGE);
                
                if (code == 1) {
                	
                	content = json.getJSONObject(TAG_CONTENT);
                	center_id = content.getInt("center_id");
                	// update_version comes from the apk field; if content lacks center_id or apk,
                	// the whole result becomes code -991.
                	update_version = content.getString("apk");
                	
                }
            } catch (JSONException e) {
                e.printStackTrace();
                code = -991;
            }
         
            return null;
        }
 
        protected void onPostExecute(String file_url) {
        	
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(SettingActivity.this);
            
            SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
     		// center_id is written on every result, so a failed or invalid lookup stores 0, and
     		// LiveActivity will then send the user back here.
     		sharedPrefsEditor.putInt("center_id", center_id);
     		sharedPrefsEditor.apply();
     		
            etp_center.setSummary(dcenter);

            
            // Later summaries overwrite earlier ones: without a connection, center_id is 0 and the
            // Invalid Center text is replaced by the no-connection one below.
            if(center_id == 0){
            	etp_center.setSummary(dcenter + " - Invalid Center");
            }
        	
        	if (code == 1) { // successfully connected to server
        		// The dialog appears only when the server's version compares higher, for example
        		// installed 2.1 and offered 2.1.1.
        		if( newer(current_version, update_version) ){
        		
	        		AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
	        		builder.setTitle(getString(R.string.dt_update));
	        		// The #CURRENT# and #NEW_VERSION# markers in the message text are replaced
	        		// with the two version names.
	        		builder.setMessage( getString(R.string.msg_update_ver).replace("#CURRENT#", current_version).replace("#NEW_VERSION#", update_version) );
	        		builder.setNegativeButton(getString(R.string.bt_no), new DialogInterface.OnClickListener() {
	        		    public void onClick(DialogInterface dialog, int id) {
	        		        dialog.cancel();
	        		    }
	        		});
	        		builder.setPositiveButton(getString(R.string.bt_yes), new DialogInterface.OnClickListener() {
	        		    public void onClick(DialogInterface dialog, int id) {
	        		    	
	        		    	String thisAppPkgName = getPackageName();
	        		    	// Opens this package's store page through the market: scheme.
	        		    	Intent i = new Intent(Intent.ACTION_VIEW, 
	        		    		Uri.parse("market://details?id=" + thisAppPkgName ));
	        		    	startActivity(i);
	        		    	
	        		    }
	        		});
	    
	        		builder.show();
        		}
        	} 
        	else if (code == 0){ // no result was found
	        	
        		AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
        		builder.setTitle(getString(R.string.dt_error));
        		builder.setMessage(getString(R.string.msg_center_invalid));
        		builder.setPositiveButton(getString(R.string.bt_ok), new DialogInterface.OnClickListener() {
        		    public void onClick(DialogInterface dialog, int id) {
        		        dialog.cancel();
        		    }
        		});
        		
        		// Not cancelable, so only the OK button closes it.
        		builder.setCancelable(false);
        		builder.show();

            }
            else if (code == -990){
	        	
	        	etp_center.setSummary(dcenter + " - " +getString(R.string.msg_no_connection));
	        	Toast.makeText(getApplicationContext(), getString(R.string.msg_no_connection), Toast.LENGTH_SHORT).show();
            }
            else if (code == -991){
            
	        	etp_center.setSummary(dcenter + " - " +getString(R.string.msg_timeout));
	        	Toast.makeText(getApplicationContext(), getString(R.string.msg_timeout), Toast.LENGTH_SHORT).show();
            }
        }
    }
    
}
