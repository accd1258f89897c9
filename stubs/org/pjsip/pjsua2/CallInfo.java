// Stand-in for pjsua2's CallInfo: a call's state and its text as pjsip names it.
package org.pjsip.pjsua2;

public class CallInfo {
    private final pjsip_inv_state state;

    CallInfo(pjsip_inv_state state) {
        this.state = state;
    }

    public pjsip_inv_state getState() {
        return state;
    }

    public String getStateText() {
        return state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED ? "DISCONNCTD" : state.name().substring(16);
    }
}
