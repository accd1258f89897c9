// Stand-in for pjsua2's pjsip_transport_type_e: UDP is the one transport here.
package org.pjsip.pjsua2;

public enum pjsip_transport_type_e {
    /**
     * Only UDP; pjsua2 also has TCP, TLS.
     */
    PJSIP_TRANSPORT_UDP
}
