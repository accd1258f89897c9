// Stand-in for pjsua2's AudioMedia: no sound; it records which media it transmits to.
package org.pjsip.pjsua2;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioMedia {
    public final Set<AudioMedia> listeners = ConcurrentHashMap.newKeySet();

    public void startTransmit(AudioMedia sink) throws Exception {
        listeners.add(sink);
    }

    public void stopTransmit(AudioMedia sink) throws Exception {
        listeners.remove(sink);
    }
}
