// Stand-in for pjsua2's LogWriter: the Endpoint hands its log to it.
package org.pjsip.pjsua2;

public abstract class LogWriter {
    public abstract void write(LogEntry entry);
}
