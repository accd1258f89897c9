/*
 * Stands in for the JavaScript side of one cordova.exec call, with the action name as its callback
 * id. Each plug-in result is printed and queued as its status name and message, and next hands
 * them out in order.
 */
package io.britelio.britelio;

import android.app.Activity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** One cordova.exec call's JavaScript side: prints and keeps each result. */
public class JsCallback extends CallbackContext {
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();

    public JsCallback(String action) {
        super(action, null);
    }

    public static CordovaPlugin plugin(Activity activity) {
        CordovaWebViewEngine.EngineView view = activity.findViewById(100);
        return view.getCordovaWebView().getPluginManager().getPlugin("TBSIPPlugin");
    }

    @Override
    public void sendPluginResult(PluginResult result) {
        String text = PluginResult.StatusMessages[result.getStatus()] + " " + result.getMessage();
        System.out.println(getCallbackId() + ": " + text);
        results.add(text);
    }

    public String next() throws InterruptedException {
        // Waits up to 10 s for the next result and gives null if none comes.
        return results.poll(10, TimeUnit.SECONDS);
    }
}
