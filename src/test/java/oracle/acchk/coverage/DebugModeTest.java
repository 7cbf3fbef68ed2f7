/*
 * Checks through main that -debug, placed between two searches of the same trace, is taken as a
 * switch rather than a path, and that it turns on a dump of request flags and call counts only for
 * the arguments that follow it.
 */
package oracle.acchk.coverage;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * -debug stays on for the rest of the JVM, so this class runs in a JVM of its own (see the pom).
 */
public class DebugModeTest {

    @Test
    public void debugDumpsStateForTheArgumentsAfterIt() throws Exception {
        String out = ExtractServerTraceTest.run(ExtractServerTraceTest.CLASSES, "-debug",
                ExtractServerTraceTest.CLASSES);
        // The last header starts the second search of classes.trc, so everything before it was
        // printed without debug on.
        int second = out.lastIndexOf("Searching for");
        String before = out.substring(0, second);
        String after = out.substring(second);
        // No search header names the switch, so it is never searched as a path.
        assertFalse(out.contains("[ -debug ]"));
        assertFalse(before.contains("requestBoundary_flg"));
        assertFalse(before.contains("Number of SQL or TTIFUN calls"));
        assertTrue(after.contains("\nstr =  mode_kpoxcAppCont = KPOXC_APPCONT_REPLAY_DISABLED\n"
                + "requestBoundary_flg = false\nkjacEndRequestSeen_flg = false\n"
                + "unprotectedMode_flg = true\nsetUnprotectedMode_flg = true\n"
                + "protectedCall_flg = false\nnonRequestCall_flg = false\n"
                + "beginRequestSeen_flg = true\nmode = KPOXC_APPCONT_REPLAY_DISABLED\n"));
        assertTrue(after.contains("Number of SQL or TTIFUN calls before disable: 1\n"));
    }
}
