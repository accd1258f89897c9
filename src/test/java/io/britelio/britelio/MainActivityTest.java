/*
 * Checks the Cordova activity on its own: it loads the bundled index page, and its plug-in named
 * TBSIPPlugin is a TBSIPPlugin. An action run with permissions missing is refused with code 1610,
 * and only the missing permissions are requested.
 */
package io.britelio.britelio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.dormeza.sipplugin.TBSIPPlugin;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import static com.dormeza.sipplugin.PermissionsUtils.PERMISSIONS_WE_NEED;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startLoadsTheLaunchPageAndFindsThePlugin() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("file:///android_asset/www/index.html",
                shadowOf((WebView) activity.findViewById(100)).getLastLoadedUrl());
        assertTrue(JsCallback.plugin(activity) instanceof TBSIPPlugin);
    }

    @Test
    public void actionBeforeThePermissionsAnswers1610AndRequestsTheMissingOnes() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Only the first six of PERMISSIONS_WE_NEED are granted, so the request must name entries
        // 6, 7 and 8 and no others.
        shadowOf(activity.getApplication()).grantPermissions(Arrays.copyOf(PERMISSIONS_WE_NEED, 6));
        JsCallback js = new JsCallback("setMute");

        // execute returns false for the refused action; the error still reaches the callback, and
        // 1610 serves as both the error code and the request code.
        assertFalse(JsCallback.plugin(activity).execute("setMute", new JSONArray("[true]"), js));

        assertEquals("Error {\"message\":\"permission request\",\"code\":1610}", js.next());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1610, request.requestCode);
        assertArrayEquals(Arrays.copyOfRange(PERMISSIONS_WE_NEED, 6, 9), request.requestedPermissions);
    }
}
