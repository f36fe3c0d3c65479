/*
 * Runs the home screen. On create it starts a background scan for the newest backup file, counts
 * launches, and sets up banner and interstitial ads unless the pro string resource is "1". It may
 * also offer a rating prompt, and it wires each menu tile to an activity started by action string.
 * Launches, ad taps and the rating choice persist in the "RateDialogPref" preferences. In the free
 * build, every fifth counted tap loads an interstitial, which the ad listener shows as soon as it
 * arrives. The static helpers wrap RxPermissions requests and pass one combined Boolean to the
 * caller's Consumer.
 */
package com.example.contactmanager;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.garvavex.velkro.R;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MainMenu extends AppCompatActivity{

	final Activity activity = this;
	/**
	 * Set in onCreate from R.string.pro. When true, no ad code runs and interstitialAd stays null.
	 */
	private boolean proVersion = false;
	/**
	 * Created only in the free build; loadInterstitialAd and showInterstitialAd assume it exists,
	 * so every caller first checks proVersion.
	 */
	private InterstitialAd interstitialAd;
	private final int adInterval = 5;
	/**
	 * In-memory copy of the "adCounter" preference, read back in onCreate only when not pro.
	 */
	private int adCounter = 0;

	/**
	 * Zero-padded fields in year-to-second order, formatted with Locale.US so digits stay ASCII;
	 * text order therefore matches time order.
	 */
	public static String getBackupTimestamp() {
		SimpleDateFormat sm = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
		return sm.format(Calendar.getInstance().getTime());
	}

	/**
	 * RxPermissions emits true only if every listed permission is granted; the callback runs after
	 * the user answers.
	 */
	public static void requestStoragePermission(final Activity activity, Consumer<Boolean> callback) {
		RxPermissions rxPermissions = new RxPermissions(activity);
		rxPermissions.request(
			Manifest.permission.WRITE_EXTERNAL_STORAGE
		).subscribe(callback);
	}

	public static void requestStorageAndContactsPermission(Activity activity, Consumer<Boolean> callback) {
		RxPermissions rxPermissions = new RxPermissions(activity);
		rxPermissions.request(
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_CONTACTS
		).subscribe(callback);
	}

	/**
	 * Used where a backup needs storage, SMS and contacts together; a single denial yields false.
	 */
	public static void requestStorageSmsContactsPermission(Activity activity, Consumer<Boolean> callback) {
		RxPermissions rxPermissions = new RxPermissions(activity);
		rxPermissions.request(
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_SMS,
			Manifest.permission.READ_CONTACTS
		).subscribe(callback);
	}

	/**
	 * The task updates the message view when it finishes; it runs again after storage access is
	 * granted for import.
	 */
	private void startLastBackupScan() {

		LastBackupTask task = new LastBackupTask(this);
		task.execute();
	}

	public static void requestSmsPermissions(Activity activity, Consumer<Boolean> callback) {

		RxPermissions rxPermissions = new RxPermissions(activity);
		rxPermissions.request(
			Manifest.permission.READ_SMS,
			Manifest.permission.RECEIVE_SMS
		).subscribe(callback);
	}
	
	public static void requestWriteContactsPermission(Activity activity, Consumer<Boolean> callback) {

		RxPermissions rxPermissions = new RxPermissions(activity);
		rxPermissions.request(
			Manifest.permission.WRITE_CONTACTS
		).subscribe(callback);
	}

	public static void requestCameraPermission(Activity activity, Consumer<Boolean> callback) {

		RxPermissions rxPermissions = new RxPermissions(activity);
		rxPermissions.request(
			Manifest.permission.CAMERA
		).subscribe(callback);
	}

	// Increment ad count
	public void incrementAdCounter(SharedPreferences prefs) {
		// Commits synchronously so the count survives restarts; callers then test adCounter %
		// adInterval.
		adCounter++;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("adCounter", adCounter);
		editor.commit();
	}

	// Load interstitial AdMob ad
	public void loadInterstitialAd() {
		// Loading is asynchronous; the listener set in onCreate shows the ad once it loads.
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
				.addTestDevice("CA8B2AD2D8AB1E795F72CB3A72FC9723")
				.addTestDevice("6C1D9AAAB0281941DC6A7AA0F322420C")
				.build();
		interstitialAd.loadAd(adRequest);
	}

	// Show loaded interstitial AdMob ad
	public void showInterstitialAd() {
		// Does nothing if no ad has finished loading yet.
		if (interstitialAd.isLoaded()) {
			interstitialAd.show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTitle(getString(R.string.app_name));
		setContentView(R.layout.activity_main);

		startLastBackupScan();

		final SharedPreferences prefs = getSharedPreferences("RateDialogPref", MODE_PRIVATE);
		// The count includes this launch, so the first launch stores 1.
		int launchCounter = prefs.getInt("launchCounter", 0) + 1; // initialized to 0
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("launchCounter", launchCounter);
		editor.commit();

		// Any value other than "1" means the free build.
		if(getString(R.string.pro).equals("1")) proVersion = true;

		// Load banner ad and set up interstitial ad
		if (!proVersion) {
			// Retrieve ad counter
			adCounter = prefs.getInt("adCounter", 0);

			// Load banner ads
			AdView adView = (AdView) findViewById(R.id.homeAdView);
			AdRequest adRequest = new AdRequest.Builder()
					.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
					.addTestDevice("CA8B2AD2D8AB1E795F72CB3A72FC9723")
					.addTestDevice("6C1D9AAAB0281941DC6A7AA0F322420C")
					.build();
			adView.loadAd(adRequest);
			adView.setVisibility(View.VISIBLE);

			// Set up interstitial
			interstitialAd = new InterstitialAd(this);
			interstitialAd.setAdUnitId(getString(R.string.interstitial_1));
			// Because onAdLoaded shows the ad immediately, every load ends in a display;
			// onAdClosed does not preload another.
			interstitialAd.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					showInterstitialAd();
				}

				@Override
				public void onAdClosed() {
				}
			});
		}

		// Show rate dialog for the 3rd, 6th, 9th, etc. launch
		boolean showRateDialog = prefs.getBoolean("showRateDialog", true);
		// With the flag still true, launches 3, 6, 9 and so on show the prompt, while 4 or 5 do
		// not. "Remind Me Later" only dismisses, so the prompt returns three launches later; only
		// "Rate Now" clears the flag.
		if (showRateDialog && launchCounter % 3 == 0) {
			final AlertDialog rateDialog = new AlertDialog.Builder(this).create();
			rateDialog.setTitle("Rate");
			rateDialog.setMessage("If you enjoyed using this app, we would really appreciate if you can leave us a rating on our Google Play Store page. Would you like to leave us a rating?");

			// "Remind Me Later" button
			rateDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Remind Me Later", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					rateDialog.dismiss();
				}
			});

			// "Rate Now" button
			rateDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Rate Now", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					rateDialog.dismiss();

					// Don't show rate dialog anymore
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("showRateDialog", false);
					editor.commit();

					// Redirect to Google Play store
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// The market: scheme opens the store listing for this app's own package name.
					intent.setData(Uri.parse("market://details?id=" + activity.getPackageName()));
					startActivity(intent);
				}
			});

			rateDialog.show();
		}

		/*
		 * Main menu buttons
		 */

		RelativeLayout ibQR = (RelativeLayout) findViewById(R.id.ibQR);
		ibQR.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Check Camera permission
				requestCameraPermission(MainMenu.this, new Consumer<Boolean>() {
					@Override
					public void accept(Boolean granted) {
						if (granted) {
							Intent intent = new Intent("com.example.contactmanager.QRActivity");
		    				startActivity(intent);
						} else {
							Toast.makeText(MainMenu.this, "Camera permission required", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		});

		RelativeLayout ibSettings = (RelativeLayout) findViewById(R.id.ibSettings);
		ibSettings.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent("com.example.contactmanager.Settings");
				// Settings receives the pro flag as the "proVersion" extra.
				intent.putExtra("proVersion", proVersion);
				startActivity(intent);
			}
		});

		RelativeLayout ibShare = (RelativeLayout) findViewById(R.id.ibShare);
		ibShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);

				String shareBody = "Fasten up your mobile data with Velkro! " + Uri.parse("https://play.google.com/store/apps/details?id=com.garvavex.velkro");
				intent.putExtra(Intent.EXTRA_TEXT, shareBody);
				intent.setType("text/*");

				startActivity(Intent.createChooser(intent, "Spread the Word"));
			}
		});

		RelativeLayout ibHelp = (RelativeLayout) findViewById(R.id.ibHelp);
		ibHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Count some ads
				if (!proVersion) {
					// Help, export, import, SMS export and archive all share this one counter.
					// With adInterval 5, the 5th, 10th, 15th counted tap loads an interstitial,
					// whichever tiles were tapped.
					incrementAdCounter(prefs);
					if (adCounter % adInterval == 0) loadInterstitialAd();
				}

				Intent intent = new Intent("com.example.contactmanager.HelpActivity");
				startActivity(intent);
			}
		});

		// Export contacts
		RelativeLayout ibExport = (RelativeLayout) findViewById(R.id.ibExport);
		ibExport.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Count some ads
				if (!proVersion) {
					incrementAdCounter(prefs);
					if (adCounter % adInterval == 0) loadInterstitialAd();
				}

				startActivity(new Intent("com.example.contactmanager.ExportContactsActivity"));
			}
		});

		// Import contacts from a file
		RelativeLayout ibImport = (RelativeLayout) findViewById(R.id.ibImport);
		ibImport.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {

				// Check Storage permission
				requestStoragePermission(MainMenu.this, new Consumer<Boolean>() {
					@Override
					public void accept(Boolean granted) {
						if (granted) {

							// Scanning again here refreshes the last-backup label, since the
							// onCreate scan may have run before storage access was granted.
							startLastBackupScan();

							// Count some ads
							if (!proVersion) {
								incrementAdCounter(prefs);
								if (adCounter % adInterval == 0) loadInterstitialAd();
							}

							Intent intent = new Intent("com.example.contactmanager.FileSelectActivity");
		    				// Tells the file chooser which backup kind to list.
		    				intent.putExtra("type", BackupType.CONTACT);
		    				startActivity(intent);
						} else {
							Toast.makeText(MainMenu.this, "Permission required", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		});

		// Export SMS messages
		RelativeLayout ibExportSMS = (RelativeLayout) findViewById(R.id.ibExportSMS);
		ibExportSMS.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Count some ads
				if (!proVersion) {
					incrementAdCounter(prefs);
					if (adCounter % adInterval == 0) loadInterstitialAd();
				}

				startActivity(new Intent("com.example.contactmanager.ExportSMSActivity"));

			}
		});

		// About dialog
		RelativeLayout ibAbout = (RelativeLayout) findViewById(R.id.ibAbout);
		ibAbout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				final Dialog about = new Dialog(MainMenu.this);
				about.requestWindowFeature(Window.FEATURE_NO_TITLE);
				about.setContentView(R.layout.about);
				about.show();
			}
		});

		// Archive apps
		RelativeLayout ibArchiveApps = (RelativeLayout) findViewById(R.id.ibArchiveApps);
		ibArchiveApps.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {

				// Check Storage permission
				requestStoragePermission(MainMenu.this, new Consumer<Boolean>() {
					@Override
					public void accept(Boolean granted) {
						if (granted) {

							// Count some ads
							if (!proVersion) {
								incrementAdCounter(prefs);
								if (adCounter % adInterval == 0) loadInterstitialAd();
							}

							startActivity(new Intent("com.example.contactmanager.ArchiveAppsActivity"));
						} else {
							// activity is this same MainMenu instance, so this is equivalent to
							// MainMenu.this.
							Toast.makeText(activity, "Permission required", Toast.LENGTH_SHORT).show();
						}
					}
				});


			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		overridePendingTransition(R.anim.activity_open_translate, R.anim.abc_fade_out);
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	protected void onResume() {
		super.onResume();
		overridePendingTransition(R.anim.abc_fade_in, R.anim.activity_close_translate);

		// getDefaultSmsPackage exists from KitKat on, so the version test must come first. The
		// warning then appears on every resume while this app is the default SMS app.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && this.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(this))) {

			AlertDialog.Builder warningDialog = new AlertDialog.Builder(this);
			warningDialog.setTitle("Warning");

			String warning = "Currently Velkro is your default messaging app. It is highly recommended that "
					+ "you change to your original messaging app. Otherwise, you will not be able to receive messages.";
			warningDialog.setMessage(warning);

			warningDialog.setPositiveButton("Help", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					Intent intent = new Intent("com.example.contactmanager.HelpActivity");
					startActivity(intent);
				}
			});

			warningDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface warningDialog, int which) {

					// This parameter shadows the outer builder of the same name; it dismisses the
					// dialog that was clicked.
					warningDialog.dismiss();
				}
			});

			/* Show the warning message */
			warningDialog.show();
		}
	}

	/**
	 * Finds the most recently modified entry in the SMS and contact backup folders off the UI
	 * thread, then shows its name and date. lastBackupFile and lastBackupTime are written in
	 * doInBackground and read in onPostExecute; AsyncTask makes those writes visible to the UI
	 * thread.
	 */
	private static class LastBackupTask extends AsyncTask<Void, Void, Void> {

		// Reference to the activity, use weak reference to prevent memory leaks
		private WeakReference<Activity> activityRef;
		long lastBackupTime;
		File lastBackupFile;

		public LastBackupTask(Activity activity) {
			this.activityRef = new WeakReference<>(activity);
		}

		protected Void scanBackupFiles(Void... param) {
			try {
				// Any exception from here down is logged and swallowed, leaving whatever was found
				// so far; before the loop that means lastBackupFile stays null and no message is
				// shown.
				ContactStore store = new ContactStore(activityRef.get());
				store.createBackupDirs();
				// Backups sit in a fixed folder under the storage root, with one subfolder per
				// BackupType label.
				String root = store.getStorageRoot() + "/Velkro/";
				File smsRoot = new File(root + BackupType.getLabel(BackupType.SMS));
				File contactRoot = new File(root + BackupType.getLabel(BackupType.CONTACT));

				ArrayList<File> files = new ArrayList<>();
				File[] smsFiles, contactFiles;

				// SMS
				smsFiles = smsRoot.listFiles();
				// Contacts
				contactFiles = contactRoot.listFiles();

				if (smsFiles != null) files.addAll(Arrays.asList(smsFiles));
				if (contactFiles != null) files.addAll(Arrays.asList(contactFiles));

				// Starting at Long.MIN_VALUE lets the first entry always win. With a strict >,
				// ties keep the earlier entry: an SMS file and a contact file both stamped 1000
				// leave the SMS file, because SMS entries are added first.
				long lastTime = Long.MIN_VALUE;

				for (File f : files) {
					Log.d("MainMenu", String.format("Scanning %s...", f));
					long time = f.lastModified();

					if (time > lastTime) {
						lastBackupFile = f;
						lastBackupTime = time;
						lastTime = time;
					}
				}

			} catch (Exception e) {
				Log.w("MainMenu", "Failed to detect last backup.");
				Log.w("MainMenu", e);
			}

			return null;
		}

		protected void showLastBackup(Void unused) {

			super.onPostExecute(unused);

			// The screen may be gone by now, with the weak reference cleared.
			if (lastBackupFile != null && activityRef.get() != null) {
				TextView message = (TextView) activityRef.get().findViewById(R.id.tvMainMenuMessage);

				// The name and date go inside font tags, which Html.fromHtml renders in the accent
				// color. The date uses the default locale's date style.
				String str = String.format("LAST BACKUP <font color=#00adf5>%s</font><br>DATE <font color=#00adf5>%s</font>",
						lastBackupFile.getName(), SimpleDateFormat.getDateInstance().format(new Date(lastBackupTime)));
				message.setText(Html.fromHtml(str));
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			return scanBackupFiles(params);
		}

		@Override
		protected void onPostExecute(Void unused) {
			showLastBackup(unused);
		}
	}
}
