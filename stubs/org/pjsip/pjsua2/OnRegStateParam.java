// Stand-in for pjsua2's OnRegStateParam: the answer to a REGISTER.
package org.pjsip.pjsua2;

/**
 * Holds a REGISTER answer's status code, reason and expiration, fixed at construction.
 */
public class OnRegStateParam {
    private final pjsip_status_code code;
    private final String reason;
    private final long expiration;

    OnRegStateParam(pjsip_status_code code, String reason, long expiration) {
        this.code = code;
        this.reason = reason;
        this.expiration = expiration;
    }

    public pjsip_status_code getCode() {
        return code;
    }

    public String getReason() {
        return reason;
    }

    public long getExpiration() {
        return expiration;
    }
}
