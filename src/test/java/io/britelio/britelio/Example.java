/*
 * Runs a scripted session rather than checking anything. It builds MainActivity, prints the page
 * it loaded, then runs each action listed in the system property calls. After each action it
 * grants whatever permissions the activity last requested and waits 3 s. It ends by shutting the
 * activity down and printing whether the process was killed.
 */
package io.britelio.britelio;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

/** The start (see README): the calls go 3 s apart; a permission request is granted as a user would. */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        System.out.println("loaded " + shadowOf((WebView) activity.findViewById(100)).getLastLoadedUrl());
        CordovaPlugin plugin = JsCallback.plugin(activity);
        for (String call : System.getProperty("calls", "").split(";")) {
            // Items are split on ';' and then at the first space only, so the JSON arguments may
            // hold spaces; an item without arguments gets [].
            String[] parts = call.trim().split(" ", 2);
            // Blank items, such as an unset or empty property gives, are skipped.
            if (!parts[0].isEmpty()) {
                plugin.execute(parts[0], new JSONArray(parts.length > 1 ? parts[1] : "[]"), new JsCallback(parts[0]));
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                if (request != null) {
                    shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
                }
                Thread.sleep(3000);
            }
        }
        controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        System.out.println("process killed: " + ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
