// Stand-in for pjsua2's AuthCredInfo: digest credentials, handed to JAIN-SIP as they are.
package org.pjsip.pjsua2;

import gov.nist.javax.sip.clientauthutils.UserCredentials;

public class AuthCredInfo implements UserCredentials {
    final String realm;
    private final String username;
    private final String data;

    /**
     * dataType is ignored: data is always a plain password, unlike pjsua2.
     */
    public AuthCredInfo(String scheme, String realm, String username, int dataType, String data) {
        this.realm = realm;
        this.username = username;
        this.data = data;
    }

    public String getUserName() {
        return username;
    }

    public String getPassword() {
        return data;
    }

    public String getSipDomain() {
        return realm;
    }
}
