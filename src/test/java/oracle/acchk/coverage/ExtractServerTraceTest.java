/*
 * Runs the coverage report end to end by calling ExtractServerTrace.main with paths and capturing
 * what it prints, then matching fixed text from the traces under src/test/resources/traces. The
 * run helper swaps System.out for a UTF-8 buffer and puts it back afterwards, and summary builds
 * the totals block printed for each argument. The debug test also uses run and the path constants.
 * The cases cover one file, a folder searched recursively, several arguments, no arguments, a
 * missing path and files that hold no request.
 */
package oracle.acchk.coverage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;

/**
 * Runs the program as a user would, through main, and reads what it prints.
 */
public class ExtractServerTraceTest {
    static final String TRACES = "src/test/resources/traces";
    static final String ONE = TRACES + "/one.trc";
    static final String CLASSES = TRACES + "/sub/classes.trc";

    /**
     * System.out is global, so every print from main during the call lands in the buffer.
     */
    static String run(String... args) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Autoflush is on so each println reaches the buffer, and the same UTF-8 charset decodes
        // it at the end.
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try {
            ExtractServerTrace.main(args);
        } finally {
            // Restoring in finally sends later output back to the console even when main throws.
            System.setOut(out);
        }
        return buffer.toString("UTF-8");
    }

    /**
     * Builds the totals block with six spaces of indent and one value per line; for example
     * summary(2, 1, 1, 0) matches one.trc's two requests, one PASS and one WARNING with no FAIL.
     */
    static String summary(int total, int pass, int warn, int fail) {
        return "      TotalRequest = " + total + "\n      PASS = " + pass
                + "\n      WARNING = " + warn + "\n      FAIL = " + fail + "\n";
    }

    @Test
    public void oneTraceFileReportsEachRequest() throws Exception {
        String out = run(ONE);
        // Each argument's output opens with a blank line and then its search header.
        assertTrue(out.startsWith("\nSearching for [ " + ONE + " ]\n"));
        assertTrue(out.contains(summary(2, 1, 1, 0)));
        // Coverage 75 is 3 protected calls out of 4 counted, and 3 is the line where the request
        // starts in one.trc.
        assertTrue(out.contains(
                "      [PASS]    Trace file name = one.trc    Line number of Request start = 3\n"
                + "        SERVICE NAME = (svc_a)    MODULE NAME = (mod_a)    ACTION NAME = (act_a)    CLIENT ID = (cli_a)\n"
                + "        Coverage(%) = 75      Protected Calls = 3      UnProtected Calls = 1\n"
                + "        Row numberof the last call before DISABLED : 13\n\n"));
        // The second request's counts are deltas over the first's, and its repeated stop row 13
        // is listed once.
        assertTrue(out.contains(
                "      [WARNING]    Trace file name = one.trc    Line number of Request start = 19\n"
                + "        SERVICE NAME = (svc_a)    MODULE NAME = (mod_b)    ACTION NAME = (act_b)    CLIENT ID = (cli_b)\n"
                + "        Coverage(%) = 25      Protected Calls = 1      UnProtected Calls = 3\n"
                + "        Row numberof the last call before DISABLED : 13\n"
                + "        Row numberof the last call before DISABLED : 31\n\n"));
    }

    @Test
    public void folderIsSearchedRecursivelyForTraceFilesOnly() throws Exception {
        String out = run(TRACES);
        // notes.txt holds a request too, and would make it 4 requests and 2 PASS.
        assertTrue(out.contains(summary(3, 1, 1, 1)));
        // Call counts restart with each file, while the request counts add up.
        assertTrue(out.contains("Coverage(%) = 75      Protected Calls = 3      UnProtected Calls = 1\n"));
        assertTrue(out.contains("Coverage(%) = 25      Protected Calls = 1      UnProtected Calls = 3\n"));
        assertTrue(out.contains("Coverage(%) = 20      Protected Calls = 1      UnProtected Calls = 4\n"));
    }

    @Test
    public void eachArgumentGetsItsOwnSummary() throws Exception {
        String out = run(CLASSES, ONE);
        // Splitting at the second argument's header lets each summary be checked against its own
        // half of the output.
        int second = out.indexOf("Searching for [ " + ONE + " ]");
        assertTrue(out.indexOf("Searching for [ " + CLASSES + " ]") < second);
        assertTrue(out.substring(0, second).contains(summary(1, 0, 0, 1)));
        String last = out.substring(second);
        assertTrue(last.contains(summary(2, 1, 1, 0)));
        // Requests from the first file are not carried into the second argument's report.
        assertFalse(last.contains("classes.trc"));
    }

    @Test
    public void roundTripsAreClassedByTheFlagsAtTheNextStart() throws Exception {
        // One protected round trip; four unprotected after the switch to DISABLED; ignored: the
        // one before any mode, the one inside a nonRequestCall and the last one at end of file.
        String out = run(CLASSES);
        assertTrue(out.contains("      [FAIL]    Trace file name = classes.trc"));
        // Coverage 20 is 1 protected call out of 5 counted, which falls in the FAIL range.
        assertTrue(out.contains("Coverage(%) = 20      Protected Calls = 1      UnProtected Calls = 4\n"
                + "        Row numberof the last call before DISABLED : 10\n\n"));
    }

    @Test
    public void noArgumentPrintsUsage() throws Exception {
        String out = run();
        assertTrue(out.startsWith("Please specify at least one"));
        // Only the usage line is printed, with no search header.
        assertEquals(1, out.split("\n").length);
    }

    @Test
    public void missingTraceIsReportedAndLaterArgumentsStillRun() throws Exception {
        String missing = TRACES + "/missing.trc";
        String out = run(missing, CLASSES);
        assertTrue(out.contains("File: " + missing + " not found!\n"));
        // Searching past the error shows that the missing path did not stop the loop over the
        // remaining arguments.
        assertTrue(out.substring(out.indexOf("not found!")).contains(summary(1, 0, 0, 1)));
    }

    @Test
    public void nothingToReportFails() throws Exception {
        String out = run(TRACES + "/notes.txt", TRACES + "/sub/norequest.trc");
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of matches, one for each file.
        assertEquals(2, out.split("\\[FAIL\\] No Requests\n", -1).length - 1);
        // When no request is found, no summary block is printed.
        assertFalse(out.contains("Summary Report"));
    }
}
