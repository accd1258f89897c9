// Stand-in for pjsua2's Account: registers, renews and unregisters by the Endpoint.
package org.pjsip.pjsua2;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class Account {
    AccountConfig config;
    private String tag;
    private CallIdHeader callId;
    private long cseq;
    private int expires;
    private ScheduledFuture<?> renewal;

    public void create(AccountConfig config) throws Exception {
        this.config = config;
        // pjsua2 refuses an ID URI that does not parse
        Endpoint.instance().addresses.createURI(config.idUri);
        tag = Endpoint.instance().newTag();
        callId = Endpoint.instance().provider.getNewCallId();
        // The stub always asks 300 s; pjsua2 takes the interval from the registration config's
        // timeout, whose default is also 300 s.
        register(300);
    }

    /** Unregisters: the server's answer reaches onRegState with expiration 0. */
    public void delete() {
        if (renewal != null) {
            renewal.cancel(false);
        }
        register(0);
    }

    public void onRegState(OnRegStateParam prm) {
    }

    AuthCredInfo credentials(String realm) {
        for (AuthCredInfo cred : config.getAuthCreds()) {
            if (cred.realm.equals("*") || cred.realm.equals(realm)) {
                return cred;
            }
        }
        return null;
    }

    private void register(int expires) {
        this.expires = expires;
        Endpoint ep = Endpoint.instance();
        try {
            Request request = ep.request(Request.REGISTER, config.registrarUri, config.idUri, config.idUri, tag, callId,
                    ++cseq);
            request.addHeader(ep.headers.createExpiresHeader(expires));
            ep.send(request, this, null);
        } catch (Exception e) {
            ep.log(e.toString());
        }
    }

    /** The granted expiry (the Contact's, else the one asked) is renewed 5 s before its end, or halfway. */
    void answer(Response response) {
        int code = response.getStatusCode();
        if (code < 200) {
            return;
        }
        cseq = ((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getSeqNumber();
        ContactHeader contact = (ContactHeader) response.getHeader(ContactHeader.NAME);
        int granted = contact != null && contact.getExpires() >= 0 ? contact.getExpires() : expires;
        if (code / 100 == 2 && granted > 0) {
            renewal = Endpoint.instance().timer.schedule(() -> register(expires),
                    granted > 10 ? (granted - 5) * 1000L : granted * 500L, TimeUnit.MILLISECONDS);
        }
        onRegState(new OnRegStateParam(new pjsip_status_code(code), response.getReasonPhrase(), granted));
    }
}
