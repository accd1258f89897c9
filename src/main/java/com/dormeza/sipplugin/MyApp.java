/*
 * Brings the pjsua2 endpoint up in the order libCreate, libInit with the log writer, a UDP
 * transport on the given port, then libStart, and tears it down with libDestroy. A failing step is
 * only printed, and the steps after it are skipped. The observer is kept static so that MyAccount
 * and MyCall callbacks can reach it through MyApp.
 */
package com.dormeza.sipplugin;

import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.TransportConfig;
import org.pjsip.pjsua2.pjsip_transport_type_e;

/**
 * Starts and stops the pjsua2 endpoint. Accounts and calls report to the observer given to init.
 */
class MyApp {
    static MyAppObserver observer;
    private final Endpoint ep = new Endpoint();
    private final MyLogWriter logWriter = new MyLogWriter();

    void init(MyAppObserver obs, String appDir, int port) {
        observer = obs;
        try {
            ep.libCreate();
            EpConfig epConfig = new EpConfig();
            epConfig.getLogConfig().setWriter(logWriter);
            ep.libInit(epConfig);

            TransportConfig sipTpConfig = new TransportConfig();
            sipTpConfig.setPort(port);
            ep.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_UDP, sipTpConfig);
            ep.libStart();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void deinit() {
        try {
            ep.libDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
