/*
 * Keeps the application context in a static field at start-up and offers static helpers that
 * append exception reports to error.log under data/tmp on external storage. Both Log overloads
 * write a device header (model, brand, manufacturer, OS release) only when that directory does not
 * exist yet, so the header appears once at the top of a new log. Each call then appends the
 * exception text. The Throwable overload looks up the package version through context, so it needs
 * onCreate to have run first. getLogcat collects the output of "logcat -d" into one string.
 */
package com.dorvara.fbrowser;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

public class BrowserApplication extends Application {
	/**
	 * Assigned in onCreate; Log(Throwable) reads it to get the package manager and package name.
	 */
	public static Context context;
	/**
	 * When true, both Log methods also print the stack trace to standard error after writing the
	 * file.
	 */
	private static boolean Debug = true;
	SharedPreferences prefs;

	public void onCreate() {
		super.onCreate();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		BrowserApplication.context = getApplicationContext();

	}
	
	/**
	 * Java picks the more specific overload, so a call whose argument is typed as Exception goes
	 * to Log(Exception), and this one receives values typed as Throwable or Error.
	 */
	public static void Log(Throwable e) {
		
		StringBuilder buffer = new StringBuilder();
		File log = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/data/tmp");
		
		// The header is built only when the directory is missing, that is, on the first write to a
		// new log; later calls append just the exception record.
		if (!log.exists()) {
			PackageInfo pInfo = null;
			
			try {  
				log.mkdirs();
				File myFile = new File(log, "error.log"); 
				myFile.createNewFile();
			} catch (Exception ioe) {
				// If the directory or the file cannot be created, nothing is logged and no trace
				// is printed.
				return;
			}

			try {
				pInfo = BrowserApplication.context.getPackageManager().getPackageInfo(
						BrowserApplication.context.getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e1) {
				e1.printStackTrace();
			}

			String version = pInfo.versionName;

			buffer.append("Version: " + version + "\n\n");

			// The "Network" label holds Build.BRAND.
			buffer.append("Model: " + Build.MODEL + "\nNetwork: "
					+ Build.BRAND + "\nManufacturer: " + Build.MANUFACTURER
					+ "\n\n");
			buffer.append("OS Version: " + Build.VERSION.RELEASE + "\n\n");
		}	

		try {
			buffer.append("Exception(Record)\n\n");
			// A null message is appended as the text "null" by string concatenation.
			buffer.append(e.getMessage() + "\n\n");
		} catch (Exception ex) {
			buffer.append("There was an error getting context or packagemanager.\n\n");
		}
			
		try {
			File myFile = new File(log, "error.log");
			// The second argument opens the file in append mode, so earlier reports are kept.
			FileWriter writer = new FileWriter(myFile,true);
			try {
				writer.write(buffer.toString());
			} finally {
				writer.close();
			}
		} catch (Exception ex) {}
		
		if (Debug)
			e.printStackTrace();

	}
	
	/**
	 * Follows the same first-write header rule as the Throwable overload, but the header starts
	 * with the current time in epoch milliseconds and the body is the full stack trace from
	 * getFullTrace. Each record is followed by two blank lines.
	 */
	public static void Log(Exception e) {
		StringBuilder buffer = new StringBuilder();
		
		try {
			File log = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/data/tmp");
			if (!log.exists()) {
				
				try {  
						log.mkdirs();
						File myFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/data/tmp", "error.log"); 
						myFile.createNewFile();
					} catch (Exception ioe) {
						return;
					}
				
				buffer.append("Time: " + String.valueOf(System.currentTimeMillis()) + "\n");
				buffer.append("Model: " + Build.MODEL +
						"\nNetwork: " + Build.BRAND +
						"\nManufacturer: " + Build.MANUFACTURER + "\n");
				buffer.append("OS Version: " + Build.VERSION.RELEASE +  "\n\n");
			}
			buffer.append(getFullTrace(e));
			
			try {
				File myFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/data/tmp", "error.log");
				FileWriter writer = new FileWriter(myFile,true);
			    // Closing out in the finally block also closes the underlying FileWriter.
			    BufferedWriter out = new BufferedWriter(writer);
			    try {
			    	out.write(buffer.toString() + "\n\n");
			    } finally {
			    	//Close the output stream
			    	out.close();
			    }
			} catch (IOException io) {
				io.printStackTrace();
			}			
			
		} catch (Exception ex) {
			// With Debug on, the trace is printed a second time below.
			e.printStackTrace();
		}

		if (Debug)
			e.printStackTrace();

	}

	/**
	 * Returns a line with the message, then one line per stack frame in the order getStackTrace
	 * gives them; frames of causes are not included.
	 */
	public static String getFullTrace(Exception e) {
		StringBuilder buffer = new StringBuilder();

		StackTraceElement[] stack = e.getStackTrace();
		buffer.append("Exception: " + e.getMessage() + "\n");

		for (int i = 0; i < stack.length; i++) {
			buffer.append(stack[i].toString() + "\n");
		}

		return buffer.toString();
	}
	
	/**
	 * "logcat -d" dumps the current log buffer and exits, so the read loop ends. Lines are joined
	 * with the platform line separator. Returns null when reading or closing fails, or when the
	 * output is empty.
	 */
	private static String getLogcat() {
		StringBuilder log = new StringBuilder();
		BufferedReader reader = null;
		boolean error = false;
		String separator = null;
		try {
		    String[] command = new String[] { "logcat", "-d" };
		    Process mLogcatProc = Runtime.getRuntime().exec(command);
		    reader = new BufferedReader(new InputStreamReader(
		    		mLogcatProc.getInputStream()));
		    separator = System.getProperty("line.separator");

		    String line;
		    while ((line = reader.readLine()) != null) {
		        log.append(line);
		        log.append(separator);
		    }
		} catch (IOException e) {
		    error = true;
		} finally {
		    if (reader != null) {
		        try {
		            reader.close(); reader = null;
		        } catch (IOException e) {
		            error = true;
		        }
		    }
		}
		if (!error && log.length() > 0)
		    return log.toString();
		else
		    return null;
	}
}
