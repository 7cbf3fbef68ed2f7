/*
 * Scans server trace files line by line and uses static flags to class each round trip as
 * protected, unprotected or ignored. It then groups the round trips into requests and prints a
 * per-argument report. main hands each file to processReadLine, which calls processRoundTrip to
 * bump Counter call counts and processRequest to turn the counts gained since the last recorded
 * request into a Request appended to reqlist. All state is static and shared across these methods:
 * smallClearField resets per-file state and clearField per-argument state, so calls must not
 * overlap.
 */
package oracle.acchk.coverage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExtractServerTrace {
    /**
     * Set by a "-debug" argument and never reset by clearField. Arguments before it run without
     * debug output, and all arguments after it run with it.
     */
    private static boolean debug_mode = false;


    /**
     * Set by a boundary line (round-trip number 1 or inRequest FALSE) and cleared after each
     * counted round trip. A later "inRequest TRUE" line only begins a request while this is set.
     */
    private static boolean requestBoundary_flg = false;
    private static boolean beginRequestSeen_flg = false;
    /**
     * Set by a round-trip end line and cleared by processRoundTrip and processRequest. A start
     * line is counted only after such an end, so repeated start lines between two ends count once.
     */
    private static boolean kjacEndRequestSeen_flg = false;
    private static boolean unprotectedMode_flg = false;
    private static boolean setUnprotectedMode_flg = false;
    private static boolean protectedCall_flg = false;
    private static boolean nonRequestCall_flg = false;


    /**
     * Requests recorded for the current argument, excluding [NOCALLS] ones; cleared by clearField.
     */
    private static List<Request> reqlist = new ArrayList<>();
    /**
     * Rows of the last SQL/TTIFUN line seen before replay went disabled or inactive, gathered for
     * the open request. processRequest copies it into the Request and then empties it.
     */
    private static List<Integer> list_last_sql_ttifun = new ArrayList<>();


    private static List<File> files = new ArrayList<File>();


    /**
     * Previous mode classification. It starts empty after a reset, so the first DISABLED or
     * INACTIVE line does not enter unprotected mode, because only a change from
     * NEITHER_DISABLED_OR_INACTIVE does.
     */
    private static String mode = "";
    private static String newmode = "";
    private static String sql = "";
    private static String funcode = "";
    private static String service_name = "";
    private static String module_name = "";
    private static String action_name = "";
    private static String clientid = "";
    private static String trace_file_name = "";
    /**
     * Header values in effect before the latest MODULE, CLIENT ID or ACTION line; a new request
     * closes the previous one with these. smallClearField does not reset them or the line numbers
     * below, so they carry over into the next file.
     */
    private static String preModule = "";
    private static String preClientID = "";
    private static String preAction = "";
    private static String currentLine = "";
    private static int requests_per_file = 0;
    private static int line_number = 0;
    /**
     * Row of the previous and of the latest ACTION NAME line, used as a request's start line.
     */
    private static int preline_number = 0;
    private static int goodline_number = 0;
    private static int row_begin_call = 0;
    /**
     * Copy of row_sql_ttifun_call taken at the moment the mode turns disabled or inactive.
     */
    private static int row_last_sql_ttifun_call = 0;
    private static int row_sql_ttifun_call = 0;
    /**
     * Counter values at the last recorded request; subtracting them gives each request's own
     * counts. They are zeroed together with Counter.smallClear so both stay in step per file.
     */
    private static int pre_protectedCalls = 0;
    private static int pre_unprotectedCalls = 0;
    private static int pre_ignoredCalls = 0;

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.out.println("Please specify at least one" + "directory or server trace file");
            return;
        }

        // Each argument is handled on its own, with its own summary, and is then fully reset at
        // the end of the loop.
        for (String arg : args) {
            if (arg.equals("-debug")) {
                debug_mode = true;
                continue;
            }

            try {
                File file = new File(arg);
                System.out.println("");
                System.out.println("Searching for [ " + file.getPath() + " ]");

                //if the input is a directory
                if (file.isDirectory()) {
                    //read trace file and store file into list
                    readFolder(file);
                    // smallClearField after each file zeroes the flags and call counters but keeps
                    // reqlist and the request tallies, so one summary covers the whole directory.
                    for (int i = 0; i < files.size(); i++) {
                        processReadLine(files.get(i));
                        smallClearField();
                    }
                } else {
                    processReadLine(file);
                }

                // End of parser loop, now print summary
                if (reqlist.isEmpty()) {
                    System.out.println("[FAIL] No Requests");
                } else {
                    System.out.println("");
                    System.out.println("    << Summary Report >>");
                    System.out.println("    ============================================");
                    Counter.print();

                    System.out.println("    ============================================");
                    System.out.println("");

                    System.out.println("    << Detail>>");
                    System.out.println("    ============================================");
                    for (Request p : reqlist) {
                        p.print();
                        if (debug_mode) {
                            System.out.println("Number of SQL or TTIFUN calls before disable: " + p.getList_last_sql_ttifun().size());
                        }
                    }
                    System.out.println("    ============================================");
                }

            } catch (FileNotFoundException e) {
                System.out.println("File: " + arg + " not found!");
            }

            // Runs after a missing file too, so the next argument starts from empty lists and zero
            // counters.
            clearField();
        }
    }

    /**
     * Resets per-file parse state. newmode, the pre* header values and the line numbers are not
     * touched.
     */
    private static void smallClearField() {
        requestBoundary_flg = false;
        beginRequestSeen_flg = false;
        kjacEndRequestSeen_flg = false;
        unprotectedMode_flg = false;
        setUnprotectedMode_flg = false;
        protectedCall_flg = false;
        nonRequestCall_flg = false;
        list_last_sql_ttifun.clear();


        mode = "";
        sql = "";
        funcode = "";
        service_name = "";
        module_name = "";
        action_name = "";
        clientid = "";
        trace_file_name = "";
        row_begin_call = 0;
        row_last_sql_ttifun_call = 0;
        row_sql_ttifun_call = 0;
        pre_protectedCalls = 0;
        pre_unprotectedCalls = 0;
        pre_ignoredCalls = 0;

        Counter.smallClear();
    }

    /**
     * Also drops the collected requests, the file list and the request tallies, for a new
     * argument.
     */
    private static void clearField() {
        smallClearField();
        Counter.clear();

        reqlist.clear();
        files.clear();

    }

    /**
     * Only names ending in ".trc" are read, and any other file is skipped without a message.
     * requestCount counts "inRequest TRUE" starts since the last SERVICE NAME line, because a
     * start only closes a previous request when it is above zero.
     */
    public static void processReadLine(File file) throws IOException {
        int requestCount = 0;
        int row_number = 0;

        // Open the file
        if (file.getName().endsWith(".trc")) {
            BufferedReader br = new BufferedReader(new FileReader(file));

            // The first line is read before the loop. An empty file gives null and skips the loop,
            // but the end-of-file steps below still run.
            currentLine = br.readLine();
            trace_file_name = file.getName();

            row_begin_call = 0;
            row_last_sql_ttifun_call = 0;
            row_sql_ttifun_call = 0;

            while (currentLine != null) {
                row_number++;

                //**** Service Name ******
                if (currentLine.startsWith("*** SERVICE NAME")) {
                    service_name = extractMatchString("\\(.+\\)", currentLine);
                    requestCount = 0;
                }

                //**** Module Name ******
                else if (currentLine.startsWith("*** MODULE NAME")) {
                    if (debug_mode) {
                        System.out.println("");
                        System.out.println("str = " + currentLine + ", line number: " + row_number);
                        System.out.println("=============================================");
                    }


                    preModule = module_name;
                    module_name = extractMatchString("\\(.+\\)", currentLine);
                }

                //**** Action Name ******
                else if (currentLine.startsWith("*** ACTION NAME")) {
                    preAction = action_name;
                    action_name = extractMatchString("\\(.+\\)", currentLine);

                    // The ACTION NAME row serves as a request's reported start line.
                    preline_number = goodline_number;
                    goodline_number = row_number;
                }


                //**** Client Name ******
                else if (currentLine.startsWith("*** CLIENT ID")) {
                    preClientID = clientid;
                    clientid = extractMatchString("\\(.+\\)", currentLine);
                }

                //**** SQL ******
                if (currentLine.contains("SQL") || currentLine.contains("TTIFUN")) {
                    row_sql_ttifun_call = row_number;

                }

                // A round trip is counted only once a request has begun and an end line has been
                // seen since the last counted round trip.
                if (beginRequestSeen_flg && kjacEndRequestSeen_flg) {
                    if (isRoundTripStart(currentLine)) {
                        if (debug_mode) {
                            System.out.println("Processing round trip");
                        }
                        row_begin_call = row_number;
                        processRoundTrip();
                    }
                }

                // Checked after the start test, so an end line arms the next start line rather
                // than the current one.
                if (isRoundTripEnd(currentLine)) {
                    kjacEndRequestSeen_flg = true;
                }

                // find with "^" requires the text at line start. The count is not end-anchored, so
                // a round-trip number such as 12 matches as well as 1.
                if (matches(currentLine, "^kpoxcAppContSessionOps .* reqRoundtripNum_kpoxcAppCont *= *1") || matches(currentLine, "^kpoxcAppContSessionOps .* inRequest_kpoxcAppCont *= *FALSE")) {
                    requestBoundary_flg = true;

                }

                // when requestBoundary_flg == true, and when we see inRequest_kpoxcAppCont = TRUE, start processing the request
                if (requestBoundary_flg && matches(currentLine, " inRequest_kpoxcAppCont *= *TRUE")) {
                    beginRequestSeen_flg = true;
                    if (requestCount > 0) {
                        processRequest(preModule, preAction, preClientID, preline_number);
                    }
                    requestCount++;
                }

                //**********************************************************************
                // check whether the call is protected
                if (matches(currentLine, "flags bisKPOXC_REPCTXF_REPLAYWASENABLED")) {
                    if (debug_mode) {
                        System.out.println("str = " + currentLine + ", line number: " + row_number);

                    }

                    protectedCall_flg = true;
                    unprotectedMode_flg = false;
                }

                // Example: when mode is NEITHER_DISABLED_OR_INACTIVE and a REPLAY_DISABLED line
                // arrives, the last SQL/TTIFUN row is recorded and unprotected mode begins. A
                // second DISABLED line records nothing because mode is no longer NEITHER.
                if (matches(currentLine, " mode_kpoxcAppCont *=")) {
                    if (currentLine.contains("KPOXC_APPCONT_REPLAY_DISABLED")) {
                        newmode = "KPOXC_APPCONT_REPLAY_DISABLED";
                    } else if (currentLine.contains("KPOXC_APPCONT_REPLAY_INACTIVE")) {
                        newmode = "KPOXC_APPCONT_REPLAY_INACTIVE";
                    } else {
                        newmode = "NEITHER_DISABLED_OR_INACTIVE";
                    }

                    if (debug_mode) {
                        System.out.println("str = " + currentLine + ", line number: " + row_number);
                    }

                    if (newmode.equals("KPOXC_APPCONT_REPLAY_DISABLED") || newmode.equals("KPOXC_APPCONT_REPLAY_INACTIVE")) {
                        // all replays from now on are unprotected
                        if (mode.equals("NEITHER_DISABLED_OR_INACTIVE")) {
                            row_last_sql_ttifun_call = row_sql_ttifun_call;

                            setUnprotectedMode_flg = true;
                            unprotectedMode_flg = true;
                            protectedCall_flg = false;
                        }
                    } else {
                        setUnprotectedMode_flg = false;
                        unprotectedMode_flg = false;
                        if (currentLine.contains("KPOXC_APPCONT_REPLAY_ENABLED")) {
                            protectedCall_flg = true;
                        }
                    }
                    mode = newmode;
                }

                // if stateStatic changes to 0 unprotectedMode is set to false
                if (requestBoundary_flg && matches(currentLine, "kpoxcAppContSessionOps .* stateStatic_kpoxcAppCont *= *0")) {
                    setUnprotectedMode_flg = false;
                    unprotectedMode_flg = false;
                }

                // A "= TRUE" line with single spaces is also a round-trip start. Since the flag is
                // set after processRoundTrip ran above, that round trip is classed with the
                // previous flag value.
                if (matches(currentLine, "nonRequestCall_kpoxcAppCont *= *TRUE")) {
                    nonRequestCall_flg = true;

                }
                if (matches(currentLine, "nonRequestCall_kpoxcAppCont *= *FALSE")) {
                    nonRequestCall_flg = false;

                }


                if (debug_mode) {
                    printDebugMode();
                }

                currentLine = br.readLine();
            }

            // Cleared before the last pending round trip is counted, so that one counts as
            // protected or ignored, never unprotected. It runs even when no request began.
            unprotectedMode_flg = false;
            if (kjacEndRequestSeen_flg) {
                if (debug_mode){
                    System.out.println("Processing round trip");
                }

                processRoundTrip();
            }


            // The final request uses the current header values and the latest ACTION NAME row.
            if (beginRequestSeen_flg) {
                // We saw begin_request, check close it
                processRequest(module_name, action_name, clientid, goodline_number);
                beginRequestSeen_flg = false;
            }
            // Close File
            br.close();
        }
    }

    private static void printDebugMode() {
        System.out.println("");
        System.out.println("str = " + currentLine);
        System.out.println("requestBoundary_flg = " + requestBoundary_flg);
        System.out.println("kjacEndRequestSeen_flg = " + kjacEndRequestSeen_flg);
        System.out.println("unprotectedMode_flg = " + unprotectedMode_flg);
        System.out.println("setUnprotectedMode_flg = " + setUnprotectedMode_flg);
        System.out.println("protectedCall_flg = " + protectedCall_flg);
        System.out.println("nonRequestCall_flg = " + nonRequestCall_flg);
        System.out.println("beginRequestSeen_flg = " + beginRequestSeen_flg);
        System.out.println("mode = " + mode);
    }

    /**
     * Per-request counts are the differences from the baselines. For example,
     * Counter.protectedCalls 7 with pre_protectedCalls 4 gives 3.
     */
    private static void processRequest(String module, String action, String clientid, int line_number) {

        Request newRequest = new Request();

        newRequest.setFilename(trace_file_name);

        newRequest.setAction_name(action);
        newRequest.setClientid(clientid);
        newRequest.setModule_name(module);
        newRequest.setService_name(service_name);
        newRequest.setline_number(line_number);


        newRequest.setProtectedCalls(Counter.protectedCalls - pre_protectedCalls);
        newRequest.setUnprotectedCalls(Counter.unprotectedCalls - pre_unprotectedCalls);
        newRequest.setIgnoredCalls(Counter.ignoredCalls - pre_ignoredCalls);
        // setList_last_sql_ttifun copies the entries, so clearing the shared list next leaves the
        // Request's rows intact.
        newRequest.setList_last_sql_ttifun(list_last_sql_ttifun);

        list_last_sql_ttifun.clear();

        newRequest.setCoverage();

        // Label strings must match those set by Request.setCoverage exactly, or the request is
        // counted in total but in no outcome tally.
        if (newRequest.getLabel().equals("[PASS]")) {
            Counter.pass_requests++;
        } else if (newRequest.getLabel().equals("[FAIL]")) {
            Counter.fail_requests++;
        } else if (newRequest.getLabel().equals("[WARNING]")) {
            Counter.warn_requests++;
        }


        // A [NOCALLS] request is dropped and the baselines stay put, so its ignored calls are
        // added to the next recorded request's ignoredCalls.
        if (!newRequest.getLabel().equals("[NOCALLS]")) {
            Counter.total_requests++;
            pre_protectedCalls = Counter.protectedCalls;
            pre_unprotectedCalls = Counter.unprotectedCalls;
            pre_ignoredCalls = Counter.ignoredCalls;
            reqlist.add(newRequest);
        }

        kjacEndRequestSeen_flg = false;
    }

    /**
     * Precedence: protected first; otherwise unprotected only in unprotected mode outside a
     * non-request call; everything else is ignored.
     */
    private static void processRoundTrip() {

        if (protectedCall_flg) {
            // if this is a protected call
            Counter.protectedCalls++;
        } else {
            if (unprotectedMode_flg && !nonRequestCall_flg) {
                // if we are in unprotected mode and not in a nonRequestCall
                Counter.unprotectedCalls++;
                //use list to record the stop statements( could be multiple)
                if (list_last_sql_ttifun.isEmpty()) {
                    list_last_sql_ttifun.add(row_last_sql_ttifun_call);
                } else {
                    int last_stop_statement_index = list_last_sql_ttifun.get(list_last_sql_ttifun.size() - 1);
                    if (row_last_sql_ttifun_call != last_stop_statement_index) {
                        list_last_sql_ttifun.add(row_last_sql_ttifun_call);
                    }
                }
            } else {
                // if we are in an ignored call mode.. either not in a unprotected mode or we
                // are in a nonRequestCall
                Counter.ignoredCalls++;
            }
        }

        // Clearing these means the next start line needs a fresh end line, and also a fresh
        // boundary before another request can begin.
        requestBoundary_flg = false;
        kjacEndRequestSeen_flg = false;
        sql = "";
        funcode = "";
    }

    /**
     * Recurses into subdirectories and appends every file in listFiles order. The .trc filter is
     * applied later. A folder that cannot be listed adds nothing.
     */
    public static void readFolder(File folder) throws IOException {
        File[] listOfFiles = folder.listFiles();
        if (listOfFiles == null) {
            return;
        }
        for (int i = 0; i < listOfFiles.length; i++) {
            if (listOfFiles[i].isDirectory()) {
                readFolder(listOfFiles[i]);
            } else {
                files.add(listOfFiles[i]);
            }
        }
    }


    /**
     * Any alternative found anywhere in the line counts as a start; none is anchored.
     */
    private static boolean isRoundTripStart(String line) {
        String regex = "kjac_begin_request|NEW ROUND TRIP|kpoxcAppContAddRoundTrip|kpoxcAppContBeginRoundTrip|nonRequestCall_kpoxcAppCont = TRUE";

        return matches(line, regex);
    }

    private static boolean isRoundTripEnd(String line) {
        return matches(line, "kjac_end_request|kpoxcAppContEndRoundTrip");
    }


    /**
     * Compiles the pattern on each call. find makes it a substring search unless the pattern uses
     * "^".
     */
    private static boolean matches(String str, String pattern) {
        // Create a Pattern object
        Pattern p = Pattern.compile(pattern);

        Matcher m = p.matcher(str);
        return m.find();
    }

    /**
     * Returns the whole match, group 0, or "NULL " with a trailing space when nothing matches.
     */
    public static String extractMatchString(String pattern, String str) {
        String extractStr = "NULL ";

        // Create a Pattern object
        Pattern r = Pattern.compile(pattern);

        Matcher m = r.matcher(str);
        if (m.find()) {
            extractStr = m.group(0);
        }
        return extractStr;
    }
}
