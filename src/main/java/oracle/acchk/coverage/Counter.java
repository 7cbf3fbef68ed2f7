/*
 * Holds process-wide static tallies: counts of requests by outcome, and call counts that
 * ExtractServerTrace raises per round trip. clear resets both groups, while smallClear resets only
 * the call counts, so request totals survive between files of one argument.
 */
package oracle.acchk.coverage;

public class Counter {
    //request
    public static int total_requests = 0;
    public static int pass_requests = 0;
    public static int warn_requests = 0;
    public static int fail_requests = 0;

    //replayRoundTrips
    public static int protectedCalls = 0;
    public static int unprotectedCalls = 0;
    public static int ignoredCalls = 0;


    /**
     * Prints only the request tallies. The call counts are read per request elsewhere and never
     * shown here.
     */
    public static void print() {
        System.out.println("      TotalRequest = " + total_requests);
        System.out.println("      PASS = " + pass_requests);
        System.out.println("      WARNING = " + warn_requests);
        System.out.println("      FAIL = " + fail_requests);
    }


    public static void smallClear() {
        protectedCalls = 0;
        unprotectedCalls = 0;
        ignoredCalls = 0;
    }

    public static void clear() {
        total_requests = 0;
        pass_requests = 0;
        warn_requests = 0;
        fail_requests = 0;
        Counter.smallClear();
    }
}
