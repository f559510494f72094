/*
 * Holds process-wide store flags that initialise sets from the inapp_store_frontend string
 * resource. The value "amazon" marks an Amazon device and turns the license check off; any other
 * value turns it on.
 */
package com.evsavo.fmh2016;

import android.content.Context;

public class FMGlobals {

    public static final String game_version_string = "720";

    public static boolean is_amazon_device;
    public static boolean check_license = true;

    public static void initialise(Context the_context)
    {
        if ( the_context.getString(R.string.inapp_store_frontend).equals("amazon") )
        {
            is_amazon_device = true;
            check_license = false;
        }
        else
        {
            is_amazon_device = false;
            check_license = true;
        }
    }

}
