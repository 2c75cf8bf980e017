/*
 * Preference screen built from R.layout.prefs that attaches one shared change listener to a fixed
 * list of keys. The listener sets settingsChanged, which onBackPressed returns to the caller as
 * the isChanged extra with RESULT_OK. Two keys get extra handling: clearAutoComplete empties the
 * saved autocomplete file and the shared history list, and downloadDir creates a newly chosen
 * directory. passwordRequired is enabled only while an appPass value is stored.
 */
package com.dorvara.fbrowser;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class SettingsActivity extends PreferenceActivity {
	SharedPreferences sharedPrefs;
	boolean value;
	HashMap<String, Integer> updates = new HashMap<String, Integer>();
    HashMap<String, Integer> original = new HashMap<String, Integer>();
    boolean isOnline = true;
    /**
     * Set by any change the listener sees, even one that stores the old value again.
     */
    boolean settingsChanged = false;
    private String downloadDir = Environment.getExternalStorageDirectory().getAbsolutePath() + 
			"/data/Flash-Downloads";
    Preference passwordRequired;
    Preference appPass;
    String key;
    SharedPreferences.OnSharedPreferenceChangeListener listener;
    
	private Preference.OnPreferenceChangeListener onPreferenceChange = new Preference.OnPreferenceChangeListener() {  

        
		@SuppressWarnings("deprecation")
		public boolean onPreferenceChange(Preference pref, Object rawValue) {
            
            // Every branch ends by returning true, so the framework always stores the new value.
            settingsChanged = true;
			
	        // Uses contains rather than equals, so any key containing this text takes this branch;
	        // of the keys registered in onCreate, only clearAutoComplete does.
	        if (pref.getKey().contains("clearAutoComplete"))
			{
	        	// Stops the framework from saving this value. The stored flag is written back to
	        	// false directly, and the entry cannot be selected again while this screen is
	        	// open.
	        	pref.setPersistent(false);
				clearAutoComplete();
	        	pref.setSelectable(false);
				SharedPreferences.Editor editor = sharedPrefs.edit();
				editor.putBoolean("clearAutoComplete", false);
				editor.commit();					
			}
			
			if (pref.getKey().equals("downloadDir")) {
				// rawValue is cast to String, so this key must hold a string value.
				File root = new File((String) rawValue);
				
				// Only a missing directory is created, and only then is the path written here; for
				// an existing directory the path is stored through the true return value.
				if (!root.exists()) {
					new File((String) rawValue).mkdirs();
					SharedPreferences.Editor editor = sharedPrefs.edit();
					editor.putString("downloadDir", (String) rawValue);
					editor.commit();
				}
			}
			
            return true;  
        }  
    };  


    protected void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this); 
        // The action bar exists only above API level 10 (GINGERBREAD_MR1). Any exception while
        // hiding it is ignored, including one caused by getActionBar returning null.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
        	try {
        	ActionBar actionBar = getActionBar();
        	actionBar.hide();
        	} catch (Exception ex) {}
        }
        
		// Must come before the setListener calls and the findPreference lookups, which find keys
		// only after the screen has been inflated.
		this.addPreferencesFromResource(R.layout.prefs);
		
		setListener("passwordRequired", onPreferenceChange);
		setListener("enableJS", onPreferenceChange);
		setListener("enableCookies", onPreferenceChange);
		setListener("enableImages", onPreferenceChange);
		setListener("mobileUserAgent", onPreferenceChange);
		setListener("appPass", onPreferenceChange);
		setListener("autoCompleteOn", onPreferenceChange);
		setListener("lockActionBar", onPreferenceChange);
		setListener("blockJSPopup", onPreferenceChange);
		setListener("enableGeolocation", onPreferenceChange);
		setListener("clearAutoComplete", onPreferenceChange);
		setListener("downloadDir", onPreferenceChange);

		getPreferenceScreen().findPreference("loadingMode");
		getPreferenceScreen().findPreference("downloadDir");
		passwordRequired = getPreferenceScreen().findPreference("passwordRequired");
		appPass = getPreferenceScreen().findPreference("appPass");
		getPreferenceScreen().findPreference("clearCache");
		Preference homePage = getPreferenceScreen().findPreference("homePage");
		
		// The default comes from the stored home page, or the Bing address when none is stored.
		homePage.setDefaultValue(sharedPrefs.getString("homePage", "http://www.bing.com/"));

		// A stored appPass, even an empty one, enables passwordRequired here; onBackPressed also
		// disables it when the value is empty.
		if (sharedPrefs.getString("appPass", null) != null)
			passwordRequired.setEnabled(true);
		else
			passwordRequired.setEnabled(false);

    }
    
    /**
     * Looks up the preference by key and attaches the shared onPreferenceChange listener.
     */
    private void setListener(String key, Preference.OnPreferenceChangeListener listener) {  
        Preference pref = findPreference(key);  
        pref.setOnPreferenceChangeListener(onPreferenceChange);
    } 
    
	protected void onDestroy() {

		super.onDestroy();
	}
	
	public void onBackPressed() {
		
		// If passwordRequired is enabled but appPass is missing or empty, passwordRequired is
		// disabled before the screen closes.
		if (passwordRequired.isEnabled()) {
			Preference pref = findPreference("appPass");
			String pass = pref.getSharedPreferences().getString(pref.getKey(), null);
			if (pass == null || pass.equals("")) {
				passwordRequired.setEnabled(false);
			}
		}
		
		// The result is always RESULT_OK; isChanged tells the caller whether any preference was
		// changed.
		Intent returnIntent = new Intent();
		returnIntent.putExtra("isChanged", settingsChanged);
		setResult(RESULT_OK,returnIntent);     
		finish();
	}

	/**
	 * Builds and shows a dialog whose OK button only closes it.
	 */
	private void showAlert(Context context, String title, String message) {
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		alertDialog.setButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
		}
		});
		alertDialog.show();
	}

	/**
	 * Deletes autocomplete.dat in the app's files directory, clears the shared in-memory history,
	 * then creates a new empty file with the same name. File.delete reports failure by returning
	 * false rather than throwing, so the history is cleared either way.
	 */
	private void clearAutoComplete() {
		File saveFile = new File(
				getApplicationContext().getFilesDir()
						.getAbsolutePath()
						+ "/" + "autocomplete.dat");
		try {
	 		   saveFile.delete();
	 		   SimplebrowserActivity.autoCompleteHistory.clear();
	 	} catch (Exception e) {
	 	}
	 	try {
			new File(getApplicationContext().getFilesDir()
					.getAbsolutePath()
					+ "/" + "autocomplete.dat")
					.createNewFile();

		} catch (IOException e) {
			e.printStackTrace();
		}  
	}
}
