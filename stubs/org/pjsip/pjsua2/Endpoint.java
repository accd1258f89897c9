// Stand-in for pjsua2's Endpoint: SIP by JAIN-SIP, for real, on loopback; it stands for its audio
// device manager too, whose devices are stand-ins.
package org.pjsip.pjsua2;

import gov.nist.javax.sip.EventScanner;
import gov.nist.javax.sip.EventWrapper;
import gov.nist.javax.sip.ListeningPointExt;
import gov.nist.javax.sip.SipStackImpl;
import gov.nist.javax.sip.Utils;
import gov.nist.javax.sip.address.AddressFactoryImpl;
import gov.nist.javax.sip.clientauthutils.AuthenticationHelper;
import gov.nist.javax.sip.header.HeaderFactoryImpl;
import gov.nist.javax.sip.message.MessageFactoryImpl;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.sip.*;
import javax.sip.address.Address;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class Endpoint implements SipListener {
    private static Endpoint instance;
    private final AudioMedia capture = new AudioMedia();
    private final AudioMedia playback = new AudioMedia();
    final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    final AddressFactoryImpl addresses = new AddressFactoryImpl();
    final HeaderFactoryImpl headers = new HeaderFactoryImpl();
    private final MessageFactoryImpl messages = new MessageFactoryImpl();
    private SipStackImpl stack;
    SipProvider provider;
    private ListeningPointExt listeningPoint;
    private AuthenticationHelper authentication;
    private LogWriter writer;

    /**
     * Each new Endpoint replaces the instance here; pjsua2 allows only one Endpoint and raises an
     * error on a second.
     */
    public Endpoint() {
        instance = this;
    }

    public static Endpoint instance() {
        return instance;
    }

    public void libCreate() throws Exception {
        Properties properties = new Properties();
        properties.setProperty("javax.sip.STACK_NAME", "pjsua2-" + System.nanoTime());
        properties.setProperty("gov.nist.javax.sip.THREAD_POOL_SIZE", "1");
        stack = new SipStackImpl(properties);
    }

    /**
     * Only the log writer is taken from config; pjsua2 also applies its user agent, media and
     * other log settings.
     */
    public void libInit(EpConfig config) {
        writer = config.writer;
        authentication = stack.getAuthenticationHelper((transaction, realm) -> {
            Object owner = transaction.getApplicationData();
            return (owner instanceof Call ? ((Call) owner).account : (Account) owner).credentials(realm);
        }, headers);
    }

    /**
     * type is ignored and the port is bound on loopback only; pjsua2 creates the given transport
     * type, bound to all addresses unless the config names one.
     */
    public int transportCreate(pjsip_transport_type_e type, TransportConfig config) throws Exception {
        String host = InetAddress.getLoopbackAddress().getHostAddress();
        listeningPoint = (ListeningPointExt) stack.createListeningPoint(host, (int) config.port, ListeningPoint.UDP);
        provider = stack.createSipProvider(listeningPoint);
        provider.addSipListener(this);
        return 0;
    }

    public void libStart() throws Exception {
        stack.start();
    }

    public void libDestroy() throws Exception {
        timer.shutdownNow();
        EventScanner events = stack.getEventScanner();
        stack.stop();
        // stop() leaves the event thread waiting for one more event
        events.addEvent(new EventWrapper(null, null));
        log("SIP stack stopped");
    }

    void log(String msg) {
        if (writer != null) {
            writer.write(new LogEntry(msg));
        }
    }

    String newTag() {
        return Utils.getInstance().generateTag();
    }

    Request request(String method, String target, String from, String to, String tag, CallIdHeader callId, long cseq)
            throws Exception {
        Request request = messages.createRequest(addresses.createURI(target), method, callId,
                headers.createCSeqHeader(cseq, method), headers.createFromHeader(address(from), tag),
                headers.createToHeader(address(to), null), new ArrayList<>(Arrays.asList(listeningPoint.createViaHeader())),
                headers.createMaxForwardsHeader(70));
        request.addHeader(listeningPoint.createContactHeader());
        return request;
    }

    private Address address(String uri) throws Exception {
        return addresses.createAddress(addresses.createURI(uri));
    }

    ClientTransaction send(Request request, Object owner, Dialog dialog) throws SipException {
        return send(provider.getNewClientTransaction(request), owner, dialog);
    }

    private ClientTransaction send(ClientTransaction transaction, Object owner, Dialog dialog) throws SipException {
        transaction.setApplicationData(owner);
        log("TX " + transaction.getRequest().getMethod() + " " + transaction.getRequest().getRequestURI());
        if (dialog == null) {
            transaction.sendRequest();
        } else {
            dialog.sendRequest(transaction);
        }
        return transaction;
    }

    /** Each request answers one challenge; other answers go to the account or call that sent it. */
    @Override
    public void processResponse(ResponseEvent event) {
        Response response = event.getResponse();
        ClientTransaction transaction = event.getClientTransaction();
        int code = response.getStatusCode();
        log("RX " + code + " " + response.getReasonPhrase());
        try {
            if (transaction == null) {
                return;
            }
            Object owner = transaction.getApplicationData();
            if ((code == Response.UNAUTHORIZED || code == Response.PROXY_AUTHENTICATION_REQUIRED)
                    && transaction.getRequest().getHeader(AuthorizationHeader.NAME) == null) {
                send(authentication.handleChallenge(response, transaction, provider, 0, true), owner, null);
            } else if (owner instanceof Account) {
                ((Account) owner).answer(response);
            } else {
                ((Call) owner).answer(response, transaction);
            }
        } catch (Exception e) {
            log(e.toString());
        }
    }

    public void processTimeout(TimeoutEvent event) {
    }

    public void processRequest(RequestEvent event) {
    }

    public void processIOException(IOExceptionEvent event) {
    }

    public void processTransactionTerminated(TransactionTerminatedEvent event) {
    }

    public void processDialogTerminated(DialogTerminatedEvent event) {
    }

    /** Stand-in for the sound devices: a microphone and a speaker that carry no sound. */
    public Endpoint audDevManager() {
        return this;
    }

    public AudioMedia getCaptureDevMedia() throws Exception {
        return capture;
    }

    public AudioMedia getPlaybackDevMedia() throws Exception {
        return playback;
    }
}
