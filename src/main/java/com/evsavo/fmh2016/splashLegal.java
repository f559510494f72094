package com.evsavo.fmh2016;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class splashLegal extends Activity {

    private static final String APP_TAG = "HandheldApp";

    private final int SPLASH_LEGAL_DISPLAY_LENGTH = 7000;

    public String base_directory;

    // Config file URL to be downloaded
    public String file_url = "http://static-content.publisher.example/moregames/afmh16/update_all.txt";

    // File name
    public String download_file_name = "new_update.txt";

    // if true, extra debug log output
    public boolean display_debug = false;

    // true if the last download failed
    boolean download_error = false;

    // if true, attempt to download the update config file on this run
    boolean download_config_file = true;

    // Filename of the update icon image
    public String update_config_icon="";

    // URL to download the update icon image
    public String update_config_url="";

    @Override
    public void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);

        // set up the language object, language preference override is not implemented as we are using the device preferences
        Language languageobject = Language.get_instance();

        // set the correct layout file depending on the device language
        if (languageobject.get_language() == Language.LANGUAGE.FRENCH) {

            // Set the French layout resource file
            setContentView(R.layout.fra_splashlegal);

        } else {

            // Set the default layout resource file for the English language version
            setContentView(R.layout.splashlegal);

        }

        // get the local device installation reference
        installState install_state = installState.getInstance();

        // force an installation status check to ensure install state is up to date this session
        install_state.checkInstallSituation(getApplicationContext());

        base_directory = installState.get_install_base_dir_string();

        // Don't download the update config file on a Hudl 2 device
        if (is_hudl_2() == true) {

            // hudl 2 detected so don't attempt to download the config file
            download_config_file = false;

        }

        // start the async download of the config file from the internet (if required)
        if (download_config_file == true) {

            new downloadFileAsync().execute(file_url);

        }

        // Wait for the splash display length and then launch the main activity
        new Handler().postDelayed(new Runnable(){
            @Override
            public void run() {
                /* Create an Intent that will start the Menu-Activity. */
                Intent mainIntent = new Intent(splashLegal.this,main.class);
                splashLegal.this.startActivity(mainIntent);
                splashLegal.this.finish();
            }
        }, SPLASH_LEGAL_DISPLAY_LENGTH);

    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    /**
     * Method to retrieve the acceptable network connection if available
     * returns 0 if 3g connection available
     * returns 1 if WiFi connection available
     * return -1 if an unsuitable (or no valid) connection is available
     */
    protected int testNetworkConnection() {

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // Check the object is available
        if (connectivityManager != null) {

            // Check WiFi availability
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            if (networkInfo != null) {

                boolean WiFi_connected;

                WiFi_connected = networkInfo.isConnectedOrConnecting();

                if (WiFi_connected == true) {

                    if (display_debug == true) {

                        sysPrint("testNetworkConnection() - WiFi");

                    }

                    return 1;

                }

            }

            // Check 3g availability
            networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            if (networkInfo != null) {

                boolean g3_connected;

                g3_connected = networkInfo.isConnectedOrConnecting();

                if (g3_connected == true) {

                    if (display_debug == true) {

                        sysPrint("testNetworkConnection() - 3g");

                    }

                    return 0;

                }

            }

            if (display_debug == true) {

                sysPrint("testNetworkConnection() - Connection not available");

            }

        }

        return -1;

    }

    /**
     * Simple system output routine, all output involve logcat commands should come through here for simplicity.
     */
    private void sysPrint(String message) {

        // Write the message to logcat
        Log.i(APP_TAG,message);

    }

    /**
     * Returns true if the file resolves to a location inside the given directory.
     */
    private static boolean isInsideDirectory(File directory, File file) throws IOException {

        String directory_path = directory.getCanonicalPath();

        if (!directory_path.endsWith(File.separator)) {

            directory_path = directory_path + File.separator;

        }

        return file.getCanonicalPath().startsWith(directory_path);

    }


    /**
     * Check the operating device type
     * returns true if the device is HUDL 2
     * returns false if the device is not HUDL 2
      */
    boolean is_hudl_2() {

        if (Build.DEVICE.equals("HTF8A4") == true) {

            return true;

        }

        // Something else
        return false;

    }

    /**
     * Async task that does the actual downloading of config file from a URL
     */
    class downloadFileAsync extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {

            // reset the error flag before we start the download
            download_error = false;

            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... aurl) {

            try {

                if (display_debug == true) {

                    sysPrint("doInBackground() - Connecting to: " + file_url);

                }

                //connect to the webpage
                URL u = new URL(file_url);
                HttpURLConnection c = (HttpURLConnection) u.openConnection();
                c.setRequestMethod("GET");
                c.connect();

                if (display_debug == true) {

                    sysPrint("doInBackground() - Connection established");

                }

                // at this point we have connected, so we can obtain the actual file size being downloaded
                long file_length = c.getContentLength();

                // if we failed to read a file length, force an expected download size as a last resort fall back so
                // that the zero file check later doesnt fail.
                if (file_length < 0) {

                    file_length = 125829120L;

                }

                // Only download if the file is not empty
                if (file_length != 0) {

                    //set the path where the file will be downloaded from URL
                    String target_directory = base_directory + "/data/update_data";

                    if (display_debug == true) {

                        sysPrint("doInBackground() - Download target file: (" + target_directory + ") " + download_file_name);

                    }

                    // create the path where the file will be downloaded
                    File download_file = new File(target_directory, download_file_name);

                    // does the intermediate directory exist?
                    if (!download_file.getParentFile().exists()) {

                        // Directory does not exist and there is no update file, try create the update directory now
                        download_file.getParentFile().mkdirs();

                        if (display_debug == true) {

                            sysPrint("doInBackground() - making parent directory");

                        }

                    }

                    // If the file exists from an earlier download, delete it to make room for the new download
                    if (download_file.exists() == true) {

                        // instance of old download still available, so delete it now
                        download_file.delete();

                        if (display_debug == true) {

                            sysPrint("doInBackground() - deleted existing instance of file");

                        }

                    }

                    //Create a new file handler
                    FileOutputStream f = new FileOutputStream(download_file);

                    if (display_debug == true) {

                        sysPrint("doInBackground() - output stream created");

                    }

                    //get the input stream (download the data)
                    InputStream in = c.getInputStream();

                    if (display_debug == true) {

                        sysPrint("doInBackground() - input stream created");

                    }

                    //buffer for writing data
                    byte[] buffer = new byte[1024];

                    // number of bytes read per pass
                    int bytes_read = 0;

                    // While there are bytes to read from the server stream, write out to the file stream
                    while ((bytes_read = in.read(buffer, 0, 1024)) > 0) {

                        //write the data using the handler (writes to local buffer)
                        f.write(buffer, 0, bytes_read);

                    }

                    //close the input stream, no more data to be downloaded
                    in.close();

                    //close the output stream, writes to flash
                    f.close();

                    // disconnect from the connection, all finished
                    c.disconnect();

                    if (display_debug == true) {

                        sysPrint("doInBackground() - Download completed ok");

                    }

                    // Config file download appears to have been OK
                    download_error = false;

                } else {

                    if (display_debug == true) {

                        sysPrint("doInBackground() - Zero length file for download?");

                    }

                    download_error = true;

                    c.disconnect();

                }

            } catch (NullPointerException nexception) {

                if (display_debug == true) {
                    sysPrint("doInBackground() - NULL POINTER Exception occurred -");
                    if (nexception.getMessage() != null) {
                        sysPrint(nexception.getMessage());
                    }
                }

                download_error = true;

            } catch (FileNotFoundException nexception) {

                if (display_debug == true) {

                    sysPrint("doInBackground() - FILE NOT FOUND Exception occurred -");
                    if (nexception.getMessage() != null) {
                        sysPrint(nexception.getMessage());
                    }

                }
                download_error = true;

            } catch (IOException nexception) {

                if (display_debug == true) {

                    sysPrint("doInBackground() - IO Exception occurred -");
                    if (nexception.getMessage() != null) {
                        sysPrint(nexception.getMessage());
                    }

                }
                download_error = true;

            } catch (Exception e) {

                if (display_debug == true) {

                    sysPrint("doInBackground() - Exception occurred -");
                    if (e.getMessage() != null) {
                        sysPrint(e.getMessage());
                    }

                }
                download_error = true;

            }

            return null;

        }

        /**
         * Now we have downloaded the update file, get the name of the icon image and its URL
         * then initiate the download of that image file
         */
        @Override
        protected void onPostExecute(String unused) {

            if (download_error == true) {

                if (display_debug == true) {

                    sysPrint("onPostExecute() - download new_update.txt failed");

                }

            } else {

                if (display_debug == true) {

                    sysPrint("onPostExecute() - download new_update.txt completed");

                }

                try {

                    // Load the PISDLIBS PISDGetUpdateConfigIconName function with NO parameters just to get the icon image name
                    update_config_icon = PISDLIB.PISDGetUpdateConfigIconName() + ".png";

                    // URL to the file
                    update_config_url = "http://static-content.publisher.example/moregames/afmh16/" + update_config_icon;

                    // start the async download of the icon image from the internet
                    new downloadImageFileAsync().execute(update_config_url);

                    if (display_debug == true) {

                        sysPrint("onPostExecute() - starting download of icon image");

                    }

                } catch (Exception ex) {

                    sysPrint("onPostExecute() - exception trying to download image file");

                }

            }

        }

    }

    /**
     * Async task that does the actual downloading of icon image file from a URL, triggered by the downloadFileAsync task
     */
    class downloadImageFileAsync extends AsyncTask< String, String, String > {

        @Override
        protected void onPreExecute() {

            // reset the error flag before we start the download
            download_error=false;

            super.onPreExecute();

        }

        @Override
        protected String doInBackground( String... aurl ) {

            // the image file once its download has begun, deleted again if the download fails so
            // that a later run fetches it anew
            File image_file = null;

            try {

                if (display_debug == true) {

                    sysPrint("doInBackground() - Connecting to: " + update_config_url);

                }

                //connect to the webpage
                URL u = new URL(update_config_url);
                HttpURLConnection c = (HttpURLConnection) u.openConnection();
                c.setRequestMethod("GET");
                c.connect();

                if (display_debug == true) {

                    sysPrint("doInBackground() - Connection established");

                }

                // at this point we have connected, so we can obtain the actual file size being downloaded
                long file_length = c.getContentLength();

                // if we failed to read a file length, force an expected download size as a last resort fall back so
                // that the zero file check later doesn't fail.
                if (file_length < 0) {

                    file_length = 125829120;

                }

                // Only download if the file is not empty
                if (file_length != 0) {

                    //set the path where the file will be downloaded from URL
                    String target_directory = base_directory + "/data/update_data";

                    if (display_debug == true) {

                        sysPrint("doInBackground() - Download target file: (" + target_directory + ") " + update_config_icon);

                    }

                    // create the path where the file will be downloaded
                    File download_file = new File(target_directory, update_config_icon);

                    // the image file must stay within the update data directory
                    if (!isInsideDirectory(new File(target_directory), download_file)) {

                        c.disconnect();

                        throw new IOException("Invalid image file name: " + update_config_icon);

                    }

                    // does the intermediate directory exist?
                    if (!(download_file.getParentFile().exists())) {

                        // Directory does not exist and there is no image file, try create the update directory now
                        download_file.getParentFile().mkdirs();

                        if (display_debug == true) {

                            sysPrint("doInBackground() - making parent directory");

                        }

                    }

                    // If the image file already exists on the device, assume downloaded previously and use the one we already have
                    if (download_file.exists() == true) {

                        Log.i(APP_TAG, "doInBackground() - Image already exists, don't attempt re-download -");

                        // don't attempt to download a new copy on this occasion
                        c.disconnect();

                    } else {

                        // File is not found on the device, so check if we have a network connection (wifi only!)
                        int network_status = testNetworkConnection();

                        // Negative number is no network connection of any kind
                        if (network_status != -1) {

                            // Not on mobile data, so WiFi is available
                            if (network_status != 0) {

                                //Create a new file handler
                                FileOutputStream f = new FileOutputStream(download_file);
                                image_file = download_file;

                                if (display_debug == true) {

                                    sysPrint("doInBackground() - output stream created");

                                }

                                //get the input stream (download the data)
                                InputStream in = c.getInputStream();

                                if (display_debug == true) {

                                    sysPrint("doInBackground() - input stream created");

                                }

                                //buffer for writing data
                                byte [] buffer = new byte [ 2048 ];

                                // number of bytes read per pass
                                int bytes_read = 0;

                                // The buffering filestream object
                                BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(f, 2048);

                                // While there are bytes to read from the server stream, write out to the file stream
                                while ( ( bytes_read = in.read ( buffer, 0, 2048 ) ) > 0 ) {

                                    bufferedOutputStream.write(buffer, 0, bytes_read);

                                }

                                //flush the bufferedOutputStream stream
                                bufferedOutputStream.flush();

                                //close the bufferedOutputStream stream, writes to flash
                                bufferedOutputStream.close();

                                //close the input stream, no more data to be downloaded
                                in.close();

                                //close the output stream
                                f.close();

                                // disconnect from the connection, all finished
                                c.disconnect();

                                if (display_debug == true) {

                                    sysPrint("doInBackground() - Download completed ok");

                                }

                                // Image download appears to have been OK
                                download_error = false;

                            } else {

                                Log.i(APP_TAG, "doInBackground() - On mobile data, don't download image -");

                                // Don't download image on a mobile data connection
                                c.disconnect();

                            }

                        } else {

                            Log.i(APP_TAG, "doInBackground() - No network, don't download image-");

                            // No network connection, disconnect
                            c.disconnect();

                        }

                    }

                } else {

                    if (display_debug == true) {

                        sysPrint("doInBackground() - Zero length file for download?");

                    }

                    download_error = true;

                    c.disconnect();

                }

            } catch (NullPointerException nexception) {

                if (display_debug == true) {

                    sysPrint("doInBackground() - NULL POINTER Exception occurred -");
                    if (nexception.getMessage() != null) {
                        sysPrint(nexception.getMessage());
                    }

                }

                download_error = true;

            } catch (FileNotFoundException nexception) {

                if (display_debug == true) {

                    sysPrint("doInBackground() - FILE NOT FOUND Exception occurred -");
                    if (nexception.getMessage() != null) {
                        sysPrint(nexception.getMessage());
                    }

                }

                download_error = true;

            } catch (IOException nexception) {

                if (display_debug == true) {

                    sysPrint("doInBackground() - IO Exception occurred -");
                    if (nexception.getMessage() != null) {
                        sysPrint(nexception.getMessage());
                    }

                }

                download_error = true;

            } catch (Exception e) {

                if (display_debug == true) {

                    sysPrint("doInBackground() - Exception occurred -");
                    if (e.getMessage() != null) {
                        sysPrint(e.getMessage());
                    }

                }

                download_error = true;

            } finally {

                if (download_error == true && image_file != null) {

                    image_file.delete();

                }

            }

            return null;

        }

        /**
         * Icon image download completed
         */
        @Override
        protected void onPostExecute(String unused) {

            if (download_error == true) {

                if (display_debug == true) {

                    sysPrint("onPostExecute() - download " + update_config_icon + " failed");

                }

            } else {

                if (display_debug == true) {

                    sysPrint("onPostExecute() - download " + update_config_icon + " completed");

                }

            }

        }

    }


}
