/*
 * Loads the "pisdlib" native library. It first tries the normal System.loadLibrary lookup, and if
 * that fails it tries a copy at natives/libpisdlib.so under the app's data directory. When neither
 * works, repairInstall can unpack the ABI-matching entry from the installed APK into that same
 * folder and load it from there. The result is kept in process_completed, not in return values:
 * loadNativeLibs returns true whenever it returns, so callers read is_process_completed() to
 * decide whether repairInstall is needed. repairInstall reads the static local_context, which is
 * set only in loadNativeLibs's fallback branch, so it must follow a failed first load.
 */
package com.evsavo.fmh2016;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class NativeLibLoader
{
    private static final String APP_TAG = "EvsaVo";
    /**
     * Copy buffer of 64 KiB used by extractFile for each read from the zip entry.
     */
    private static final int BUFFER_SIZE = 65536;
    /**
     * Gates the informational logs only; a mkdirs failure in decompressFile is logged even when
     * this is false.
     */
    private static boolean display_debug = false;
    /**
     * These APK entry paths must equal zip entry names exactly, and their file name,
     * libpisdlib.so, is the one loaded from the natives folder.
     */
    private static final String armeabiv7_apk_path = "lib/armeabi-v7a/libpisdlib.so";
    private static final String armeabi_apk_path   = "lib/armeabi/libpisdlib.so";
    public NativeLibLoader me = null;
    public Activity current_activity;
    /**
     * Becomes true only after a successful load; both loaders set it back to false on the failures
     * they catch.
     */
    public boolean process_completed = false;
    /**
     * Static, so it is shared by every instance; repairInstall dereferences it without setting it.
     */
    public static Context local_context;

    boolean is_process_completed()
    {
        return process_completed;
    }

    /**
     * Tries the standard library path first, then the previously extracted copy; once a load has
     * succeeded, later calls return at once.
     */
    boolean loadNativeLibs(Context context, Activity activity)
    {
        if (process_completed)
        {
            return true;
        }

        try
        {
            System.loadLibrary("pisdlib");
            process_completed = true;
        } catch (UnsatisfiedLinkError e)
        {
            if (display_debug)
                Log.i(APP_TAG,"nativeLibLoader::loadNativeLibs() - Unable to load NDK lib from normal location");
            // No good, native library won't load
            local_context = context;
            current_activity = activity;
            me = this;
            // load it from the package manager
            try
            {
                if (display_debug)
                    Log.i(APP_TAG,"nativeLibLoader::loadNativeLibs() - about to check out package manager path");
                File libFile;
                String native_lib_dir;
                // The "/natives" subfolder of dataDir is where repairInstall writes the extracted
                // library, so a copy unpacked by an earlier repair is found here on later
                // launches.
                native_lib_dir = local_context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).dataDir;
                libFile = new File(native_lib_dir + "/natives/libpisdlib.so");
                System.load(libFile.getAbsolutePath());
                if (display_debug)
                {
                    Log.i(APP_TAG, "nativeLibLoader::loadNativeLibs() - lib already installed on package manager path");
                    Log.i(APP_TAG, "nativeLibLoader::loadNativeLibs() - lib has been loaded");
                }
                process_completed = true;
            }
            catch (UnsatisfiedLinkError afterPackInstall)
            {
                // Neither location worked, so process_completed stays false and the caller can run
                // repairInstall.
                if (display_debug)
                    Log.i(APP_TAG,"nativeLibLoader::loadNativeLibs() - NDK lib is missing, indicating this to activity");
                // Not available on the package manager either :-(
                process_completed = false;
            }
            catch (PackageManager.NameNotFoundException e1)
            {
                // fatal error
                e1.printStackTrace();
                process_completed = false;
                if (display_debug)
                    Log.i(APP_TAG,"nativeLibLoader::repairInstall() - Unable to install or load NDK library, aborting");
            }
        }

        // True even after a failure; success is reported only through process_completed.
        return true;
    }

    /**
     * Extracts this device's library from the APK at sourceDir into dataDir/natives and loads it.
     * Returns false only when the package lookup fails; an IOException from extraction or an
     * UnsatisfiedLinkError from System.load is not caught here, reaches the caller, and leaves
     * process_completed unchanged.
     */
    boolean repairInstall(Context context) throws IOException
    {
        boolean return_val = true;
        try
        {
            String apk_location,native_lib_dir;
            apk_location = local_context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).sourceDir;
            native_lib_dir = local_context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).dataDir + "/natives";
            File pisdlib_file = new File(native_lib_dir + "/libpisdlib.so");
            // The primary ABI is checked before the secondary one, and anything unmatched falls
            // back to the armeabi build; e.g. CPU_ABI "x86" with CPU_ABI2 "armeabi-v7a" picks the
            // v7a entry, while "arm64-v8a" with "x86" picks armeabi.
            if (display_debug)
                Log.i(APP_TAG,"nativeLibLoader::repairInstall() - lib NOT installed on package manager path");
            // decompress it to the package path
            if (Build.CPU_ABI.equals("armeabi-v7a"))
                decompressFile(apk_location,armeabiv7_apk_path,native_lib_dir);
            else if (Build.CPU_ABI.equals("armeabi"))
                decompressFile(apk_location,armeabi_apk_path,native_lib_dir);
            else if (Build.CPU_ABI2.equals("armeabi-v7a"))
                decompressFile(apk_location,armeabiv7_apk_path,native_lib_dir);
            else if (Build.CPU_ABI2.equals("armeabi"))
                decompressFile(apk_location,armeabi_apk_path,native_lib_dir);
            else
                decompressFile(apk_location,armeabi_apk_path,native_lib_dir);

            // The library file exists only if the APK held the chosen entry; otherwise the
            // System.load below throws.
            if (display_debug)
                Log.i(APP_TAG,"nativeLibLoader::repairInstall() - lib unpacked to package manager path");
            // and finally load it properly
            System.load(pisdlib_file.getAbsolutePath());
            process_completed = true;
            if (display_debug)
                Log.i(APP_TAG,"nativeLibLoader::repairInstall() - NDK lib loaded from new installation");
        }
        catch (PackageManager.NameNotFoundException e1)
        {
            // fatal error
            e1.printStackTrace();
            process_completed = false;
            if (display_debug)
                Log.i(APP_TAG,"nativeLibLoader::repairInstall() - Unable to install or load NDK library, aborting");
            return_val = false;
        }
        return return_val;
    }


    /**
     * Copies the bytes of the entry the zip stream is currently on into filePath, creating or
     * truncating that file; read returns -1 at the end of the current entry, not the archive.
     * try-with-resources closes the output file even if a read or write throws, but leaves zipIn
     * open for the caller.
     */
    void extractFile(ZipInputStream zipIn, String filePath) throws IOException
    {
        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filePath)))
        {
            byte[] bytesIn = new byte[BUFFER_SIZE];
            int read = 0;
            while ((read = zipIn.read(bytesIn)) != -1)
            {
                bos.write(bytesIn, 0, read);
            }
        }
    }

    /**
     * Scans the APK's entries in order and extracts the first one whose full name equals
     * zipFilePath into destDirectory, keeping only the last component of its path. If no entry
     * matches, nothing is written and only the debug log reports it through isFound.
     */
    public void decompressFile(String apkPath	/* source file */,
                               String zipFilePath	/* file to be extracted */,
                               String destDirectory /* destination folder for extracted file */) throws IOException
    {
        File destDir = new File(destDirectory);
        if (!destDir.exists())
        {
            // A failed mkdirs is only logged and scanning goes on; the later FileOutputStream
            // would then throw FileNotFoundException.
            if (!destDir.mkdirs())
                Log.i(APP_TAG,"nativeLibLoader::decompressFile() - mkdir( ) failed: " + destDir.getAbsolutePath());
        }

        File libFile;
        boolean isFound = false;
        ZipInputStream zipIn = new ZipInputStream(new FileInputStream(apkPath));
        ZipEntry zipEntry = zipIn.getNextEntry();

        if (display_debug)
            Log.i(APP_TAG,"nativeLibLoader::decompressFile() - ZipInputStream opened: " + apkPath + ", destDirectory " + destDirectory);
        // iterates over entries in the zip file
        while (zipEntry != null)
        {
            if (zipEntry.getName().equals(zipFilePath))
            {
                // keep only the file name of the entry and place it in the destination folder
                libFile = new File((new File(zipEntry.getName())).getName());
                // Example: entry lib/armeabi/libpisdlib.so with destDirectory <dataDir>/natives
                // becomes <dataDir>/natives/libpisdlib.so.
                libFile = new File(destDirectory + "/" + libFile.getName());
                String libDestPath = libFile.getAbsolutePath();
                if (display_debug)
                    Log.i(APP_TAG,"nativeLibLoader::decompressFile() - About to call extractFile() with " + libDestPath);

                isFound = true;
                // Must run before any further getNextEntry call, since that moves the stream past
                // this entry's data.
                extractFile(zipIn, libDestPath);
                // Stops at the first match, so any later entry with the same name is ignored.
                break;
            }
            zipEntry = zipIn.getNextEntry();
        }

        if (display_debug)
            Log.i(APP_TAG,"nativeLibLoader::decompressFile() - isFound: " + isFound);

        zipIn.close();
    }	/* decompressFile */

}
