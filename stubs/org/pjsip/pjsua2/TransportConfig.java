// Stand-in for pjsua2's TransportConfig: the local SIP port.
package org.pjsip.pjsua2;

public class TransportConfig {
    long port;

    public void setPort(long port) {
        this.port = port;
    }
}
