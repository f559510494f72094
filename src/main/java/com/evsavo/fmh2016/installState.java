/*
 * Decides where the game's downloadable skin data lives and whether it still has to be downloaded,
 * unpacked or updated, and keeps that decision in one process-wide singleton.
 * checkInstallSituation must run first: it stores the Context that almost every other method
 * reads, probes marker files on external and then internal storage, checks free space, and fixes
 * install_local, needs_install and the two directory paths. set_download_file_strings then picks a
 * skin zip name and URL from the screen size, get_file_signed_url may pass that URL through
 * license signing, and attemptInstall unpacks the downloaded zip into the chosen folder and writes
 * the marker files that make later checks report the install as complete. Paths, URLs and file
 * names are static while most status flags are instance fields, so every caller shares the same
 * state.
 */
package com.evsavo.fmh2016;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class installState
{
	///////////////////////////////////////////////////////////////////////
	// Class globals
	//
	private static final String APP_TAG				= "FMH2016";
	/**
	 * Only gates the verbose Log.i calls; the unconditioned Log.i and Log.e calls are written
	 * whatever its value.
	 */
	private static boolean display_debug			= false;
	/**
	 * Static, but written only by the instance methods checkInstallSituation and attemptInstall,
	 * so the static getter reports whatever the singleton last decided.
	 */
	static boolean	needs_install					= false;
	/**
	 * Set to "/" plus the package name on each checkInstallSituation call; until then it is empty,
	 * so any path built earlier points at the storage root itself rather than the package
	 * subfolder.
	 */
	private static String INSTALL_DIR				= "";
	/**
	 * Holds the storage root (files dir or external files dir) without INSTALL_DIR; the skin check
	 * file paths append INSTALL_DIR to it, while install_base_dir_location already includes it.
	 */
	static String install_dir_location;
	static String install_base_dir_location;
	
	/**
	 * Name of the marker file that records which skin is installed; set_download_file_strings
	 * replaces it, and is_truck_loads_free_space reads it to size the pics download.
	 */
	static String skin_check_file_string			= "sd_installed.txt";
	/**
	 * When this file is present in the package folder, the is_app_installed_* checks with
	 * check_for_update_marker set treat the current update's data as installed.
	 */
	static String UPDATE_MARKER_FILE_NAME			= "fmm2016_update2.txt";
	static String UPDATE_ONE_MARKER_FILE_NAME		= "fmm2016_update1.txt";
	private static boolean needs_1080p_skin			= false;
	private boolean display_install_debug			= false;
	/**
	 * Set by checkInstallSituation when no storage passes is_ample_free_space; in that case
	 * needs_install is still true.
	 */
	boolean unable_to_find_disk_space				= false;
	/**
	 * True selects getFilesDir as the storage root, false selects getExternalFilesDir(null); every
	 * path builder in this class branches on it.
	 */
	boolean install_local							= false;
	
	static String file_url;
	static String download_file_string;
	
	/**
	 * Threshold for is_ample_free_space; the test is strictly greater, so exactly 110 MB free is
	 * not enough.
	 */
	private final int INSTALL_SPACE_REQUIRED_MB		= 110;
	/**
	 * Default pics requirement, used when the skin marker name is empty or matches none of the
	 * names is_truck_loads_free_space recognises, such as the default sd_installed.txt.
	 */
	private final int LOADSA_MB						= 180;
	private static installState instance			= null;
	/**
	 * Replaced on every checkInstallSituation call; display_critical_error casts it to Activity,
	 * so the Context passed there must be an Activity before any error dialog can be shown.
	 */
	private static Context this_context				= null;
	
	/**
	 * Becomes true at the end of a full checkInstallSituation pass and enables that method's early
	 * exit on later calls.
	 */
	private boolean setup							= false;
	private boolean install_completed				= false;
	private boolean unable_to_install				= false;
	/**
	 * attemptInstall extracts the zip only while this is set, and it is cleared after a successful
	 * install.
	 */
	private boolean unpack_download_required		= false;
	
	private boolean should_install_pics				= false;
	/**
	 * Only ever set to true, after the storage choice in checkInstallSituation, and never cleared,
	 * so once room was found it stays true for the life of the process.
	 */
	private boolean is_room_to_install_pics			= false;
	
	private boolean is_fresh_install				= false;
	
	/**
	 * Only assigned here; while true the update marker checks are active and attemptInstall writes
	 * the update marker, and when false the check_for_update_* methods log and return true.
	 */
	private boolean this_is_an_update				= true;
	/**
	 * checkInstallSituation keeps this true only when it was already true on entry and the data
	 * folder is present without the update marker; the branch with no mounted external storage
	 * leaves it untouched.
	 */
	private	boolean needs_data_zip_install_only		= false;
	
	/**
	 * Private so that instances come only from getInstance.
	 */
	private installState()
	{
	}

	public boolean get_unpack_download_required()
	{
		return unpack_download_required;
	}
	
	public void set_unpack_download_required()
	{
		unpack_download_required = true;
	}
	
	public void clear_unpack_download_required()
	{
		unpack_download_required = false;
	}

	public boolean get_install_local()
	{
		return install_local;
	}
	
	public static boolean get_needs_install()
	{
		return needs_install;
	}
	
	public void clear_unable_to_find_disk_space()
	{
		unable_to_find_disk_space = false;
	}
	
	public boolean get_unable_to_find_disk_space()
	{
		return unable_to_find_disk_space;
	}
	
	public static String get_install_dir_string()
	{
		return install_dir_location;
	}
	
	public static String get_install_base_dir_string()
	{
		return install_base_dir_location;
	}
	
	public boolean isSetup()
	{
		return setup;
	}
	
	public boolean was_install_completed()
	{
		return install_completed;
	}
	
	public boolean was_unable_to_install()
	{
		return unable_to_install;
	}
	
	public static String get_download_file_string()
	{
		return download_file_string;
	}
	
	public static String get_skin_check_file_string()
	{
		return skin_check_file_string;
	}
	
	public static String get_file_url()
	{
		return file_url;
	}
	
	public boolean get_should_install_pics()
	{
		return should_install_pics;
	}
	
	public void set_should_install_pics()
	{
		should_install_pics = true;
	}
	
	public void clear_should_install_pics()
	{
		should_install_pics = false;
	}
	
	public boolean get_is_room_to_install_pics()
	{
		return is_room_to_install_pics;
	}
	
	public boolean get_only_install_data_zip_for_update()
	{
		return needs_data_zip_install_only;
	}
	
	public boolean get_is_fresh_install()
	{
		return is_fresh_install;
	}
	
	public void clear_is_fresh_install()
	{
		is_fresh_install = false;
	}
	
	/**
	 * Shown on the activity that fmh2016 hands checkInstallSituation before its download. The
	 * dialog is built on the UI thread and cannot be dismissed by back or outside touches.
	 */
	public static void display_critical_error( final String title, final String message)
	{
		((Activity) this_context).runOnUiThread(new Runnable()
		{
			@Override public void run()
			{	
				AlertDialog.Builder alert_builder = new AlertDialog.Builder(this_context);
				alert_builder.setTitle(title);
				alert_builder.setMessage(message);
				alert_builder.setCancelable(false);
		        AlertDialog error_alert = alert_builder.create();
		        error_alert.show();
			}
		});
	}
	
	/**
	 * Returns element 0 of a one-element array after PresignedUrl.sign has run, so whatever sign
	 * leaves in that slot is what the caller gets; with FMGlobals.check_license off the URL comes
	 * back unchanged.
	 */
	public static String get_file_signed_url(String url)
	{
		String[] download_urls = { url };
		
		if (FMGlobals.check_license)
		{
			PresignedUrl url_transform = new PresignedUrl(this_context, "http://license.example/sign.php");

			int status = url_transform.sign(download_urls);
			// The device ID is read so either error message can include it, formatted through
			// translation 39.
			String android_id = Settings.Secure.getString(this_context.getContentResolver(), Settings.Secure.ANDROID_ID);
			
			if (display_debug)
			{
				Log.i(APP_TAG, "URL sign server returned code " + status);
				Log.i(APP_TAG, "URLs: " + download_urls.toString());
			}
			
			// Status 3 shows translation 37 and any other non-zero status shows translation 38
			// with the status appended, e.g. status 5 gives message, space, ID text, then " *5";
			// in every case the method still returns the URL.
			if (status == 3)
			{
				String title_string = Language.get_instance().get_translation(6);
				String message_string = Language.get_instance().get_translation(37);
				String android_id_message = String.format(Language.get_instance().get_translation(39), android_id);
				display_critical_error( title_string, message_string + " " + android_id_message);
			}
			else if (status != 0)
			{
				String title_string = Language.get_instance().get_translation(6);
				String message_string = Language.get_instance().get_translation(38);
				String android_id_message = String.format(Language.get_instance().get_translation(39), android_id);
				display_critical_error( title_string, message_string + " " + android_id_message + " *" + status );
			}
		}

		return download_urls[0];
	}
	
	
	///////////////////////////////////////////////////////////////////////
	// Installation and Storage Logic
	//
	public static synchronized installState getInstance()
	{
		// synchronized so two concurrent first calls cannot create two instances; the other
		// methods are not synchronized.
		if (instance == null) instance = new installState();

		return instance;
	}
	

	/**
	 * Recomputes storage placement and install need, preferring in order: data already on
	 * external, data already on internal, external with room, internal with room, and finally
	 * external flagged as having no space.
	 */
	public void checkInstallSituation(Context context)
	{
		this_context = context;
		// Example: package com.evsavo.fmh2016 gives INSTALL_DIR "/com.evsavo.fmh2016", appended to
		// either storage root.
		INSTALL_DIR = "/" + context.getPackageName();
		
		// The early exit needs a previous full pass plus no failed install and no pending install;
		// otherwise unable_to_install is reset and the whole decision is made again.
		if(isSetup())
		{
			// Can blow through here early fast
			if ((was_unable_to_install() == false) && (get_needs_install() == false))
			{
				if(display_debug) Log.i(APP_TAG, "installState::checkInstallSituation() - already initialised, early exit");
				return;
			}
			else
			{
				unable_to_install = false;
			}
		}

		if(display_debug) Log.i(APP_TAG, "installState::checkInstallSituation() called");
		
		// Path we decide to go down is based on SDCard availability
		if(is_external_storage() == true)
		{
			if(display_debug) Log.i(APP_TAG, "installState::checkInstallSituation() - Not installed on internal card - external storage present");
			
			// External SD Card is present, so check it for installed skins first
			if(is_app_installed_externally(false))
			{
				if(display_debug) Log.i(APP_TAG, "installState::checkInstallSituation() - External Storage Found (already present)");
				
				if(this_is_an_update) 
				{
					// For an update, being installed also requires the update marker; without it
					// needs_install is set and the same external location is kept.
					if(is_app_installed_externally(true))
					{
						needs_install = false;
						install_local = false;
						unable_to_find_disk_space = false;
						needs_data_zip_install_only = false;
					}
					else
					{
						// The first call here is already known to be true from the outer test, so
						// the choice rests only on the needs_data_zip_install_only value on entry.
						if(is_app_installed_externally(false) && needs_data_zip_install_only)
						{
							needs_install = true;
							install_local = false;
							unable_to_find_disk_space = false;
							needs_data_zip_install_only = true;
						}
						else
						{
							needs_install = true;
							install_local = false;
							unable_to_find_disk_space = false;
							needs_data_zip_install_only = false;
						}
					}					
				}
				else
				{
					needs_install = false;
					install_local = false;
					unable_to_find_disk_space = false;
					needs_data_zip_install_only = false;
				}		
			}
			else if(is_app_installed_internally(false))
			{
				if(display_debug) Log.i(APP_TAG, "installState::checkInstallSituation() - Using Internal Storage (already present)");
				
				if(this_is_an_update) 
				{
					// Same update logic as the external case, applied to the package folder under
					// getFilesDir.
					if(is_app_installed_internally(true))
					{
						needs_install = false;
						install_local = true;
						unable_to_find_disk_space = false;
						needs_data_zip_install_only = false;
					}
					else
					{
						if(is_app_installed_internally(false) && needs_data_zip_install_only)
						{
							needs_install = true;
							install_local = false;
							unable_to_find_disk_space = false;
							needs_data_zip_install_only = true;
						}
						else
						{
							needs_install = true;
							install_local = true;
							unable_to_find_disk_space = false;
							needs_data_zip_install_only = false;
						}
					}
				}
				else
				{
					needs_install = false;
					install_local = true;
					unable_to_find_disk_space = false;
					needs_data_zip_install_only = false;
				}
			}
			else if(is_ample_free_space(false))
			{
				if(display_debug) Log.i(APP_TAG, "installState::checkInstallSituation() - Using External Storage (ample space)");
				needs_install = true;
				install_local = false;		
				unable_to_find_disk_space = false;
				needs_data_zip_install_only = false;
			}
			else if(is_ample_free_space(true))
			{
				if(display_debug) Log.i(APP_TAG, "installState::checkInstallSituation() - Using Internal Storage (ample space)");
				needs_install = true;
				install_local = true;
				unable_to_find_disk_space = false;
				needs_data_zip_install_only = false;
			}
			else
			{
				// Neither location passed the space check: needs_install is still set, external is
				// targeted, and unable_to_find_disk_space lets callers report the problem.
				if(display_debug) Log.i(APP_TAG, "installState::checkInstallSituation() - Big Problems, no free space anywhere?");
				needs_install = true;
				install_local = false;
				unable_to_find_disk_space = true;
				needs_data_zip_install_only = false;
			}
			
		}
		else
		{
			// Internal SD card is only option
			if(is_app_installed_internally(false))
			{
				if(display_debug) Log.i(APP_TAG, "installState::checkInstallSituation() - Using Internal Storage (already present)");
				
				if(this_is_an_update) 
				{
					if(is_app_installed_internally(true))
					{
						needs_install = false;
						install_local = true;
						unable_to_find_disk_space = false;
					}
					else
					{
						needs_install = true;
						install_local = true;
						unable_to_find_disk_space = false;
					}
				}				
				else
				{
					needs_install = false;
					install_local = true;	
					unable_to_find_disk_space = false;
				}				
			}
			else if(is_ample_free_space(true))
			{
				if(display_debug) Log.i(APP_TAG, "installState::checkInstallSituation() - Using Internal Storage");
				needs_install = true;
				install_local = true;
				unable_to_find_disk_space = false;
			}
			else
			{
				// Even with no room the target is internal and needs_install stays true, with
				// unable_to_find_disk_space set for callers to react to.
				if(display_debug) Log.i(APP_TAG, "installState::checkInstallSituation() - Big Problems, no disk at all ... how did the app boot?");
				needs_install = true;
				install_local = true;
				unable_to_find_disk_space = true;
			}
		}
		
		// Now check for room to install the large pics zip file
		if(is_truck_loads_free_space(install_local)) is_room_to_install_pics = true;
		
		// Resolve the actual storage and install paths
		File root_install_storage_folder;
		File root_storage_folder;
		// Paths are resolved after the pics room check so both follow the same install_local
		// value.
		if(get_install_local())
		{
			root_install_storage_folder = new File(this_context.getFilesDir() + INSTALL_DIR);
			root_storage_folder = this_context.getFilesDir();
		}
		else
		{
			root_install_storage_folder = new File(this_context.getExternalFilesDir(null) + INSTALL_DIR);
			root_storage_folder = this_context.getExternalFilesDir(null);
		}
		
		// Example with install_local true: install_dir_location is the files dir and
		// install_base_dir_location is the files dir plus "/" and the package name.
		install_dir_location = root_storage_folder.getAbsolutePath();
		install_base_dir_location = root_install_storage_folder.getAbsolutePath();
		// Set last, so an exception in any earlier step leaves setup false and the next call runs
		// the full check again.
		setup = true;
		
		Log.i(APP_TAG, "installState::checkInstallSituation() - install dir location: " + install_dir_location);
		Log.i(APP_TAG, "installState::checkInstallSituation() - install base dir location: " + install_base_dir_location);
	}
	
	public boolean is_external_storage() 
	{
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) 
		{
			return(true);
		}
		else
		{
			return(false);
		}
	}
	
	/**
	 * Returns true only when the package folder under getExternalFilesDir(null) exists as a
	 * directory and holds .nomedia, plus the update marker when check_for_update_marker is set.
	 */
	public boolean is_app_installed_externally(boolean check_for_update_marker)
	{
		boolean result = true;
		
		File root_storage_folder = new File(this_context.getExternalFilesDir(null) + INSTALL_DIR);
		
		// When asked for the update marker while this_is_an_update is false, result keeps its
		// initial true, so the caller sees an install.
		if (this_is_an_update == false && check_for_update_marker == true)
		{
			Log.i(APP_TAG, "installState::is_app_installed_externally() - Checking for update marker when not an update");
		}
		else
		{
			if (root_storage_folder.exists() && root_storage_folder.isDirectory())
			{
				if(display_debug) Log.i(APP_TAG, "installState::is_app_installed_externally() - Root directory present on External SD Card, " + root_storage_folder.toString());

				if(check_for_update_marker)
				{
					if (check_for_update_marker_file(root_storage_folder) == false)
					{
						if(display_debug) Log.i(APP_TAG, "installState::is_app_installed_externally() - Update not installed on External SD Card, " + root_storage_folder.toString());
						return(false);
					}
				}
				
				if(check_for_no_media_marker_file(root_storage_folder))
				{
					if(display_debug) Log.i(APP_TAG, "installState::is_app_installed_externally() - Files already installed on External SD Card, " + root_storage_folder.toString());
					result = true;
				}
				else
				{
					result = false;
				}
			}
			else
			{
				result = false;
			}
		}
		
		return(result);
	}
	
	/**
	 * Internal twin of is_app_installed_externally, rooted at getFilesDir plus INSTALL_DIR, with
	 * the same marker rules and the same true result in the not-an-update case.
	 */
	public boolean is_app_installed_internally(boolean check_for_update_marker)
	{
		boolean result = true;
		File root_storage_folder = new File(this_context.getFilesDir() + INSTALL_DIR);
		
		if (this_is_an_update == false && check_for_update_marker == true)
		{
			Log.i(APP_TAG, "installState::is_app_installed_internally() - Checking for update marker when not an update");
		}
		else
		{
			if (root_storage_folder.exists() && root_storage_folder.isDirectory())
			{
				if(display_debug) Log.i(APP_TAG, "installState::is_app_installed_internally() - Root directory found on Internal SD Card, " + root_storage_folder.toString());
				
				if(check_for_update_marker)
				{
					if (check_for_update_marker_file(root_storage_folder) == false)
					{
						if(display_debug) Log.i(APP_TAG, "installState::is_app_installed_internally() - Update not installed on Internal SD Card, " + root_storage_folder.toString());
						return(false);
					}
				}
				
				if(check_for_no_media_marker_file(root_storage_folder))
				{
					if(display_debug) Log.i(APP_TAG, "installState::is_app_installed_internally() - Files already installed on Internal SD Card, " + root_storage_folder.toString());
					result = true;
				}
				else
				{
					result = false;
				}
			}
			else
			{
				result = false;
			}
		}
		
		return(result);
	}
	
	/**
	 * Reports whether the chosen storage has more free MB than the pics zip for the current skin
	 * needs; any exception, such as getExternalFilesDir returning null, leaves the result false.
	 */
	public boolean is_truck_loads_free_space(boolean internal_sd_card)
	{
		boolean result			= false;
		long mb_available		= 0;
		
		try
		{
			long required_pic_install_space = LOADSA_MB;
			if(internal_sd_card)
			{
				StatFs stat = new StatFs(this_context.getFilesDir().getPath());
				stat.restat(this_context.getFilesDir().getPath());
				// Both factors are cast to long before multiplying; e.g. 4096-byte blocks times
				// 1,000,000 blocks is about 4.1e9, which would overflow an int.
				long bytes_available = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
				mb_available = bytes_available / (1024 * 1024);
				Log.i(APP_TAG, "installState::is_truck_loads_free_space() - Internal Space: " + mb_available + "Mb");
			}
			else
			{
				StatFs stat = new StatFs(this_context.getExternalFilesDir(null).getPath());
				stat.restat(this_context.getExternalFilesDir(null).getAbsolutePath());
				long bytes_available = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
				mb_available = bytes_available / (1024 * 1024);
				Log.i(APP_TAG, "installState::is_truck_loads_free_space() - External Space: " + mb_available + "Mb");
			}
			
			// Space needed for the pics download depends on the installed skin
			if(skin_check_file_string == null || skin_check_file_string.length() == 0)
			{
				required_pic_install_space = LOADSA_MB;
			}
			else if(skin_check_file_string.equals("retina_installed.txt") || 
					skin_check_file_string.equals("1080p_installed.txt") ||
					skin_check_file_string.equals("ipad_installed.txt"))
			{
				required_pic_install_space = 540;
			}
			else if(skin_check_file_string.equals("wvga_installed.txt"))
			{
				required_pic_install_space = 260;
			}
			
			if (mb_available > required_pic_install_space)
			{
				result = true;
			}
			else
			{
				result = false;
			}
		}
		catch(Exception e)	
		{
			Log.e(APP_TAG, "installState::is_truck_loads_free_space() - " + e.toString());
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Same free-space measure as is_truck_loads_free_space but against the fixed
	 * INSTALL_SPACE_REQUIRED_MB: 110 MB free gives false and 111 gives true; an exception gives
	 * false.
	 */
	public boolean is_ample_free_space(boolean internal_sd_card)
	{
		boolean result = false;
		long mb_available = 0;
		
		try
		{
			if(internal_sd_card)
			{
				StatFs stat = new StatFs(this_context.getFilesDir().getPath());
				stat.restat(this_context.getFilesDir().getPath());
				long bytes_available = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
				mb_available = bytes_available / (1024 * 1024);
				Log.i(APP_TAG, "installState::is_ample_free_space() - Internal Space: " + mb_available + "Mb");
			}
			else
			{
				StatFs stat = new StatFs(this_context.getExternalFilesDir(null).getPath());
				stat.restat(this_context.getExternalFilesDir(null).getAbsolutePath());
				long bytes_available = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
				mb_available = bytes_available / (1024 * 1024);
				Log.i(APP_TAG, "installState::is_ample_free_space() - External Space: " + mb_available + "Mb");
			}
			
			if (mb_available > INSTALL_SPACE_REQUIRED_MB)
			{
				result = true;
			}
			else
			{
				result = false;
			}
		}
		catch(Exception e)	
		{
			Log.e(APP_TAG, "checkFreeSpace :" + e.toString());
			e.printStackTrace();
		}
		
		return result;
	}

	/**
	 * Checks base_directory for the update-one marker; as with the other update check it returns
	 * true without looking when this_is_an_update is false.
	 */
	public boolean check_for_update_one_marker_file(File base_directory)
	{
		boolean result = true;
		
		if (this_is_an_update == false)
		{
			Log.i(APP_TAG, "installState::check_for_update_one_marker_file() - Checking for update marker when not an update");
		}
		else
		{
			String newFileName = base_directory + "/" + UPDATE_ONE_MARKER_FILE_NAME;
			File update_marker_file = new File(newFileName);
			
			if(display_debug) Log.i(APP_TAG, "installState::check_for_update_one_marker_file() - Location: " + newFileName);
		
			if(update_marker_file.exists())
			{
				if(display_debug) Log.i(APP_TAG, "installState::check_for_update_one_marker_file() - File already exists, " + newFileName);
			}
			else
			{
				Log.i(APP_TAG, "installState::check_for_update_one_marker_file() - File not present, " + newFileName);
				result = false;
			}
		}
		
		return(result);
	}
	
	/**
	 * Creates the update marker in the package folder chosen by install_local; createNewFile needs
	 * that folder to exist, which attemptInstall ensures beforehand, and a creation failure is
	 * only logged in debug mode.
	 */
	private void create_update_marker_file()
	{
		String newFileName;
		File update_marker_file;
		
		if(get_install_local())
		{
			newFileName = this_context.getFilesDir() + INSTALL_DIR + "/" + UPDATE_MARKER_FILE_NAME;
			update_marker_file = new File(newFileName);
			
			if(display_debug) Log.i(APP_TAG, "installState::create_update_marker_file() - Internal SD: " + newFileName);
		}
		else
		{
			newFileName = this_context.getExternalFilesDir(null) + INSTALL_DIR + "/" + UPDATE_MARKER_FILE_NAME;
			update_marker_file = new File(newFileName);
			
			if(display_debug) Log.i(APP_TAG, "installState::create_update_marker_file() - External SD: " + newFileName);
		}

		if(update_marker_file.exists())
		{
			if(display_debug) Log.i(APP_TAG, "installState::create_update_marker_file() - File already exists" + newFileName);
		}
		else
		{
	   		try
	   		{
	   			update_marker_file.createNewFile();
	   			if(display_debug) Log.i(APP_TAG, "installState::create_update_marker_file() - File Created" + newFileName);
	   		}
	   		catch (IOException e) 
	   		{
				if(display_debug) Log.i(APP_TAG, "installState::create_update_marker_file() - File Creation Error" + newFileName);
			}
		}
	}
	
	/**
	 * Same as create_update_marker_file but for UPDATE_ONE_MARKER_FILE_NAME.
	 */
	private void create_update_one_marker_file()
	{
		String newFileName;
		File update_marker_file;
		
		if(get_install_local())
		{
			newFileName = this_context.getFilesDir() + INSTALL_DIR + "/" + UPDATE_ONE_MARKER_FILE_NAME;
			update_marker_file = new File(newFileName);
			
			if(display_debug) Log.i(APP_TAG, "installState::create_update_one_marker_file() - Internal SD: " + newFileName);
		}
		else
		{
			newFileName = this_context.getExternalFilesDir(null) + INSTALL_DIR + "/" + UPDATE_ONE_MARKER_FILE_NAME;
			update_marker_file = new File(newFileName);
			
			if(display_debug) Log.i(APP_TAG, "installState::create_update_one_marker_file() - External SD: " + newFileName);
		}

		if(update_marker_file.exists())
		{
			if(display_debug) Log.i(APP_TAG, "installState::create_update_one_marker_file() - File already exists" + newFileName);
		}
		else
		{
	   		try
	   		{
	   			update_marker_file.createNewFile();
	   			if(display_debug) Log.i(APP_TAG, "installState::create_update_one_marker_file() - File Created" + newFileName);
	   		}
	   		catch (IOException e) 
	   		{
				if(display_debug) Log.i(APP_TAG, "installState::create_update_one_marker_file() - File Creation Error" + newFileName);
			}
		}
	}
	
	/**
	 * Looks only for the file name in the given folder; the is_app_installed_* methods pass the
	 * package folder.
	 */
	public boolean check_for_update_marker_file(File base_directory)
	{
		boolean result = true;
		
		if (this_is_an_update == false)
		{
			Log.i(APP_TAG, "installState::check_for_update_marker_file() - Checking for update marker when not an update");
		}
		else
		{
			String newFileName = base_directory + "/" + UPDATE_MARKER_FILE_NAME;
			File update_marker_file = new File(newFileName);
			
			if(display_debug) Log.i(APP_TAG, "installState::check_for_update_marker_file() - Location: " + newFileName);
		
			if(update_marker_file.exists())
			{
				if(display_debug) Log.i(APP_TAG, "installState::check_for_update_marker_file() - File already exists, " + newFileName);
			}
			else
			{
				Log.i(APP_TAG, "installState::check_for_update_marker_file() - File not present, " + newFileName);
				result = false;
			}
		}
		
		return(result);
	}
	
	/**
	 * .nomedia in the package folder is the marker that the is_app_installed_* checks use to
	 * decide data is present.
	 */
	public boolean check_for_no_media_marker_file(File base_directory)
	{
		String newFileName = base_directory + "/.nomedia";
		
		File no_media_marker_file = new File(newFileName);
		
		if(display_debug) Log.i(APP_TAG, "installState::check_for_no_media_marker_file() - Location: " + newFileName);
		
		boolean result = false;
		
		if(no_media_marker_file.exists())
		{
			if(display_debug) Log.i(APP_TAG, "installState::check_for_no_media_marker_file() - File already exists, " + newFileName);
			result = true;
		}
		else
		{
			Log.i(APP_TAG, "installState::check_for_no_media_marker_file() - File not present, " + newFileName);
		}
		
		return(result);
	}
	
	/**
	 * Same test as the overload above, but the folder comes from install_local instead of a
	 * parameter.
	 */
	public boolean check_for_no_media_marker_file()
	{
		String newFileName;
		File no_media_marker_file;
		
		if(get_install_local())
		{
			newFileName = this_context.getFilesDir() + INSTALL_DIR + "/.nomedia";
			no_media_marker_file = new File(newFileName);
			
			if(display_debug) Log.i(APP_TAG, "installState::check_for_no_media_marker_file() - Internal SD: " + newFileName);
		}
		else
		{
			newFileName = this_context.getExternalFilesDir(null) + INSTALL_DIR + "/.nomedia";
			no_media_marker_file = new File(newFileName);
			
			if(display_debug) Log.i(APP_TAG, "installState::check_for_no_media_marker_file() - External SD: " + newFileName);
		}

		boolean result = false;
		
		if(no_media_marker_file.exists())
		{
			if(display_debug) Log.i(APP_TAG, "installState::check_for_no_media_marker_file() - File already exists, " + newFileName);
			result = true;
		}
		else
		{
			Log.i(APP_TAG, "installState::check_for_no_media_marker_file() - File not present, " + newFileName);
		}
		
		return(result);
	}
	
	/**
	 * Written by attemptInstall after a successful unpack, which is what lets later
	 * is_app_installed_* calls succeed.
	 */
	private void create_no_media_marker_file()
	{
		String newFileName;
		File no_media_marker_file;
		
		if(get_install_local())
		{
			newFileName = this_context.getFilesDir() + INSTALL_DIR + "/.nomedia";
			no_media_marker_file = new File(newFileName);
			
			if(display_debug) Log.i(APP_TAG, "installState::create_no_media_marker_file() - Internal SD: " + newFileName);
		}
		else
		{
			newFileName = this_context.getExternalFilesDir(null) + INSTALL_DIR + "/.nomedia";
			no_media_marker_file = new File(newFileName);
			
			if(display_debug) Log.i(APP_TAG, "installState::create_no_media_marker_file() - External SD: " + newFileName);
		}

		if(no_media_marker_file.exists())
		{
			if(display_debug) Log.i(APP_TAG, "create_no_media_marker_file() - File already exists" + newFileName);
		}
		else
		{
	   		try
	   		{
	   			no_media_marker_file.createNewFile();
	   			if(display_debug) Log.i(APP_TAG, "create_no_media_marker_file() - File Created" + newFileName);
	   		}
	   		catch (IOException e) 
	   		{
				if(display_debug) Log.i(APP_TAG, "create_no_media_marker_file() - File Creation Error" + newFileName);
			}
		}
	}
	
	/**
	 * Both streams are closed by try-with-resources even if a read or write throws;
	 * FileOutputStream truncates an existing destination, so the copy replaces it.
	 */
	public void copyFile(String src_name, String dst_name) throws IOException 
	{
        File src = new File(src_name);
        File dst = new File(dst_name);
        
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst))
        {
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // read returns 0 only for a zero-length buffer, so with this 1024-byte buffer the loop
            // ends at end of stream.
            while ((len = in.read(buf)) > 0) 
            {
                out.write(buf, 0, len);
            }
        }
    }
	
	/**
	 * Deletes everything under uri depth-first, so each subfolder is emptied before its own
	 * delete; the folder named by uri is left in place.
	 */
	public void trashDirectory(String uri) 
	{
	    File currentFile = new File(uri);
	    File[] files = currentFile.listFiles();
	    for (int i = 0; i < files.length; i++) 
	    {
	        if (files[i].isDirectory()) trashDirectory(files[i].toString());
	        files[i].delete();
	    }
	}
	
	
    /**
     * Resolves the install folder from install_local, unpacks the downloaded zip only when
     * unpack_download_required is set, then writes the skin, .nomedia and update markers and
     * clears the pending flags; returns false only if unpacking threw an IOException.
     */
    public boolean attemptInstall()
	{
    	unable_to_install = false;
    	
		if (display_debug) Log.i(APP_TAG, "installState::attemptInstall() - Started");
		
		String install_location;
		if(get_install_local())
		{
			install_location = this_context.getFilesDir() + INSTALL_DIR;
		}
		else
		{
			install_location = this_context.getExternalFilesDir(null) + INSTALL_DIR;
		}

		File file = new File(install_location);
		// The folder must exist both for the zip extraction and for the marker files written at
		// the end.
		if (!file.exists()) file.mkdirs();
		
		if(display_debug) Log.i(APP_TAG, "installState::attemptInstall() - Install Location: " + install_location);

		if(get_unpack_download_required())
		{
			try 
			{
				if(display_debug) Log.i(APP_TAG, "installState::attemptInstall() - Unpacking downloaded data");
				
				// Open the ZIP file
				String stream_file_name = install_location + "/" + download_file_string;
				File downloaded_file = new File(stream_file_name);
				FileInputStream fis = new FileInputStream(downloaded_file);
				ZipInputStream stream = new ZipInputStream(fis);
				
				// Make the data directory to write to
				String rootDirectoryFileName = install_location + File.separator + "data";
				File rootDir = new File(rootDirectoryFileName);
				if(!rootDir.exists()) rootDir.mkdirs();
				
				// The trailing separator stops a sibling such as the package folder name followed
				// by "x" from passing the prefix test below.
				String install_root_path = new File(install_location).getCanonicalPath() + File.separator;
				
				// Extract each entry under the install location
				for (ZipEntry entry = stream.getNextEntry(); entry != null; entry = stream.getNextEntry())
				{
					// Skip macOS .DS_Store entries
					if(entry.getName().contains(".DS_Store"))
					{
						stream.closeEntry();
						if(display_install_debug) Log.i(APP_TAG, "installState::attemptInstall() - Skipping problematic .DS_Store files ...");
						continue;
					}
					
					if(display_install_debug) Log.i(APP_TAG, "installState::attemptInstall() - Extracting: " + entry.getName() + "...");
					
					// Create a new file descriptor for each entry.
					String innerFileName = install_location + File.separator + entry.getName();
					File innerFile = new File(innerFileName);
					
					// Never write outside the install location
					if(!innerFile.getCanonicalPath().startsWith(install_root_path))
					{
						stream.closeEntry();
						continue;
					}
					
					// Ensure the parent directory exists
					if (!innerFile.getParentFile().exists())
					{
						if(display_install_debug) Log.i(APP_TAG, "installState::attemptInstall() - Making parent directories");
						innerFile.getParentFile().mkdirs();
					}
					
					// Replace any file left from a previous install
					if(innerFile.exists())
					{
						// An existing directory entry is skipped; getNextEntry closes the current
						// entry before moving on, so the missing closeEntry does not desynchronise
						// the stream.
						if(entry.isDirectory())
						{
							if(display_install_debug) Log.i(APP_TAG, "installState::attemptInstall() - Directory already exists, not a crime in itself, skipping");
							continue;
						}
						else
						{
							if(display_install_debug) Log.i(APP_TAG, "installState::attemptInstall() - Deleting existing instance of file");
							innerFile.delete();
						}
					}
					
					if(entry.isDirectory() == false)
					{
						// The 2048-byte buffered copy reads until the zip stream returns -1 for
						// the end of this entry.
						FileOutputStream fos = new FileOutputStream(innerFileName);
				        BufferedOutputStream bos = new BufferedOutputStream(fos, 2048);
				        
						byte data[] = new byte[2048];
						
						int count;
						while ((count = stream.read(data, 0, 2048)) != -1)
						{
							bos.write(data, 0, count);
						}
						bos.flush();
						bos.close();
					}
					else
					{
						// Every directory entry gets its own .nomedia file next to its contents.
						innerFile.mkdirs();
						
						String newFileName = innerFileName + "/" + ".nomedia";
						File no_media_marker_file = new File(newFileName);
						
						if (!no_media_marker_file.exists())
	    		        {
	    					no_media_marker_file.createNewFile();
	    		        }
					}
					
					if(display_install_debug) Log.i(APP_TAG, "installState::attemptInstall() - Completed");
					
					stream.closeEntry();
				}
				
				// Clean Up
				stream.close();
				
				Log.i(APP_TAG, "installState::attemptInstall() - Skin data downloaded and installed completely");
			}
			catch(IOException e)
			{
				Log.i(APP_TAG, "installState::attemptInstall() - Exception occured: " + e.getMessage());
				// Extraction stops at the first IOException and the markers below are not written,
				// so the next checkInstallSituation still sees no install.
				unable_to_install = true;
			}
		}
		
		// When unpacking was not required this check always passes, so the markers are written and
		// success is reported without extracting anything.
		if (unable_to_install)
		{
			Log.i(APP_TAG, "installState::attemptInstall() - Unable to install, skin download failed returning false");
			return(false);
		}
	
		// The skin check file is written under install_dir_location plus INSTALL_DIR, which is the
		// same folder as install_location as long as install_local has not changed since
		// checkInstallSituation.
		create_skin_check_file();
		create_no_media_marker_file();
		if(this_is_an_update) create_update_marker_file();
		
		install_completed = true;
		needs_install = false;
		unpack_download_required = false;
		
		is_fresh_install = true;
		// The Java-side flags are set before PISDLIB.PISDSetFreshInstall is called.
		PISDLIB.PISDSetFreshInstall();
		
		Log.i(APP_TAG, "installState::attemptInstall() - All is well, returning true");
		
		return(true);
	}

	
    /**
     * Looks for the current skin marker name in install_dir_location plus INSTALL_DIR, the folder
     * where create_skin_check_file writes it.
     */
    public boolean is_skin_already_installed()
	{
		String full_skin_check_file_string = install_dir_location + INSTALL_DIR + "/" + skin_check_file_string;
		File skin_check_file = new File(full_skin_check_file_string);
		
		boolean result = false;
		
		if(skin_check_file.exists())
		{
			Log.i(APP_TAG, "installState::is_skin_already_installed() - Skin already installed: " + full_skin_check_file_string);
			result = true;
		}
		else
		{
			Log.i(APP_TAG, "installState::is_skin_already_installed() - Skin not installed: " + full_skin_check_file_string);
			result = false;
		}
		
		return result;
	}
    
    public void create_skin_check_file()
    {
    	File skin_check_file = new File(install_dir_location + INSTALL_DIR + "/" + skin_check_file_string);

		if(skin_check_file.exists())
		{
			if(display_debug) Log.i(APP_TAG, "installState::create_skin_check_file() - File already exists (" + skin_check_file_string + ")");
		}
		else
		{
	   		try
	   		{
	   			skin_check_file.createNewFile();
	   			if(display_debug) Log.i(APP_TAG, "installState::create_skin_check_file() - File Created (" + skin_check_file_string + ")");
	   		}
	   		catch (IOException e) 
	   		{
				if(display_debug) Log.i(APP_TAG, "installState::create_skin_check_file() - File Creation Error unable to create " + skin_check_file_string);
			}
		}
    }
	
	
	/**
	 * Returns false and changes nothing when a file exists at the path built below; otherwise it
	 * sets skin_check_file_string, download_file_string and file_url from the screen and returns
	 * true.
	 */
	public static boolean set_download_file_strings(int pixels_width, int pixels_height, boolean should_install_pics)
	{
		boolean result = false;
		
		File skin_check_file = new File(install_dir_location + INSTALL_DIR + skin_check_file_string);
		if(skin_check_file.exists())
		{
			return result;
		}

		// Screens under 6.5 inches never get the 1080p skin
		boolean is_7_inch_tablet = true;
		
		double screen_inches = 4.0;
		
		try
		{
			// Diagonal inches are sqrt((width/xdpi)^2 + (height/ydpi)^2), rounded to one decimal;
			// e.g. 1200x1920 at 320 dpi gives 3.75 and 6.0, about 7.08, rounded to 7.1.
			DisplayMetrics dm = this_context.getResources().getDisplayMetrics();
	        double x = Math.pow(dm.widthPixels/dm.xdpi,2);
	        double y = Math.pow(dm.heightPixels/dm.ydpi,2);
	        screen_inches = Math.sqrt(x+y);
	        Log.i(APP_TAG, "installState::set_download_file_strings() - Screen inches : " + screen_inches);
	        screen_inches = Math.round(10 * screen_inches) / 10.0;
		}
		catch(Exception e) {}

		// If reading the metrics throws, screen_inches stays 4.0, so the device is not treated as
		// a tablet.
		if(screen_inches < 6.5) is_7_inch_tablet = false;
		
		
		boolean is_ipad = false;
		// Both sides must be exact multiples, either way round; e.g. 2048x1536 passes, and so does
		// 768x1024 through the second test.
		if(pixels_width % 1024 == 0 && pixels_height % 768 == 0) is_ipad = true;
		else if(pixels_height % 1024 == 0 && pixels_width % 768 == 0) is_ipad = true;
		
		boolean force_ipad_install = false;
		if(should_force_ipad_skin())
		{
			force_ipad_install = true;
		}
		
		// Ipad Check Hack
		if(force_ipad_install || (is_ipad && pixels_width >= 1024 && pixels_height >= 768))
		{
			skin_check_file_string = "ipad_installed.txt";
			
			if(should_install_pics)
			{
				download_file_string  = "ipad_pics.zip";
				file_url = "https://downloads.example/fmh2016/720/ipad_data/ipad_pics/ipad_pics.zip";
			}
			else
			{
				download_file_string  = "ipad.zip";
				file_url = "https://downloads.example/fmh2016/720/ipad_data/ipad/ipad.zip";
			}
		}
		else if(is_7_inch_tablet && pixels_width >= 1920 && pixels_height >= 1080)
		{
			skin_check_file_string = "1080p_installed.txt";
			needs_1080p_skin = true;
			
			if(should_install_pics)
			{
				download_file_string  = "1080p_pics.zip";
				file_url = "https://downloads.example/fmh2016/720/1080p_data/1080p_pics/1080p_pics.zip";
			}
			else
			{
				download_file_string  = "1080p.zip";
				file_url = "https://downloads.example/fmh2016/720/1080p_data/1080p/1080p.zip";
			}
		}
		else if(pixels_width >= 960 && pixels_height >= 640 )
		{
			skin_check_file_string = "retina_installed.txt";
			
			if(should_install_pics)
			{
				download_file_string  = "retina_pics.zip";
				file_url = "https://downloads.example/fmh2016/720/retina_data/retina_pics/retina_pics.zip";
			}
			else
			{
				download_file_string  = "retina.zip";
				file_url = "https://downloads.example/fmh2016/720/retina_data/retina/retina.zip";
			}
		}
		else if(pixels_width >= 800 && pixels_height >= 480)
		{
			skin_check_file_string = "wvga_installed.txt";
			
			if(should_install_pics)
			{
				download_file_string  = "wvga_pics.zip";
				file_url = "https://downloads.example/fmh2016/720/wvga_data/wvga_pics/wvga_pics.zip";
			}
			else
			{
				download_file_string  = "wvga.zip";
				file_url = "https://downloads.example/fmh2016/720/wvga_data/wvga/wvga.zip";
			}
		}
		else if(pixels_width >= 480 && pixels_height >= 320)
		{
			skin_check_file_string = "sd_installed.txt";
			
			if(should_install_pics)
			{
				download_file_string  = "hvga_pics.zip";
				file_url = "https://downloads.example/fmh2016/720/hvga_data/hvga_pics/hvga_pics.zip";
			}
			else
			{
				download_file_string  = "hvga.zip";
				file_url = "https://downloads.example/fmh2016/720/hvga_data/hvga/hvga.zip";
			}
		}
		else
		{
			// Unknown display technology, give'em basic HVGA
			Log.i(APP_TAG, "set_download_file_string() - Unsupported resolution, giving HVGA anyway");
			
			// Anything below 480x320 falls back to the same hvga files and marker as the branch
			// above.
			skin_check_file_string = "sd_installed.txt";
			
			if(should_install_pics)
			{
				download_file_string  = "hvga_pics.zip";
				file_url = "https://downloads.example/fmh2016/720/hvga_data/hvga_pics/hvga_pics.zip";
			}
			else
			{
				download_file_string  = "hvga.zip";
				file_url = "https://downloads.example/fmh2016/720/hvga_data/hvga/hvga.zip";
			}
		}
		
		if(should_install_pics)
		{
			Log.i(APP_TAG, "installState::set_download_file_strings() - Picture install requested");
			Log.i(APP_TAG, download_file_string);
			Log.i(APP_TAG, file_url);
		}
		else
		{
			Log.i(APP_TAG, "installState::set_download_file_strings() - No pics");
		}
		
		// Every path past the existing-file check ends here, so callers get true whenever new
		// strings were chosen.
		return(true);
	}
	
	public boolean is_install_disk_awake()
	{
		// Internal storage always counts as available; external counts only while it is fully
		// mounted.
		if(get_install_local()) return true;
		
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			return true;
		}
		
		return false;
	}
	
	static boolean should_force_ipad_skin()
	{
		// The skin is forced only for these two exact Build.DEVICE strings.
		if(Build.DEVICE.equals("gts28wifi") ||
		   Build.DEVICE.equals("gts28lte")) return true;
		
		return false;
	}
}
