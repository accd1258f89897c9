/*
 * Forwards pjsua2 call callbacks to MyApp's static observer and links the call's audio with the
 * endpoint's sound devices. Once media is up, the microphone transmits into the call and the call
 * transmits into the speaker. startTransmit and stopTransmit touch only the microphone-to-call
 * link, so playback goes on while muted.
 */
package com.dormeza.sipplugin;

import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.OnCallMediaStateParam;
import org.pjsip.pjsua2.OnCallStateParam;

/**
 * A call that reports to the app's observer. Once media is up, the microphone feeds the call and
 * the call feeds the speaker; stopTransmit mutes.
 */
class MyCall extends Call {
    MyCall(MyAccount acc, int callId) {
        super(acc, callId);
    }

    @Override
    public void onCallState(OnCallStateParam prm) {
        MyApp.observer.notifyCallState(this);
    }

    @Override
    public void onCallMediaState(OnCallMediaStateParam prm) {
        try {
            // -1 asks for the call's audio media; if there is none yet or a link fails, the
            // observer is never told of the media state.
            AudioMedia am = getAudioMedia(-1);
            Endpoint.instance().audDevManager().getCaptureDevMedia().startTransmit(am);
            am.startTransmit(Endpoint.instance().audDevManager().getPlaybackDevMedia());
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        MyApp.observer.notifyCallMediaState(this);
    }

    void startTransmit() {
        try {
            Endpoint.instance().audDevManager().getCaptureDevMedia().startTransmit(getAudioMedia(-1));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void stopTransmit() {
        try {
            Endpoint.instance().audDevManager().getCaptureDevMedia().stopTransmit(getAudioMedia(-1));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
