/*
 * Shows an about screen with HTML-rendered description text, a back button that acts like the
 * system back key, and the installed package's version name. Each creation also reads the stored
 * language preference into the static lang field.
 */
package com.renreren.aio;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class AboutActivity extends Activity{

	private TextView tv_about_description;
	private Button bt_back;
	String app_version="";
	
	static String lang="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		
		SharedPreferences my_pref=PreferenceManager.getDefaultSharedPreferences(this);
		lang = my_pref.getString("lang",getString(R.string.default_lang));
		
		tv_about_description=(TextView) findViewById(R.id.tv_about_description);
		bt_back=(Button) findViewById(R.id.bt_back);
		
		
		// Html.fromHtml turns the markup in the text_about string into styled text.
		tv_about_description.setText(Html.fromHtml(getString(R.string.text_about)));
		
		
		bt_back.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		try {
			// If the package lookup throws NameNotFoundException, the empty catch leaves
			// tv_version with whatever text the layout gives it.
			app_version=AboutActivity.this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName; 
			
			TextView tv_version=(TextView) findViewById(R.id.tv_version);
			tv_version.setText("Version "+app_version);
		} catch (PackageManager.NameNotFoundException e) {
		} 
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	
	
}
