/*
 * Checks how Log picks tags: a string tag is used as given, a Class gives its simple name, and any
 * other object gives its class's simple name. An object passed alone is dumped field by field.
 */
package org.pridato.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

    public static class Player {
        public int score = 1200;
        private String name = "ann";
    }

    @Test
    public void formatsUnderTheTagAndDumpsObjects() {
        Log.w("Game", "%s scored %d", "ann", 1200);
        Log.e(LogTest.class, "lost %d lives", 3);
        Log.i(new Player(), "ready");
        Log.d(new Player());

        assertEquals("ann scored 1200", ShadowLog.getLogsForTag("Game").get(0).msg);
        assertEquals("lost 3 lives", ShadowLog.getLogsForTag("LogTest").get(0).msg);
        assertEquals("ready", ShadowLog.getLogsForTag("Player").get(0).msg);
        String dump = ShadowLog.getLogsForTag("Player").get(1).msg;
        assertTrue(dump, dump.startsWith(Player.class.getName() + " Object {"));
        assertTrue(dump, dump.contains("  score: 1200"));
        // The private name field is expected with an empty value, while the public score shows
        // 1200.
        assertTrue(dump, dump.contains("  name: \n"));
        assertTrue(dump, dump.endsWith("}"));
    }
}
