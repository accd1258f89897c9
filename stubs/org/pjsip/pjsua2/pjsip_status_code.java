// Stand-in for pjsua2's pjsip_status_code: a SIP status code.
package org.pjsip.pjsua2;

public final class pjsip_status_code {
    /**
     * Only 603 here; pjsua2 defines every code.
     */
    public static final pjsip_status_code PJSIP_SC_DECLINE = new pjsip_status_code(603);
    private final int value;

    pjsip_status_code(int value) {
        this.value = value;
    }

    public int swigValue() {
        return value;
    }
}
