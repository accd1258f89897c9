/*
 * Receives SIP registration results plus incoming-call, call-state and call-media-state events.
 */
package com.dormeza.sipplugin;

import org.pjsip.pjsua2.pjsip_status_code;

interface MyAppObserver {
    void notifyRegState(pjsip_status_code code, String reason, int expiration);
    void notifyIncomingCall(MyCall call);
    void notifyCallState(MyCall call);
    void notifyCallMediaState(MyCall call);
}
