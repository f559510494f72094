/*
 * Gets server-signed versions of a batch of URLs and keeps a SharedPreferences cache so that a
 * fresh batch can be reused. sign() first asks loadValidUrls for cached results for every
 * requested URL. If any entry is missing or too old, it sends the whole batch through
 * postLicenseRequest, which POSTs a JSON body and writes the server's URLs back into the caller's
 * array by index. saveUrls then stores each original-to-signed pair with a timestamp. Results
 * reach the caller through the array it passed in, and the return value is a status code.
 */
package com.evsavo.fmh2016;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;

import com.evsavo.fmh2016.license.LicenseChecker;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PresignedUrl {

	/**
	 * Status codes returned by sign; postLicenseRequest also passes a nonzero server "status"
	 * value through unchanged as its return value.
	 */
	public static final int SVR_OK = 0;
	public static final int SVR_ERR_INVALID_SIGNATURE = 1;
	public static final int SVR_ERR_INVALID_LICENSE = 2;
	public static final int SVR_ERR_QUOTA_EXCEEDED = 3;
	public static final int SVR_ERR_INVALID_REQUEST = 4;
	public static final int SVR_ERR_EXCEPTION = 5;

    /**
     * Name of the cache file; each key is an unsigned URL and each value is
     * "signedUrl\tsaveTimeMillis".
     */
    private static final String mPreferences = "FMM15-URL";
    /**
     * Cache lifetime in milliseconds: 1000 * 60 * 20 = 1,200,000.
     */
    private static int mMaxDTimeout = (int)(1000 * 60 * 20); // Set default to 20 minutes
    private Context mContext = null;
    private String mServerUrl = null;

    /**
     * Both arguments are required, since the context is later used for preferences, the package
     * name and license loading.
     */
    PresignedUrl(Context context, String server_url) {
        if( context == null || server_url == null ) {
			throw new InvalidParameterException("Parameters cannot be null");
        }
        mContext = context;
        mServerUrl = server_url;
    }

    /**
     * Replaces each element of urls in place with its signed form and returns a status code; a
     * null array returns SVR_ERR_EXCEPTION.
     */
    public int sign(String[] urls) {
        int ret_code = PresignedUrl.SVR_ERR_EXCEPTION;

        do {
            if( urls == null ) {
                break;
            }

            /* load cached urls */
            HashMap<String, String> url_map = loadValidUrls(urls);

            // The cache is all-or-nothing: a non-null map means every URL had a fresh entry.
            if( url_map != null ) {
                /* set urls from cache */
                for(int i=0;i<urls.length; i++){
                    urls[i] = url_map.get(urls[i]);
                }

                ret_code = PresignedUrl.SVR_OK;
                break;
            }

            url_map = new HashMap<String, String>();
            // The originals are copied because postLicenseRequest overwrites urls in place, and
            // the cache must be keyed by the unsigned URL.
            String[] origin_url = new String[urls.length];

            for(int i=0; i<urls.length; i++) {
                origin_url[i] = urls[i];
            }

            ret_code = postLicenseRequest(mContext,urls);

            // On a failing code nothing is cached and that code is returned as is.
            if( ret_code != PresignedUrl.SVR_OK ) {
                break;
            }

            for(int i=0; i<urls.length; i++) {
                url_map.put(origin_url[i],urls[i]);
            }

            // Saving stamps each entry with the current time, which starts its 20-minute lifetime.
            saveUrls(url_map);

            ret_code = PresignedUrl.SVR_OK;
        } while(false);

        return ret_code;
    }

    /**
     * Writes every entry through one editor and commits synchronously; it shares this instance's
     * lock with loadValidUrls.
     */
    private synchronized void saveUrls(HashMap<String,String> urls) {
        SharedPreferences settings = mContext.getSharedPreferences(mPreferences, 0);
        SharedPreferences.Editor editor = settings.edit();

        Iterator it = urls.entrySet().iterator();

        while( it.hasNext() ) {
            Map.Entry pair = (Map.Entry)it.next();
            String key = (String) pair.getKey();
            String url = (String) pair.getValue();
            String value = new String();

            value += url;
            value += "\t";
            value += String.valueOf(System.currentTimeMillis());

            editor.putString(key,value);
        }

        editor.commit();
    }

    /**
     * Returns a map from each requested URL to its cached signed URL, or null unless every URL was
     * found and still fresh.
     */
    private synchronized HashMap<String,String> loadValidUrls(String[] urls) {
        SharedPreferences settings = mContext.getSharedPreferences(mPreferences, 0);
        HashMap<String,String> url_map = new HashMap<String, String>();

        // Iterate through all urls making sure each key is present cached and the
        // URL is still valid

        for(int i=0; i<urls.length; i++) {
            String value = settings.getString(urls[i],null);

            if( value == null || value.isEmpty() ) {
                continue;
            }

            // parts[0] is the signed URL and parts[1] is the save time written by saveUrls.
            String[] parts = value.split("\t");
            String signed_url = parts[0];
            long url_epoch = Long.parseLong(parts[1]);

            long ts_now = System.currentTimeMillis();

            // Example: an entry saved at 5,000,000 ms is skipped once the current time passes
            // 6,200,000.
            if( (mMaxDTimeout + url_epoch) < ts_now) {
                continue;
            }

            url_map.put(urls[i],signed_url);
        }

        // Duplicate URLs collapse into one map key, so the size is smaller than the array length
        // and the batch counts as a miss.
        if( url_map.size() != urls.length ) {
            url_map = null;
        }

        return url_map;
    }

    /**
     * Sends urls to mServerUrl; when the server's status is 0, it copies the returned list back
     * into the same array by position.
     */
    private int postLicenseRequest(Context context, String[] urls) {
        int ret_code = PresignedUrl.SVR_ERR_EXCEPTION;

        do {
            if( urls == null ) {
                break;
            }

            LicenseChecker.License license = null;

            // When the flag is set, no license is loaded and the device manufacturer is sent in
            // its place.
            if( !FMGlobals.is_amazon_device ) {
                LicenseChecker licensechecker = new LicenseChecker();

                license = licensechecker.loadLicense(context);

                // Without a license no request is made and SVR_ERR_EXCEPTION is returned.
                if( license == null ) {
                    break;
                }
            }

            JSONObject content = new JSONObject();
            List<String> jsonList = new ArrayList<String>(java.util.Arrays.asList(urls));

            try {
                if( !FMGlobals.is_amazon_device ) {
                    content.put("data", license.data);
                    content.put("signature", license.signature);
                } else {
                    String manufacturer = Build.MANUFACTURER;

                    if( manufacturer != null ) {
                        // The manufacturer name is encoded with the platform's default charset,
                        // then Base64.
                        content.put("brand", Base64.encodeToString(manufacturer.getBytes(), Base64.DEFAULT));
                    }
                }

                content.put("package",context.getPackageName());
                content.put("urls", new JSONArray(jsonList));
            } catch (JSONException e) {
                break;
            }

            String message = content.toString();

            HttpURLConnection client = null;

            try {
                URL url = new URL(mServerUrl);

                client = (HttpURLConnection) url.openConnection();

                client.setRequestMethod("POST");

                client.setDoInput(true);
                client.setDoOutput(true);

                // The body is written and its streams are closed before the response code is
                // requested.
                OutputStream out = new BufferedOutputStream(client.getOutputStream());
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "utf-8"));

                writer.write(message);
                writer.flush();
                writer.close();
                out.close();

                client.connect();

                if( client.getResponseCode() == 200 ) {
                    InputStream in = client.getInputStream();

                    // now in holds the HTTP response
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder stringBuilder = new StringBuilder();

                    String line = null;

                    // readLine drops line breaks, so the lines are joined directly before JSON
                    // parsing.
                    while ((line = reader.readLine()) != null)
                    {
                        stringBuilder.append(line);
                    }

                    JSONObject jsonObject = new JSONObject(stringBuilder.toString());

                    int status = jsonObject.getInt("status");

                    if( status != 0 ) {
                        ret_code = status;
                        break;
                    }

                    JSONArray jsonUrls = jsonObject.getJSONArray("urls");

                    // Element i of the response replaces element i of the request, so the server
                    // must keep the request order.
                    for( int i = 0; i < jsonUrls.length(); i++ ) {
                        String url_str = jsonUrls.getString(i);
                        urls[i] = url_str;
                    }
                }
            } catch (UnsupportedEncodingException e1) {
                break;
            } catch (IOException e) {
                break;
            } catch (JSONException e) {
                break;
            } catch (Exception e) {
                e.printStackTrace();
            } finally{
                if (client != null)
                    client.disconnect();
            }

            // Reached only when the try block finishes without a break.
            ret_code = PresignedUrl.SVR_OK;
        } while(false);

        return ret_code;
    }
}
