/*
 * Exposes SIP calling to Cordova JavaScript on top of pjsua2. execute checks runtime permissions,
 * then dispatches registration, callTo, sendDTFM, hangUp, setMute and setSpeakerEnable.
 * Registration creates the shared MyApp once, plus a MyAccount, and it must come before callTo,
 * which otherwise fails with code 1. As the MyAppObserver, the plugin sends registration results
 * through the kept-open registration callback and call state changes through the kept-open call
 * callback, while also posting call and media state to a Handler. onDestroy posts message 0, which
 * tears down the app and kills the process.
 */
package com.dormeza.sipplugin;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;

public class TBSIPPlugin extends CordovaPlugin implements MyAppObserver, Handler.Callback {
    public static final String ACTION_DIAL_DTMF = "sendDTFM";
    public static final String ACTION_CALL = "callTo";
    public static final String ACTION_REGISTRATION = "registration";
    public static final String ACTION_HANG_UP = "hangUp";
    public static final String ACTION_SET_MUTE = "setMute";
    public static final String ACTION_SET_SPEAKER = "setSpeakerEnable";
    public static final String TAG = TBSIPPlugin.class.getSimpleName();

    /**
     * Success codes sent as the result payload. Values repeat across groups: 2 is a registration
     * renewal, an unmute, speaker off or a calling state. JavaScript tells them apart by which
     * callback receives them.
     */
    private static final int CODE_OK_REGISTERING = 1;
    private static final int CODE_OK_REGISTERING_RENEW = 2;
    private static final int CODE_OK_REGISTERED = 3;
    private static final int CODE_OK_UNREGISTERED = 4;
    private static final int CODE_OK_UNMUTED = 2;
    private static final int CODE_OK_MUTED = 4;
    private static final int CODE_OK_SPEAKER_ENABLED = 4;
    private static final int CODE_OK_SPEAKER_DISABLED = 2;
    private static final int CODE_OK_CALL_STATE_NULL = 1;
    private static final int CODE_OK_CALL_STATE_CALLING = 2;
    private static final int CODE_OK_CALL_STATE_EARLY = 4;
    private static final int CODE_OK_CALL_STATE_CONNECTING = 5;
    private static final int CODE_OK_CALL_STATE_CONFIRMED = 6;
    private static final int CODE_OK_CALL_STATE_DISCONNECTED = 7;

    /**
     * Reused as a result code, so JavaScript sees 1610 when an action was skipped because
     * permissions were requested. It is sent with ERROR status.
     */
    private static final int CODE_OK_ANDROID_PERMISSIONS_REQUESTED = PermissionsUtils.PERMISSIONS_REQUEST;

    private static final int CODE_ERROR = 0;
    private static final int CODE_ERROR_APP_NULL = 1;
    private static final int CODE_ERROR_CALL_NULL = 2;

    /**
     * These are static, so the pjsua2 app and the current call outlive a single plugin instance
     * and are shared by all instances.
     */
    private static MyApp app = null;
    private static MyCall currentCall = null;
    /**
     * Handler(Callback) binds to the looper of the thread that creates the plugin, and posted
     * messages run handleMessage there.
     */
    private final Handler handler = new Handler(this);
    private MyAccount account;
    /**
     * Set after a successful registration and cleared after a successful unregistration. It
     * chooses between code 3 and code 2 in notifyRegState.
     */
    private boolean registered = false;
    /**
     * Kept so that pjsua2 callbacks arriving later can still report to the JavaScript caller that
     * started the registration or the call.
     */
    private CallbackContext callbackContextActionOpen;
    private CallbackContext callbackContextActionCall;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Registration arguments carry the password, so they are not logged
        Log.i(TAG, "execute, action=" + action + " args=" + (ACTION_REGISTRATION.equals(action) ? "[hidden]" : args.toString()));

        // Every action first needs all permissions. If any is missing, the dialog is shown, code
        // 1610 is returned as an error and the action does not run, so JavaScript must retry after
        // the user answers.
        if (!PermissionsUtils.verifyPermissions(this.cordova.getActivity())) {
            PermissionsUtils.requestPermissions(this.cordova.getActivity());
            callbackContext.sendPluginResult(errorResult("permission request", CODE_OK_ANDROID_PERMISSIONS_REQUESTED));
            return false;
        }

        String sip;
        String username;
        String password;
        String domain;
        int port;

        // Actions are matched by independent if statements. A name that matches none of them still
        // returns true without sending any result.
        if (action.equals(ACTION_REGISTRATION)) {
            callbackContextActionOpen = callbackContext;

            // Expected args are username, password, domain, port as an integer and caller id, in
            // that order. getString and getInt throw JSONException if one is missing.
            username = args.getString(0);
            password = args.getString(1);
            domain = args.getString(2);
            port = args.getInt(3);
            String callerId = args.getString(4);
            openSip(username, password, domain, callerId, port);
        }

        if (action.equals(ACTION_CALL)) {
            // Stored so that state notifications for this call reach the same JavaScript callback.
            callbackContextActionCall = callbackContext;

            sip = args.getString(0);
            call(callbackContextActionCall, sip);
        }

        if (action.equals(ACTION_DIAL_DTMF)) {
            sip = args.getString(0);
            dialDTMF(callbackContext, sip);
        }

        if (action.equals(ACTION_HANG_UP)) {
            hangUp(callbackContext);
        }

        if (action.equals(ACTION_SET_MUTE)) {
            boolean set = args.getBoolean(0);
            mute(callbackContext, set);
        }

        if (action.equals(ACTION_SET_SPEAKER)) {
            boolean mode = args.getBoolean(0);
            setSpeaker(callbackContext, mode);
        }

        return true;
    }

    /**
     * Muting and unmuting are delegated to the current call's stopTransmit and startTransmit.
     * Without a current call, error code 2 is returned.
     */
    private void mute(CallbackContext callbackContext, boolean isMute) {
        PluginResult result;
        if (currentCall == null) {
            result = errorResult("TBSIPPlugin.java: currentCall is null", CODE_ERROR_CALL_NULL);
        } else if (isMute) {
            currentCall.stopTransmit();
            result = new PluginResult(PluginResult.Status.OK, CODE_OK_MUTED);
        } else {
            currentCall.startTransmit();
            result = new PluginResult(PluginResult.Status.OK, CODE_OK_UNMUTED);
        }

        callbackContext.sendPluginResult(result);
    }

    private void setSpeaker(CallbackContext callbackContext, boolean mode) {
        AudioManager audioManager = (AudioManager) cordova.getActivity().getSystemService(Context.AUDIO_SERVICE);
        PluginResult result;
        // Speaker routing changes only while a call exists. Otherwise error code 2 is sent and the
        // audio mode is left as it was.
        if (currentCall == null) {
            result = errorResult("TBSIPPlugin.java: currentCall is null", CODE_ERROR_CALL_NULL);
        } else if (mode) {
            // Both use MODE_IN_COMMUNICATION, the mode for VoIP calls, and report codes equal to the
            // mute codes (4 and 2).
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(true);
            result = new PluginResult(PluginResult.Status.OK, CODE_OK_SPEAKER_ENABLED);
        } else {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(false);
            result = new PluginResult(PluginResult.Status.OK, CODE_OK_SPEAKER_DISABLED);
        }

        callbackContext.sendPluginResult(result);
    }

    private void dialDTMF(CallbackContext callbackContext, String dtmf) {
        PluginResult result;
        if (currentCall == null) {
            result = errorResult("TBSIPPlugin.java: currentCall is null", CODE_ERROR_CALL_NULL);
        } else {
            try {
                // The whole string goes to the call's dialDtmf. Any exception from it becomes an
                // error result with code 0 instead of reaching Cordova.
                currentCall.dialDtmf(dtmf);
                result = new PluginResult(PluginResult.Status.OK);

            } catch (Exception e) {
                e.printStackTrace();
                result = errorResult(e, CODE_ERROR);
            }
        }

        callbackContext.sendPluginResult(result);
    }

    private void openSip(@NonNull String username, @NonNull String password, @NonNull String domain, @NonNull String callerId, int port) {
        // Create app
        if (app == null) {
            app = new MyApp();
            app.init(this, this.cordova.getActivity().getFilesDir().getAbsolutePath(), port);
        }
        // Create account

        try {
            AccountConfig acfg = new AccountConfig();
            acfg.setIdUri("sip:" + username + "@" + domain + ";CallerID=" + callerId);
            acfg.getRegConfig().setRegistrarUri("sip:" + domain);
            // In pjsua2 the realm * lets this credential answer a challenge from any realm, and
            // data type 0 means the data is the plain-text password.
            AuthCredInfo cred = new AuthCredInfo("digest", "*", username, 0, password);
            acfg.getSipConfig().getAuthCreds().add(cred);

            // Enable media stream keep-alive
            acfg.getMediaConfig().setStreamKaEnabled(true);

            // NAT Keep-Alive
            acfg.getNatConfig().setUdpKaIntervalSec(1);

            this.account = new MyAccount(acfg);
            // create adds the account to pjsua2. The registration outcome arrives later through
            // notifyRegState.
            this.account.create(acfg);

            // Code 1 only says registration has started. The callback stays open because
            // notifyRegState later sends the real outcome on it.
            PluginResult result = new PluginResult(PluginResult.Status.OK, CODE_OK_REGISTERING);
            result.setKeepCallback(true);
            this.callbackContextActionOpen.sendPluginResult(result);
        } catch (Exception e) {
            e.printStackTrace();
            this.callbackContextActionOpen.sendPluginResult(errorResult(e, CODE_ERROR));
        }
    }

    private void call(@NonNull CallbackContext callbackContext, @NonNull String destination) {
        Log.i(TAG, "call " + destination);

        // app stays null until the first registration, so calling before that fails with code 1.
        if (app == null) {
            callbackContext.sendPluginResult(errorResult("TBSIPPlugin.java: app is null. You must 'registration' before 'callTo'", CODE_ERROR_APP_NULL));
        } else {
            // Ends any previous call before replacing it.
            try {
                // If hanging up the old call fails, the error is only printed, and the new call
                // replaces the old one either way.
                if (this.currentCall != null) this.currentCall.hangup(new CallOpParam());
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.currentCall = new MyCall(this.account, -1);
            CallOpParam prm = new CallOpParam(true);
            try {
                // Nothing is sent here on success, because state updates reach the call callback
                // through notifyCallState.
                this.currentCall.makeCall(destination, prm);

            } catch (Exception e) {
                // On failure, both the new call and the account are deleted. An error with code 0
                // then ends the call callback, since keepCallback is not set.
                this.currentCall.delete();
                this.account.delete();
                e.printStackTrace();
                callbackContext.sendPluginResult(errorResult(e, CODE_ERROR));
            }
        }
    }

    private void hangUp(@Nullable CallbackContext callbackContext) {
        CallOpParam prm = new CallOpParam();
        // Ends the call with SIP status 603 Decline.
        prm.setStatusCode(pjsip_status_code.PJSIP_SC_DECLINE);
        PluginResult result;
        try {
            // With no current call, this hangup throws. The catch still deletes the account if
            // there is one and reports error code 0.
            this.currentCall.hangup(prm);
            this.account.delete();
            result = new PluginResult(PluginResult.Status.OK);
        } catch (Exception e) {
            e.printStackTrace();
            if (this.account != null) this.account.delete();
            result = errorResult(e, CODE_ERROR);
        }

        if (callbackContext != null) {
            callbackContext.sendPluginResult(result);
        }
    }

    @Override
    public void notifyRegState(pjsip_status_code code, String reason, int expiration) {
        String message = "";
        PluginResult result;
        // An expiration of 0 marks an unregistration result. Any 2xx status counts as success: 200
        // / 100 = 2, while 403 / 100 = 4 gives an error carrying the reason text and code 0.
        if (expiration == 0) {
            message += "Unregistration";
            if (code.swigValue() / 100 == 2) {
                message += " successful";
                registered = false;
                result = new PluginResult(PluginResult.Status.OK, CODE_OK_UNREGISTERED);
            } else {
                message += " failed: " + reason;
                result = errorResult(reason, CODE_ERROR);
            }
        } else {
            message += "Registration";
            if (code.swigValue() / 100 == 2) {
                message += " successful";
                // The first success reports REGISTERED (3) and later renewals report RENEWING (2).
                // An unregistration resets the flag.
                result = new PluginResult(PluginResult.Status.OK, registered ? CODE_OK_REGISTERING_RENEW : CODE_OK_REGISTERED);
                registered = true;
            } else {
                message += " failed: " + reason;
                result = errorResult(reason, CODE_ERROR);
            }
        }
        addLog(message);

        // Every outcome, errors included, keeps the registration callback open, so later renewals
        // and unregistration can still be reported.
        result.setKeepCallback(true);
        this.callbackContextActionOpen.sendPluginResult(result);
        addLog(message);
    }

    @Override
    public void notifyIncomingCall(MyCall call) {

    }

    /**
     * Maps pjsua2 state text to result codes: EARLY gives 4 and CONFIRMED gives 6, and the end
     * state is matched by the text DISCONNCTD. Null or any unlisted text gives 1.
     */
    private int getCallState(String state) {
        int result = CODE_OK_CALL_STATE_NULL;

        if (state != null) {
            if (state.equals("CALLING")) {
                result = CODE_OK_CALL_STATE_CALLING;
            } else if (state.equals("EARLY")) {
                result = CODE_OK_CALL_STATE_EARLY;
            } else if (state.equals("CONNECTING")) {
                result = CODE_OK_CALL_STATE_CONNECTING;
            } else if (state.equals("CONFIRMED")) {
                result = CODE_OK_CALL_STATE_CONFIRMED;
            } else if (state.equals("DISCONNCTD")) {
                result = CODE_OK_CALL_STATE_DISCONNECTED;
            }
        }

        return result;
    }

    @Override
    public void notifyCallState(final MyCall call) {
        // The state code goes to the call callback with keepCallback set, so later changes reach
        // it too. If reading the call info throws, an error with code 0 is sent instead, also kept
        // open.
        try {
            addLog("notifyCallState " + call.getInfo().getStateText());
            PluginResult r = new PluginResult(PluginResult.Status.OK, getCallState(call.getInfo().getStateText()));
            r.setKeepCallback(true);
            callbackContextActionCall.sendPluginResult(r);

        } catch (Exception e) {
            e.printStackTrace();
            PluginResult r = errorResult(e, CODE_ERROR);
            r.setKeepCallback(true);
            callbackContextActionCall.sendPluginResult(r);
        }

        // Only the current call is forwarded to the handler. Its info is read again and is null if
        // that read throws. Once the call reports DISCONNECTED, currentCall is cleared, so mute,
        // speaker and DTMF then return code 2.
        if (currentCall != null && call.getId() == currentCall.getId()) {
            CallInfo ci = null;
            try {
                ci = call.getInfo();
            } catch (Exception e) {

            }
            Message.obtain(handler, MSG_TYPE.CALL_STATE, ci).sendToTarget();

            if (ci != null && ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                currentCall = null;

            }
        }
    }

    @Override
    public void notifyCallMediaState(MyCall call) {
        // Posts a media state message with no payload, which handleMessage accepts and takes no
        // further action on.
        Message.obtain(handler, MSG_TYPE.CALL_MEDIA_STATE, null).sendToTarget();
    }

    @Override
    public boolean handleMessage(Message m) {
        if (m == null) {
            return false;
        }
        addLog("handleMessage" + m.toString());
        // What 0 is posted only by onDestroy. It tears down the pjsua2 app, if one was created, and
        // then ends the whole process, so nothing runs after it.
        if (m.what == 0) {
            // Shutdown requested from onDestroy
            if (app != null) app.deinit();
            Runtime.getRuntime().gc();
            android.os.Process.killProcess(android.os.Process.myPid());
        } else if (m.what == MSG_TYPE.CALL_STATE) {
            // Nothing to do for call state updates
        } else if (m.what == MSG_TYPE.REG_STATE) {
            addLog("MSG_TYPE.REG_STATE " + m.obj);
        } else if (m.what == MSG_TYPE.CALL_MEDIA_STATE) {
            // Nothing to do for media state updates
        } else {
            // Unknown codes return false, which leaves them to the Handler's own handleMessage.
            return false;
        }

        return true;
    }

    private void addLog(String log) {
        Log.i(TAG, "log:" + log);
    }

    /**
     * Message codes for the handler. Each differs from 0, the shutdown code.
     */
    public class MSG_TYPE {
        public final static int CALL_STATE = 2;
        public final static int REG_STATE = 3;
        public final static int CALL_MEDIA_STATE = 5;
    }

    private PluginResult errorResult(@NonNull Exception e, int code) {
        return errorResult(e.getMessage(), code);
    }

    /**
     * Builds an ERROR result whose payload is a JSON object with message and code. If building the
     * JSON fails, the bare integer code is sent instead.
     */
    private PluginResult errorResult(@NonNull String message, int code) {
        PluginResult result = null;
        JSONObject jsonObject = getJson(message, code);
        if (jsonObject != null) {
            result = new PluginResult(PluginResult.Status.ERROR, jsonObject);
        } else {
            result = new PluginResult(PluginResult.Status.ERROR, code);
        }
        return result;
    }

    /**
     * Returns null instead of throwing when a put fails, and errorResult treats that null as the
     * signal to fall back.
     */
    private JSONObject getJson(@NonNull String message, int code) {
        JSONObject json = new JSONObject();
        try {
            json.put("message", message);
            json.put("code", code);
        } catch (JSONException e) {
            e.printStackTrace();
            json = null;
        }
        return json;
    }

    @Override
    public void onDestroy() {
        // Shutdown is posted to the handler rather than run here, so deinit and the process kill
        // happen in handleMessage on the handler's thread.
        Message.obtain(handler, 0).sendToTarget();
    }
}
