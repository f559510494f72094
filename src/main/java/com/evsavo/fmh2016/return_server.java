package com.evsavo.fmh2016;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Shows the splash layout, then hands straight over to fmh2016.
 */
public class return_server extends Activity {
	
    boolean display_debug = false; // Flag indicating whether log calls should be executed

	private static final String APP_TAG = "EvsaVo";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splashscreen);	
		
		// Load up fmh2016 Intent
        Intent myIntent = new Intent(return_server.this , fmh2016.class);
        return_server.this.startActivity(myIntent);
        // Finishing here keeps this activity off the back stack, so Back does not return to it.
        return_server.this.finish();
        if( display_debug == true ) Log.i(APP_TAG,"return_server::onCreate() - Moved to next Intent (fmh2016)");
	} // End onCreate()
} // End return_server class
