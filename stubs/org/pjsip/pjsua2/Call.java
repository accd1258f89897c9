// Stand-in for pjsua2's Call: INVITE, ACK, CANCEL, BYE and INFO by the Endpoint; media is a stand-in.
package org.pjsip.pjsua2;

import static org.pjsip.pjsua2.pjsip_inv_state.*;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.header.CSeqHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class Call {
    private static int lastId;
    final Account account;
    private int id;
    private pjsip_inv_state state = PJSIP_INV_STATE_NULL;
    private ClientTransaction invite;
    private Dialog dialog;
    private AudioMedia media;

    public Call(Account account, int callId) {
        this.account = account;
        id = callId;
    }

    public int getId() {
        return id;
    }

    public CallInfo getInfo() throws Exception {
        return new CallInfo(state);
    }

    /**
     * medIdx is ignored here; pjsua2 reads -1 as the first active audio media and other values as
     * an index.
     */
    public AudioMedia getAudioMedia(int medIdx) throws Exception {
        if (media == null) {
            throw new Exception("no active audio media");
        }
        return media;
    }

    public void onCallState(OnCallStateParam prm) {
    }

    public void onCallMediaState(OnCallMediaStateParam prm) {
    }

    /**
     * Empty in the stub; pjsua2's delete frees the native call object.
     */
    public void delete() {
    }

    public void makeCall(String dstUri, CallOpParam prm) throws Exception {
        Endpoint ep = Endpoint.instance();
        Request request = ep.request(Request.INVITE, dstUri, account.config.idUri, dstUri, ep.newTag(),
                ep.provider.getNewCallId(), 1);
        id = ++lastId;
        setState(PJSIP_INV_STATE_CALLING);
        invite = ep.send(request, this, null);
    }

    /** BYE once answered, CANCEL while it rings. */
    public void hangup(CallOpParam prm) throws Exception {
        Endpoint ep = Endpoint.instance();
        if (state == PJSIP_INV_STATE_CONFIRMED) {
            ep.send(dialog.createRequest(Request.BYE), this, dialog);
        } else if (state == PJSIP_INV_STATE_CALLING || state == PJSIP_INV_STATE_EARLY) {
            ep.send(invite.createCancel(), this, null);
        } else {
            throw new Exception("call is not active");
        }
    }

    /** Each digit goes out as SIP INFO (application/dtmf-relay). */
    public void dialDtmf(String digits) throws Exception {
        // pjsua2's dialDtmf sends the digits in the audio stream rather than as SIP INFO.
        if (state != PJSIP_INV_STATE_CONFIRMED) {
            throw new Exception("call is not confirmed");
        }
        Endpoint ep = Endpoint.instance();
        for (char digit : digits.toCharArray()) {
            Request request = dialog.createRequest(Request.INFO);
            request.setContent("Signal=" + digit + "\r\nDuration=160\r\n",
                    ep.headers.createContentTypeHeader("application", "dtmf-relay"));
            ep.send(request, this, dialog);
        }
    }

    /** A 2xx to the INVITE is ACKed here, and the call's media comes up before it is confirmed. */
    void answer(Response response, ClientTransaction transaction) throws Exception {
        int code = response.getStatusCode();
        CSeqHeader cseq = (CSeqHeader) response.getHeader(CSeqHeader.NAME);
        boolean invite = cseq.getMethod().equals(Request.INVITE);
        if (invite && code >= 300 || cseq.getMethod().equals(Request.BYE) && code >= 200) {
            setState(PJSIP_INV_STATE_DISCONNECTED);
        } else if (invite && code >= 200) {
            setState(PJSIP_INV_STATE_CONNECTING);
            dialog = transaction.getDialog();
            dialog.sendAck(dialog.createAck(cseq.getSeqNumber()));
            media = new AudioMedia();
            onCallMediaState(new OnCallMediaStateParam());
            setState(PJSIP_INV_STATE_CONFIRMED);
        } else if (invite && code > 100 && state == PJSIP_INV_STATE_CALLING) {
            setState(PJSIP_INV_STATE_EARLY);
        }
    }

    private void setState(pjsip_inv_state state) {
        this.state = state;
        onCallState(new OnCallStateParam());
    }
}
