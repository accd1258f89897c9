package com.dormeza.sipplugin;

import org.pjsip.pjsua2.LogEntry;
import org.pjsip.pjsua2.LogWriter;

// Log writer that prints pjsua2 log entries
class MyLogWriter extends LogWriter
{
    /**
     * Only the message text of each entry is printed; level and thread are dropped.
     */
    @Override
    public void write(LogEntry entry)
    {
        // Write the log to Android Monitor/Logcat.
        System.out.println(entry.getMsg());
    }
}
