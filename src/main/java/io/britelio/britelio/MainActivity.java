/*
 * Runs the app as a Cordova activity that loads the configured launch URL once created.
 */
package io.britelio.britelio;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The parent setup must run before loadUrl so the Cordova framework is ready.
        super.onCreate(savedInstanceState);
        // Set by <content src> in config.xml
        loadUrl(launchUrl);
    }
}
