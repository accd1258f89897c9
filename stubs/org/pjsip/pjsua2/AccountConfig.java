// Stand-in for pjsua2's AccountConfig: one object for all its parts; keep-alives do nothing (loopback, no media).
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.List;

public class AccountConfig {
    String idUri;
    String registrarUri;
    private final List<AuthCredInfo> authCreds = new ArrayList<>();

    public void setIdUri(String idUri) {
        this.idUri = idUri;
    }

    public AccountConfig getRegConfig() {
        return this;
    }

    public AccountConfig getSipConfig() {
        return this;
    }

    public AccountConfig getMediaConfig() {
        return this;
    }

    public AccountConfig getNatConfig() {
        return this;
    }

    public void setRegistrarUri(String registrarUri) {
        this.registrarUri = registrarUri;
    }

    public List<AuthCredInfo> getAuthCreds() {
        return authCreds;
    }

    public void setStreamKaEnabled(boolean enabled) {
    }

    public void setUdpKaIntervalSec(long seconds) {
    }
}
