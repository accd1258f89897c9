// Stand-in for pjsua2's EpConfig: the Endpoint's log writer; it stands for its log part too.
package org.pjsip.pjsua2;

public class EpConfig {
    LogWriter writer;

    /**
     * Returns itself here; pjsua2 returns a separate LogConfig.
     */
    public EpConfig getLogConfig() {
        return this;
    }

    public void setWriter(LogWriter writer) {
        this.writer = writer;
    }
}
