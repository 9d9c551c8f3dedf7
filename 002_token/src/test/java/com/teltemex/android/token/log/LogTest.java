/*
 * Checks that the static Log facade writes through ReleaseLogger to android.util.Log by default.
 * It also checks that setLogger sends every later call to the given Logger only. The sink is
 * static, so @After puts ReleaseLogger back to keep later tests on the default.
 */
package com.teltemex.android.token.log;

import static org.junit.Assert.assertEquals;

import com.teltemex.android.token.log.impl.Log;
import com.teltemex.android.token.log.impl.ReleaseLogger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

    @After
    public void restoreDefaultSink() {
        Log.setLogger(new ReleaseLogger());
    }

    @Test
    public void logsToAndroidUntilAnotherLoggerIsSet() {
        Log.warning("Sdk", "low battery");
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("Sdk").get(0);
        // warning maps to the WARN level, with the module as the tag.
        assertEquals(android.util.Log.WARN, item.type);
        assertEquals("low battery", item.msg);

        List<String> lines = new ArrayList<>();
        Log.setLogger(new Logger() {
            public void verbose(String module, String message) { lines.add("V " + module + " " + message); }
            public void info(String module, String message) { lines.add("I " + module + " " + message); }
            public void debug(String module, String message) { lines.add("D " + module + " " + message); }
            public void warning(String module, String message) { lines.add("W " + module + " " + message); }
            public void error(String module, String message) { lines.add("E " + module + " " + message); }
        });
        Log.error("Sdk", "lost");
        assertEquals(List.of("E Sdk lost"), lines);
        // There is still one entry under the tag, so the error went only to the new logger.
        assertEquals(1, ShadowLog.getLogsForTag("Sdk").size());
    }
}
