// Stand-in for pjsua2's LogEntry: one line of the Endpoint's log.
package org.pjsip.pjsua2;

public class LogEntry {
    private final String msg;

    LogEntry(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }
}
