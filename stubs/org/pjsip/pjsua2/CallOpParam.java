// Stand-in for pjsua2's CallOpParam: how a call is made or hung up.
package org.pjsip.pjsua2;

public class CallOpParam {
    public CallOpParam() {
    }

    public CallOpParam(boolean useDefaultCallSetting) {
    }

    /**
     * Ignored here. pjsua2 uses this code when it answers or hangs up.
     */
    public void setStatusCode(pjsip_status_code statusCode) {
    }
}
