package com.evsavo.fmh2016;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class fmh2016 extends Activity 
{
    private Language language;
    /**
     * The application context is stored statically so the background NDK repair task can use it
     * after this activity finishes.
     */
    public static Context local_context;
    
    //
    // Constant variables
    //
    private static final String APP_TAG = "EvsaVo";
    public static final int DIALOG_DOWNLOAD_PROGRESS = 0; //progress download box ID
    public static final int FREE_SPACE_REQUIRED = 270;
    
	
    //
    // Variables
    //
    long 		spaceToFree 				= 0;		// Free space in MB shown in the free space warning
    /**
     * Written by the download task on its worker thread and read in onPostExecute to choose
     * between the failure dialog and unpacking.
     */
    boolean		download_error				= false;	// Did the download process experience and
														// error, used by the async download task
														// to inform the post process call
	boolean		display_debug 				= false;	// Determines whether to display debug logging
	
	/**
	 * Copied from installState in onCreate. When false and a skin is installed, the download
	 * prompts are skipped.
	 */
	boolean		needs_install				= false;	// If true this requires game to be installed
	boolean		unable_to_find_disk_space	= false;	// True if there is no space available on disk
	boolean		room_to_install_pics		= false;	// True if there is room on disk also install
														// pictures
	boolean		only_install_data_zip_for_update = false;	// True if there is already a skin
															// and we are simply updating the data zip
	
	//
	// Instance references
	//
	fmh2016		instance;						// Instance pointer to self
	
	//
	// Important file pointers
	//
	File			rootDir;				//  Root directory of storage
	
	//
	// file loaction strings
	//
	public String base_directory;				// base directory
	/**
	 * Name of the finished zip. The download is first written to data.part in base_directory and
	 * renamed to this name on success.
	 */
	public String download_file_name; 			// zip file name - We store on  SD card
	public String file_url;

	// Progress dialog to display download progress
    private ProgressDialog progress_dialog;
	
	//
	// Native library loader
	//
	NativeLibLoader native_lib_loader; 	// loadNativeLibs() must be called first thing for any
        								// PISD finds symbols.
	
	AlertDialog ndk_alert; // dismissed once the NDK install task has finished
	
	
	// Screen resolution variables
	private int width;
	private int height;
	
	
	
	 /** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
		// display_debug starts false and is never set in this class, so these log lines stay off
		// unless the field is changed.
		if (display_debug)
		    android.util.Log.i(APP_TAG, "fmh2016::onCreate() - Started");
				
		download_error = false;
		
		super.onCreate(savedInstanceState);
		
		//
	    //  Load in the native libraries (.so files) now - BEFORE any native methods are called
	    //
		local_context = getApplicationContext();
		native_lib_loader = new NativeLibLoader();		// Load the libraries below
		
		// Must come before any PISDLIB call in this method. Every later native call relies on
		// these libraries being loaded.
		native_lib_loader.loadNativeLibs(local_context, this);
		
		//
		// Check that native libraries are all installed
		//
		if (native_lib_loader.is_process_completed() == false)
		{
			if (display_debug)
				android.util.Log.i(APP_TAG, "fmh2016::onCreate() - displaying NDK lib install warning dialog");
			
			this.setContentView(R.layout.splashscreen);	// Just reveal the background screen
			
			showNDKInstallWarning();	// Start a warning message saying please wait, getting ready
			
			new installNDKLibrary().execute();
		}
		else
		{
				
			//
			// Do generic PISD calls which must be called before all others
			//
			PISDLIB.PISDClearExitRequested();	// Reset the flag indicating close game wanted
			
			android.util.DisplayMetrics dm = new android.util.DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
		
			if (isTablet())
				PISDLIB.PISDSetAsTablet();
		    
		    //
		    // Check that we have network available straight away
		    //
		    int network_result = testNetworkConnection();
			// Here the native side only learns whether a connection exists. WiFi and mobile data
			// are told apart later, in startDownload.
			if (network_result == -1) // -1 represents No Connection available
				PISDLIB.PISDClearNetworkAvailable();
			else
				PISDLIB.PISDSetNetworkAvailable();
			
			ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			// 32 MB is passed to PISDSetHeapSize only when the activity manager cannot be
			// obtained.
			int memorySize = 32;
			if (am != null)
			{
				memorySize = am.getMemoryClass();
				
				if (display_debug)
				{
					android.util.Log.i(APP_TAG, "fmh2016::onCreate() - Heap Size: " + Integer.toString(memorySize) + "Mb");
					
					int native_heap_size = (int) (Debug.getNativeHeapAllocatedSize() / 1024); // in Kb
					android.util.Log.i(APP_TAG, "fmh2016::onCreate() - NDK Memory Usage: " + Integer.toString(native_heap_size)  + "Mb");
					
					native_heap_size = (int) (Debug.getNativeHeapSize() / 1024); // in Kb
					android.util.Log.i(APP_TAG, "fmh2016::onCreate() - NDK Memory Size: " + Integer.toString(native_heap_size)  + "Mb");
				}
			}
			else
			{
				if (display_debug)
					android.util.Log.i(APP_TAG, "fmh2016::onCreate() - Unable to retrieve true memorySize defaulting to: " + Integer.toString(memorySize) + "Mb");
			}
			PISDLIB.PISDSetHeapSize(memorySize);
		
			// Get Android locale for language components
			java.util.Locale appLocaleSettings = java.util.Locale.getDefault();
			
			String display_language = appLocaleSettings.getDisplayLanguage();
					
			// The device's display language name selects the translation table that all dialogs
			// below read from.
			language = Language.get_instance();
			language.set_language(display_language);
			
			// prevent the screen from turning off when the game is running
			
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
			//
			// The following check simply checks whether the display width is set to some value other than
			//		-1, implying the program has been previously started
			//
			if (PISDLIB.PISDGetDisplayWidth() != -1 && PISDLIB.PISDHasStartupErrorOccurred() == 0)
			{
				//
				// Make sure resume is written down for the PISD
				//
				PISDLIB.PISDResume();
			
				if (display_debug)
					android.util.Log.i(APP_TAG, "fmh2016::OnCreate() - Program already running, jumping to main class instance");
			
				//
				// Check if the disk has woken up.
				//
				if (waitOnDiskWakeUp() == false)
				{
					if (display_debug)
						android.util.Log.i(APP_TAG, "fmh2016::OnCreate() - Disk didn't wake up, warn user and then exit");
				
					this.setContentView(R.layout.splashscreen);	// Just reveal the background screen
					displayStartupDiskIOWarning();				// Display an error message to player and then exit game
				}
				else
				{
					//
					// Blit out to screen
					//
					PISDLIB.PISDForceBlit(); 
			
					Intent nextIntent = new Intent(this, main.class);
					startActivity(nextIntent);
			
					//
					// Blit once more to ensure new screen is pushed to front screen
					//
					PISDLIB.PISDForceBlit();
			
					// terminate the old instance of the activity
					this.finish();
				}
			}
			else
			{
				if (display_debug)
					android.util.Log.i(APP_TAG, "fmh2016::onCreate() - About to check installState");
				
				// Kept only on the install path. The resume path above never sets it.
				instance = this;	// store instance to this class
			
				installState install_state = installState.getInstance();
				// This activity, not the application context, so that the download's URL signing
				// errors can show their dialog on it
				install_state.checkInstallSituation(this);
		
				if (display_debug)
					android.util.Log.i(APP_TAG, "fmh2016::onCreate() - installState checked");
			
				
				//
				// Determine screen resolution
				//
				
				// There are no universal Android methods to determine actual screen height and width
				// of a device. The following is fudge involved different hardware solutions for
				// screen height and width
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				{
				  Point size = new Point();
				  
				  // getRealSize() is the best method for getting reliable screen values
				  // such that our installation can pick up exactly the right zip file to download
				  // and not store unnecessary files on disk
				  try
				  {
					  // getRealSize includes screen areas such as system bars that the metric size
					  // can leave out. This matters because the chosen zip depends on these
					  // dimensions.
					  this.getWindowManager().getDefaultDisplay().getRealSize(size);
					  
					  width = size.x;
					  height = size.y;
				  }
				  catch (java.lang.NoSuchMethodError e)
				  {
					  width = dm.widthPixels;
					  height = dm.heightPixels;
					  android.util.Log.i(APP_TAG, "fmh2016::onCreate() - can't find getRealSize() method, use metric values");
				  }
				}
				else
				{
				  width = dm.widthPixels;
				  height = dm.heightPixels;
				}			
			
			
				if (display_debug)
					android.util.Log.i(APP_TAG, "fmh2016::onCreate() - Real Width: " + width + "   Real Height " + height);
			
				// Must run before the getters below. base_directory, download_file_name and
				// file_url are read from the strings this call sets, using the real width and
				// height found above.
				installState.set_download_file_strings(width, height, false);


				needs_install = install_state.get_needs_install();
				unable_to_find_disk_space = install_state.get_unable_to_find_disk_space();
				// Checked again now that the screen's skin is known: the pictures need more room on
				// larger skins, and checkInstallSituation ran before the skin was chosen
				room_to_install_pics = install_state.is_truck_loads_free_space(install_state.get_install_local());
				base_directory = install_state.get_install_base_dir_string();
				download_file_name = install_state.get_download_file_string();
				file_url = install_state.get_file_url();
				install_state.get_skin_check_file_string();
				only_install_data_zip_for_update = install_state.get_only_install_data_zip_for_update();
				
				// Uses the metric size rather than the real size found above. Both sides must be
				// at least 320 pixels, otherwise the game cannot run and the player is told so.
				if (dm.widthPixels >= 320 && dm.heightPixels >= 320)
				{
					//
					// If a skin is already installed. Skip splash screen
					//
					if (needs_install == false && install_state.is_skin_already_installed())
					{
						Intent nextIntent = new Intent(this, splashSi.class);
						startActivity(nextIntent);
						finish();
					
						if (display_debug)
							android.util.Log.i(APP_TAG, "fmh2016::onCreate() - Moved to next Intent (splashSi)");
					}
					else
					{
						this.setContentView(R.layout.splashscreen);
				
						if (unable_to_find_disk_space)
						{
							if (display_debug)
								android.util.Log.i(APP_TAG, "OnCreate() - no free space available");
			
							// Shown when no disk space was found. The player can quit, or retry
							// the download once the space flag is cleared.
							showFreeSpaceAlert(0);
						}
						else if (only_install_data_zip_for_update == true && install_state.is_skin_already_installed())
						{
							Intent nextIntent = new Intent(this, splashSi.class);
							startActivity(nextIntent);
							finish();
						}
						else
						{
							if (display_debug)
								android.util.Log.i(APP_TAG, "OnCreate() - about to start download");
			        
							showDownloadAlert();
						}
					}
				}
			
				//
				// Check if the device resolution is big enough for the game to run
				//
				else 
				{
					if (display_debug)
						android.util.Log.i(APP_TAG, "fmh2016::onCreate() - Device resolution too small for game to operate");
				
					this.setContentView(R.layout.splashscreen);	// Just reveal the background screen
					displayInvalidDeviceResolutionError();
				}
			}
		}
	}

	/**
	 * Handles when configuration changes such as rotation
	 * from landscape to portrait.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// No layout is rebuilt here, so rotation leaves the current dialogs and download state in
		// place.
		super.onConfigurationChanged(newConfig);
	}

	
	//
	// startDownload() - Create the install directory and start the download if a network is available
	//
	public void startDownload()
	{
		installState install_state = installState.getInstance();	// Get singleton reference
		checkAndCreateDirectory(install_state.get_install_base_dir_string());
    	
		if (display_debug)
			android.util.Log.i(APP_TAG, "startDownload() - about to testNetworkConnection()");
    	
    	int network_result = testNetworkConnection();
		if (network_result == -1) // -1 represents No Connection available
		{
			showNetworkAlert();
		}
		else  // Network available, now is a 3G or WiFi
		{
			// Mobile data asks the player before downloading, while WiFi starts the download at
			// once.
			if (network_result == 0) // 3G connection available
			{
				// Ask the player before downloading over mobile data
				showWifiAlert();
	        
			}
			else // 1 denotes WiFi
			{
				downloadFile();
			}
		}
	}
	
	//
	// downloadFile 
	//
	public void downloadFile() 
	{
		if (display_debug)
			android.util.Log.i(APP_TAG, "downloadFile() - about to execute Async download");
		
		// file_url must already match the zip chosen in the download prompt. The task reads the
		// fields at the time it runs, not the argument passed here.
		new downloadFileAsync().execute(file_url);
	}
	
	//
	// Function to test Network status - 3g, Wifi or none?
	//
	protected int testNetworkConnection() 
	{
		int result = -1; // no network, -1 represents no connection
	
		ConnectivityManager conman = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conman != null)
		{	
			// Try to detect WiFi
			boolean is_connected = false;
			NetworkInfo netInfo = conman.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (netInfo != null)
			{
				is_connected = netInfo.isConnectedOrConnecting();
				if (is_connected) // return value of test
				{
					result = 1;
					if (display_debug)
						android.util.Log.i(APP_TAG, "testNetworkConnection() - WiFi");
					return result;
				}
			}
			
			// Try to detect a mobile (3g) network
			netInfo = conman.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (netInfo != null)
			{
				is_connected = netInfo.isConnectedOrConnecting();
				if (is_connected) // return value of test
				{
		    		result = 0;
		    		if (display_debug)
		    			android.util.Log.i(APP_TAG, "testNetworkConnection() - 3g");
					return result;
				}
			}
	    
			if (display_debug)
				android.util.Log.i(APP_TAG, "testNetworkConnection() - Connection not available");
		}
		return result;
	}
	
	//
	// Used to display out of space warning, and allow the player to attempt
	// to change it, (or exit when they can't)
	//
	public void showFreeSpaceAlert(final int alertID)
	{
		if (display_debug)
			android.util.Log.i(APP_TAG, "showFreeSpaceAlert() - Called");
		
		//  Grab an AlertDialog builder.
		AlertDialog.Builder builder = new AlertDialog.Builder(fmh2016.this);
		builder.setTitle("");
		builder.setCancelable(false);
		
		// Only IDs 0 and 1 set a message. Any other ID shows a dialog with an empty title and no
		// message text.
		switch (alertID)
		{
		case 0:	// Warning to tell player that they can't keep the images and how much disk space is free
			{
				String warning_string = Language.get_instance().get_translation(0);
				// spaceToFree is shown in MB next to the translated warning text.
				builder.setMessage(String.format("%s (%dMB free)", warning_string, spaceToFree));
				break;
			}
		case 1: // attempt to acquire space and still don't have any ?
			{
				String warning_string = Language.get_instance().get_translation(1);
				builder.setMessage(warning_string);
				break;
			}
		}
		
		final String ok_button_string = Language.get_instance().get_translation(16);
		final String for_button_string = Language.get_instance().get_translation(27);
		
		//
		// Run on user interface thread to ensure success as AsyncTask returns before code has
		// executed on user interface thread
		//
		fmh2016.this.runOnUiThread(new Runnable()
		{
			public void run()
			{
				builder.setNeutralButton(ok_button_string, new  DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						fmh2016.this.finish(); // nothing to do but quit
					}
				});
		
				builder.setPositiveButton(for_button_string, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int id) 
					{
						// Clears the flag and starts the download again without re-checking free
						// space first.
						installState install_state = installState.getInstance();
						install_state.clear_unable_to_find_disk_space();
						downloadFile();
					}
				});
    	 
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}
	
	//
	// showDownloadAlert() - Display alert Dialog indicating file download required
	//
	public void showDownloadAlert()
	{
		if (display_debug)
			android.util.Log.i(APP_TAG, "showDownloadAlert() - Called");
    
		// Without room for pictures, the only choices are a data-only download or quitting.
		// Otherwise the negative button means a data-only download rather than quitting.
		if (room_to_install_pics == false)	// Basic download, data only with no pictures, as insufficient space
		{
			//  Grab an AlertDialog builder.
			AlertDialog.Builder builder = new AlertDialog.Builder(fmh2016.this);
			String title_string = Language.get_instance().get_translation(2);
			builder.setTitle(title_string);
			String message_string = Language.get_instance().get_translation(3);
			builder.setMessage(message_string);
			builder.setCancelable(false);
			
			final String confirm_button_string = Language.get_instance().get_translation(15);
			final String cancel_button_string = Language.get_instance().get_translation(17);

			//
			// Run on user interface thread to ensure success as AsyncTask returns before code has
			// executed on user interface thread
			//
			fmh2016.this.runOnUiThread(new Runnable()
			{
				public void run()
				{
					builder.setPositiveButton(confirm_button_string, new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which)
						{
							// Download without pictures
							installState install_state = installState.getInstance();
							install_state.clear_should_install_pics();
							// this should cause should_install_pics to return false.
							installState.set_download_file_strings(width, height, false);
							// The three fields must be refreshed after set_download_file_strings
							// and before startDownload. doInBackground reads base_directory,
							// download_file_name and file_url directly, so stale values would
							// fetch or save the wrong zip.
							base_directory = installState.get_install_base_dir_string();
							download_file_name = installState.get_download_file_string();
							file_url = installState.get_file_url();
							
							startDownload();
						}
					});
    	
					builder.setNegativeButton(cancel_button_string, new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) 
						{
							fmh2016.this.finish();
						}
					});
	     
					AlertDialog alert = builder.create();
					alert.show();
				}
			});
		}
		else	// Full download with pictures offered, as sufficient free space exists
		{
			//  Grab an AlertDialog builder.
			AlertDialog.Builder builder = new AlertDialog.Builder(fmh2016.this);
			String title_string = Language.get_instance().get_translation(2);
			builder.setTitle(title_string);
			String message_string = Language.get_instance().get_translation(33);
			builder.setMessage(message_string);
			builder.setCancelable(false);
		
			final String confirm_button_string = Language.get_instance().get_translation(34);
			final String cancel_button_string = Language.get_instance().get_translation(35);

			//
			// Run on user interface thread to ensure success as AsyncTask returns before code has
			// executed on user interface thread
			//
			fmh2016.this.runOnUiThread(new Runnable()
			{
				public void run()
				{
					builder.setPositiveButton(confirm_button_string, new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) 
						{
							// Download with pictures
							installState install_state = installState.getInstance();
							install_state.set_should_install_pics();
							installState.set_download_file_strings(width, height, true); // this will set the download file string to the one with pictures included
							base_directory = installState.get_install_base_dir_string();
							download_file_name = installState.get_download_file_string();
							file_url = installState.get_file_url();
							if (display_debug)
							{
								android.util.Log.i(APP_TAG, "downloadFile() - download file name");
								android.util.Log.i(APP_TAG, download_file_name);
							}
							startDownload();	// Redirect to download with pictures
						}
					});
					
					// Declining the pictures still downloads. It switches to the data-only zip
					// instead of closing the game.
					builder.setNegativeButton(cancel_button_string, new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) 
						{
							// Download without pictures
							installState install_state = installState.getInstance();
							install_state.clear_should_install_pics();
							// this should cause should_install_pics to return false.
							installState.set_download_file_strings(width, height, false);
							base_directory = installState.get_install_base_dir_string();
							download_file_name = installState.get_download_file_string();
							file_url = installState.get_file_url();
							
							startDownload();
						}
					});
    	 
					AlertDialog alert = builder.create();
					alert.show();
				}
			});
		}
	}
    
	//
	// showNetworkAlert() - Display a network down alert
	//
	public void showNetworkAlert()
	{
		if (display_debug)
			android.util.Log.i(APP_TAG, "showNetworkAlert() - Called");
    
		AlertDialog.Builder builder = new AlertDialog.Builder(fmh2016.this);
		String title_string = Language.get_instance().get_translation(4);
		builder.setTitle(title_string);
		String message_string = Language.get_instance().get_translation(5);
		builder.setMessage(message_string);
		builder.setCancelable(false);
		
		final String ok_button_string = Language.get_instance().get_translation(16);
		
		//
		// Run on user interface thread to ensure success as AsyncTask returns before code has
		// executed on user interface thread
		//
		fmh2016.this.runOnUiThread(new Runnable()
		{
			public void run()
			{
				builder.setNeutralButton(ok_button_string, new  DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						fmh2016.this.finish(); // nothing to do but quit
					}
				});
    
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}
	
	//
	// showWifiAlert() - show an alert indicating not on WiFi, check if they want to continue
	//
	public void showWifiAlert()
	{
		if (display_debug)
			android.util.Log.i(APP_TAG, "showWifiAlert() - Called");
    
		AlertDialog.Builder builder = new AlertDialog.Builder(fmh2016.this);
		String title_string = Language.get_instance().get_translation(18);
		builder.setTitle(title_string);
		String message_string = Language.get_instance().get_translation(19);
		builder.setMessage(message_string);
		builder.setCancelable(false);
		
		final String continue_button_string = Language.get_instance().get_translation(20);
		final String cancel_button_string = Language.get_instance().get_translation(17);
		
		//
		// Run on user interface thread to ensure success as AsyncTask returns before code has
		// executed on user interface thread
		//
		fmh2016.this.runOnUiThread(new Runnable()
		{
			public void run()
			{
				builder.setPositiveButton(continue_button_string, new  DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						downloadFile();
					}
				});
	
				builder.setNegativeButton(cancel_button_string, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						fmh2016.this.finish();
					}
				});
    
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}
	
	//
	// ShowFailureAlert() - Show an alert indicating that the downloadFile() async function
	// has failed
	//
	public void showFailureAlert()
	{
		if (display_debug)
			android.util.Log.i(APP_TAG, "showFailureAlert() - Called");
   
		AlertDialog.Builder builder = new AlertDialog.Builder(fmh2016.this);
		
		String title_string = Language.get_instance().get_translation(6);
		builder.setTitle(title_string);
		String message_string = Language.get_instance().get_translation(7);
		builder.setMessage(message_string);
		builder.setCancelable(false);
		
		final String retry_button_string = Language.get_instance().get_translation(21);
		final String cancel_button_string = Language.get_instance().get_translation(17);
		
		//
		// Run on user interface thread to ensure success as AsyncTask returns before code has
		// executed on user interface thread
		//
		fmh2016.this.runOnUiThread(new Runnable()
		{
			public void run()
			{
				builder.setPositiveButton(retry_button_string, new  DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						downloadFile(); 	// Attempt re-download
					}
				});
				builder.setNegativeButton(cancel_button_string, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						fmh2016.this.finish();
					}
				});
    
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}
	
	//
	// showNDKInstallWarning() - Show an alert warning of NDK lib install
	//
	public void showNDKInstallWarning()
	{
		if (display_debug)
			android.util.Log.i(APP_TAG, "showNDKInstallWarning() - Called");
   
		AlertDialog.Builder builder = new AlertDialog.Builder(fmh2016.this);
		
		String title_string = "Installing required NDK component";
		builder.setTitle(title_string);
		String message_string = "Please wait required NDK component installing";
		builder.setMessage(message_string);
		builder.setCancelable(false);
		
		ndk_alert = builder.create();
		ndk_alert.show();
	}

	//
	// checkAndCreateDirectory() method accepts a string which denotes
	// the path to a folder such as /EvsaVo/FM012/
	// This method checks if the path exists, and if it doesn't
	// it creates it. This avoids exceptions being caused when we create a
	// stream and then try and write into a directory that doesn't exists
	//
	public void checkAndCreateDirectory(final String directory_name)
	{
		File directory = new File(directory_name);
    
		if (!directory.exists())
		{	
			directory.mkdirs();
		}
	}
	
	//
	// Show Dialog box to inform user during download
	//
	public void showDialog()
	{
	   	if (display_debug)
	   		android.util.Log.i(APP_TAG, "showDialog() - Called");
	   	
	   	// Grab a Dialog builder.
	   	progress_dialog = new ProgressDialog(fmh2016.this);
	   	String message_string = Language.get_instance().get_translation(8);
		progress_dialog.setMessage(message_string);
		progress_dialog.setIndeterminate(false);
		progress_dialog.setMax(100);
		progress_dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progress_dialog.setCancelable(false);
		progress_dialog.show();
	}
		
	//
	// This is the async task which downloads the zip file composed of disk activity
	// and image files.
	// It is started from downloadFile()
	//
	class downloadFileAsync extends AsyncTask<String, String, String> 
	{
		@Override
		protected void onPreExecute() 
		{
			// Reset on every run so that a retry from the failure dialog does not inherit the
			// previous attempt's error.
			download_error = false;	// assume success until we find out otherwise
			
			super.onPreExecute();

			showDialog();
		}

		@Override
		protected String doInBackground(String... aurl) 
		{
			try
			{
				if (display_debug)
				android.util.Log.i(APP_TAG, "doInBackground() - Connecting to: " + file_url);
			
				// declare file name here
				String tmp_download_name = "data.part";
			
				File download_file = new File(base_directory, tmp_download_name); // File to download to (its length is used to resume the download)
				File complete_file = new File(base_directory, download_file_name);
				
				if (complete_file.getParentFile().exists() == false)
				{
					complete_file.getParentFile().mkdirs();
					if (display_debug)
						android.util.Log.i(APP_TAG, "doInBackground() - making parent directory");
				}
				
				// Removing an earlier copy of the finished zip lets the rename of data.part onto
				// this name go through. Without it a stale file could block the rename, which
				// would be reported as a download error.
				if (complete_file.exists() == true)
				{
					complete_file.delete();
					if (display_debug)
						android.util.Log.i(APP_TAG, "doInBackground() - deleted existing instance of file");
				}
			
				// Append mode keeps the bytes of an earlier interrupted attempt. The Range header
				// below takes its start from this same file's length, so the two must keep
				// pointing at the same data.part file.
				FileOutputStream output_file = new FileOutputStream(download_file, true);	// create in append mode
				if (display_debug)
					android.util.Log.i(APP_TAG, "doInBackground() - output stream created");
			
				URL url = new URL(installState.get_file_signed_url(file_url));
				HttpURLConnection connection =(HttpURLConnection) url.openConnection();
				connection.setRequestMethod("GET");

				// Asks the server to resume at the byte after whatever data.part already holds.
				// For example, a 4096-byte partial file sends "bytes=4096-", so only the rest of
				// the zip is fetched and appended.
				connection.setRequestProperty("Range", "bytes=" + download_file.length() + "-");

				connection.connect();
				
				// A server that ignores the range sends the whole zip (200, not 206), so data.part
				// starts again rather than having the whole zip appended to its earlier bytes.
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
				{
					output_file.getChannel().truncate(0);
				}
			
				if (display_debug)
				{
					android.util.Log.i(APP_TAG, "doInBackground() - Download target file: (" + 
				 			   base_directory + ") " + download_file_name);
				}
				InputStream in = connection.getInputStream();
			if (display_debug)
				android.util.Log.i(APP_TAG, "doInBackground() - input stream created");
           
			byte data[] = new byte[1024];

			long download_file_size = download_file.length();
	        long file_size = connection.getContentLength();
	        // Progress is measured against the whole file, not just this response. For example,
	        // 300 bytes already on disk plus a content length of 700 gives 1000. After 200 more
	        // bytes, total is 500 and the bar shows 500*100/1000 = 50.
	        long whole_file_size = download_file_size + file_size;
	        long total = download_file_size;

			int count;

			// With a zero content length nothing is read. Execution still reaches the rename
			// below, so an empty response is treated as a completed download.
			if (file_size != 0)
			{
				while ((count = in.read(data, 0, 1024)) > 0) 
				{
					total += count;

					// publishing the progress....
					// After this onProgressUpdate will be called   
					
					int progress_report = (int) (total*100/(float)whole_file_size);

					if (display_debug)
						android.util.Log.i(APP_TAG, "progress bar: " + progress_report 
										+ "(total - " + (100*total) + ", length - " + whole_file_size);

					publishProgress(String.valueOf(progress_report));
					output_file.write(data, 0, count);
				}
			} else {
				android.util.Log.i(APP_TAG, "doInBackground() - nothing to download");
			}

			// The streams and connection are closed only on this path. An exception skips straight
			// to the handlers below.
			in.close();
			output_file.close();
                
			connection.disconnect();
       
			// Download was completed satisfactorily, rename it as not .part file
                
			if (download_file.renameTo(complete_file))
			{
				if (display_debug)
					android.util.Log.i(APP_TAG, "doInBackground() - Download completed ok");
        	 
				download_error = false;	// this step succeeded
			}
			else
			{
				android.util.Log.i(APP_TAG, "download_file() - cannot rename file.");
				download_error = true;
			}
			
			} //try 
			catch (java.lang.NullPointerException e) 
			{
				if (display_debug)
				{
					android.util.Log.i(APP_TAG, "doInBackground() - NULL POINTER Exception occurred -");
					if (e.getMessage() != null)
					{
						android.util.Log.i(APP_TAG, e.getMessage());
					}
				}
				// Every caught failure sets the error flag, so onPostExecute offers a retry that
				// resumes from the partial file.
				download_error = true;
			}
			catch (java.io.FileNotFoundException e) 
			{
				if (display_debug)
				{
					android.util.Log.i(APP_TAG, "doInBackground() - FILE NOT FOUND Exception occurred -");
					if (e.getMessage() != null)
					{
						android.util.Log.i(APP_TAG, e.getMessage());
					}
				}
				download_error = true;
			}
			catch (java.io.IOException e) 
			{
				if (display_debug)
				{
					android.util.Log.i(APP_TAG, "doInBackground() - IO Exception occurred -");
					if (e.getMessage() != null)
					{
						android.util.Log.i(APP_TAG, e.getMessage());
					}
				}
			download_error = true;
			} 
			catch (Exception e) 
			{
				if (display_debug)
				{
					android.util.Log.i(APP_TAG, "doInBackground() - Exception occurred -");
					if (e.getMessage() != null)
					{
						android.util.Log.i(APP_TAG, e.getMessage());
					}
				}
				download_error = true;
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(String... progress) 
  		{
   			if (display_debug)
   				android.util.Log.d(APP_TAG, progress[0]);
   			
   			// The value is the percentage built in doInBackground, which stays within the 0 to 100
   			// range set by setMax.
   			progress_dialog.setProgress(Integer.parseInt(progress[0]));
   			final String message_string = Language.get_instance().get_translation(8);
   			progress_dialog.setMessage(message_string);
  		}
  
		@Override
		protected void onPostExecute(String unused) 
		{
			fmh2016.this.runOnUiThread(new Runnable()
			{
				public void run()
				{
					//  Only dismiss the dialog if it is visible.
					if( progress_dialog != null && progress_dialog.isShowing())
					{
						progress_dialog.dismiss();
					}
				}
			});  //end runOnUiThread

			// download_error is written in doInBackground on the worker thread. AsyncTask runs
			// onPostExecute only after doInBackground returns, so the final value is visible here.
			if (download_error)
			{
				// Download failed
				if (display_debug)
					android.util.Log.i(APP_TAG, "onPostExecute() - download failed");				

				showFailureAlert();
			}
			else
			{
				// Successful download
				if (display_debug)
					android.util.Log.i(APP_TAG, "onPostExecute() - download completed");
				
				installState install_state = installState.getInstance();	// Get singleton reference
				// Must be recorded before splashSi starts, so the next screen finds that the new
				// zip still has to be unpacked.
				install_state.set_unpack_download_required();
				
				if (display_debug)
					android.util.Log.i(APP_TAG, "onPostExecute() - unpack required set");
				
				Intent nextIntent = new Intent(fmh2016.this, splashSi.class);
				startActivity(nextIntent);
				
				// terminate the old instance of the activity
				fmh2016.this.finish();
			}  
		}
	}	
	
	//
	// ASync task executed to repair the NDK library install
	//
	class installNDKLibrary extends AsyncTask<String, String, String> 
	{
		/**
		 * Set in doInBackground and read in onPostExecute to decide whether return_server is
		 * started.
		 */
		boolean install_completed = false;
	   
		@Override
		protected void onPreExecute() 
		{

		}

		@Override
		protected String doInBackground(String... aurl) 
		{
			try
			{
				// repairInstall runs on the worker thread while the NDK warning stays on screen.
				// Any exception is treated as a failed install.
				install_completed = native_lib_loader.repairInstall(local_context);
			} 
			catch (java.lang.NullPointerException e) 
			{
				if (display_debug)
				{
					android.util.Log.i(APP_TAG, "NativeLibLoader::doInBackground() - NULL POINTER Exception occurred -");
					if (e.getMessage() != null)
					{
						android.util.Log.i(APP_TAG, e.getMessage());
					}
				}
				install_completed = false;
			}
			catch (Exception e) 
			{
				if (display_debug)
				{
					android.util.Log.i(APP_TAG, "NativeLibLoader::doInBackground() - Exception occurred -");
					if (e.getMessage() != null)
					{
						android.util.Log.i(APP_TAG, e.getMessage());
					}
				}
				install_completed = false;
			} 
			return null;
		}

		@Override
		protected void onPostExecute(String unused) 
		{
			if (install_completed)
			{
				if (display_debug)
					android.util.Log.i(APP_TAG, "NativeLibLoader::Thread::run() - install completed");
			}
			else
			{
				android.util.Log.i(APP_TAG, "NativeLibLoader::Thread::run() - Problem with install, aborting");
			}
			
			//  Only dismiss the dialog if it is visible.
			fmh2016.this.runOnUiThread(new Runnable()
			{
				public void run()
				{
					// The NDK warning exists only on the repair path. The null check guards any
					// other route into this task.
					if( ndk_alert != null && ndk_alert.isShowing())
					{
						ndk_alert.dismiss();
					}
				}
			});  //end runOnUiThread
			
			if (install_completed)
			{
				// return_server is started only after a successful repair. A failed repair just
				// closes the game.
				Intent nextIntent = new Intent(fmh2016.this, return_server.class);
				startActivity(nextIntent); 
			}
			
	                   
			// Runs whether or not the repair worked. On failure the activity simply closes with
			// nothing started after it.
			fmh2016.this.finish();  	// Finish off the current activity
		}
	}
	
	 /**
     * Polls whether the OS has woken up the install disk, waiting on a
     * half second timer thread between polls; returns whether it woke up
     */
    public boolean waitOnDiskWakeUp()
    {        	
    	installState install_state = installState.getInstance();
    	
    	// Polls the install disk at most 100 times and stops at the first poll that reports it
    	// awake.
    	for (int i = 0; i < 100; i++)
    	{
    		if (install_state.is_install_disk_awake())
    		{
    			break;
    		}
    	
	    	// Each poll that finds the disk still asleep starts a new thread that sleeps for half
	    	// a second.
	    	Thread timer_thread = new Thread()
	    	{
				public void run()
				{
					try
					{
						sleep(500);	// 1/2 Second
					} catch(InterruptedException e) 
					{
						e.printStackTrace();
					}
				}
			};
			
			timer_thread.start();
			try
			{
				timer_thread.join();	// wait out the half second before polling again
			} catch(InterruptedException e)
			{
				e.printStackTrace();
			}
    	}
    	
    	// False when the disk is still asleep after the polls, so that onCreate shows the disk I/O
    	// warning.
    	return install_state.is_install_disk_awake();
    }
    
    /**
     * Tells the player that the OS has had an I/O error when trying to allocate
     * file space
     */
    public void displayStartupDiskIOWarning() 
    {        	
    	AlertDialog alertDialog = new AlertDialog.Builder(fmh2016.this).create();

    	String title_string = Language.get_instance().get_translation(24);
    	alertDialog.setTitle(title_string);
    	
    	String message_string = Language.get_instance().get_translation(25);
    	alertDialog.setMessage(message_string);
    	
    	final String ok_button_string = Language.get_instance().get_translation(16);

		// Run on main UI thread
		this.runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				alertDialog.setButton(ok_button_string, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						// System.exit ends the whole process, not just this activity. The next
						// launch therefore starts with fresh native state, where the display width
						// check sends it down the full install path.
						fmh2016.this.finish(); // nothing to do but quit
						System.exit(0);
					}
				});
				
				alertDialog.show();
			}
		});	// runOnUiThread()
    }
    
    /**
     * Tells the player that the device resolution is too small for the game
     */
    public void displayInvalidDeviceResolutionError() 
    {        	
    	AlertDialog alertDialog = new AlertDialog.Builder(fmh2016.this).create();

    	String title_string = Language.get_instance().get_translation(11);
    	alertDialog.setTitle(title_string);
    	
    	String message_string = Language.get_instance().get_translation(26);
    	alertDialog.setMessage(message_string);
    	
    	final String ok_button_string = Language.get_instance().get_translation(16);

		// Run on main UI thread
		this.runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				alertDialog.setButton(ok_button_string, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						fmh2016.this.finish(); // nothing to do but quit
						System.exit(0);
					}
				});	// setButton()
				
				alertDialog.show();
			}
		});	// runOnUiThread()
    }
    
    /*
     * Determines whether the system is a tablet, based on the physical screen diagonal
     */
	public boolean isTablet()
	{
		boolean isTablet = false;

		try
		{
			android.util.DisplayMetrics dm = new android.util.DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);

			// Pixel size divided by dots per inch gives the physical size in inches. For example,
			// 1080 x 1920 at 440 dpi gives about 2.45 x 4.36 inches, a diagonal near 5.0. That is
			// not over 6.0, so the device is not a tablet.
			float screenWidth = dm.widthPixels / dm.xdpi;
			float screenHeight = dm.heightPixels / dm.ydpi;

			if (Math.sqrt(Math.pow(screenWidth, 2) + Math.pow(screenHeight, 2)) > 6.0)
			{
				isTablet = true;
			}
		}
		catch (Throwable t)
		{
			android.util.Log.i(APP_TAG, "isTablet() - Failed to compute screen size", t);
		}

		return isTablet;
	}
   
}
