/*
 * A preference screen built from R.xml.preferences. The about entry opens the same about dialog
 * layout as the main menu. When R.string.pro is exactly "0", an upgrade entry that opens the store
 * listing is appended to the "other_settings" category.
 */
package com.example.contactmanager;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.Window;

import com.garvavex.velkro.R;

public class Settings extends PreferenceActivity{

	public final static String CLASS_NAME = Settings.class.getSimpleName();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setTitle("Settings");
		addPreferencesFromResource(R.xml.preferences);
		
		Preference pAbout = findPreference("aboutPreference");
		pAbout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				final Dialog about = new Dialog(Settings.this);
				about.requestWindowFeature(Window.FEATURE_NO_TITLE);
				about.setContentView(R.layout.about);
				about.show();
				
				// Returning false lets the default preference click handling also run.
				return false;
			}
		});
		
		// "Go to Pro version" prompt for Free version
		if (getString(R.string.pro).equals("0")) {
			
			PreferenceScreen screen = this.getPreferenceScreen();
			
			PreferenceCategory category = (PreferenceCategory) findPreference("other_settings");
			
			Preference proPrompt = new Preference(screen.getContext());
			proPrompt.setTitle("Upgrade to Pro Version!");
			proPrompt.setSummary("Enjoy all that Velkro: Backup & Restore has to offer");
			proPrompt.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=com.garvavex.velkro"));
					Settings.this.startActivity(intent);
					
					return false;
				}
			});
			
			// Added at runtime, so it appears after the category's XML-defined entries.
			category.addPreference(proPrompt);
		}
	}
}
