/*
 * Holds one request's header values, its call counts and its rows before replay was turned off.
 * setCoverage turns the protected and unprotected counts into a percentage and an outcome label,
 * and print writes the detail block. The count setters must run before setCoverage, since it reads
 * those fields. Until setCoverage runs, coverage stays 0 and label stays null.
 */
package oracle.acchk.coverage;

import java.util.ArrayList;
import java.util.List;

public class Request {
    private String sql;
    private String funcode;
    /**
     * One of "[PASS]", "[WARNING]", "[FAIL]" or "[NOCALLS]" once setCoverage has run, null before.
     */
    private String label;
    private String filename;
    private String service_name;
    private String module_name;
    private String action_name;
    private String clientid;
    private int line_number;
    private List<Integer> list_last_sql_ttifun = new ArrayList<>();
    /**
     * Whole-number percentage of protected calls among protected plus unprotected calls. It stays
     * 0 for [NOCALLS].
     */
    private int coverage;
    private int protectedCalls;
    private int unprotectedCalls;
    /**
     * Kept and settable, but left out of coverage and not printed.
     */
    private int ignoredCalls;

    public String getSql() {
        return this.sql;
    }

    public void setSql(String stmt) {
        this.sql = stmt;
    }

    public String getFuncode() {
        return this.funcode;
    }

    public void setFuncode(String funcode) {
        this.funcode = funcode;
    }

    public String getFilename() {
        return this.filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getService_name() {
        return this.service_name;
    }

    public void setService_name(String service_name) {
        this.service_name= service_name;
    }

    public String getModule_name() {
        return this.module_name;
    }

    public void setModule_name(String module_name) {
        this.module_name= module_name;
    }

    public String getAction_name() {
        return this.action_name;
    }

    public void setAction_name(String action_name) {
        this.action_name= action_name;
    }

    public String getClientid() {
        return this.clientid;
    }

    public void setClientid(String clientid) {
        this.clientid= clientid;
    }

    public int getline_number() {
        return this.line_number;
    }

    public void setline_number(int line_number) {
        this.line_number= line_number;
    }


    public int getCoverage() {
        return this.coverage;
    }

    /**
     * Ignored calls do not count. Integer division truncates: 3 protected and 1 unprotected give
     * 75 [PASS], 1 and 3 give 25 [WARNING], 1 and 4 give 20 [FAIL], and 2 and 1 give 66. With both
     * at zero, coverage is untouched and the label is [NOCALLS].
     */
    public void setCoverage() {

        int total = protectedCalls + unprotectedCalls;

        if (total > 0) {
            coverage = (protectedCalls * 100) / (total);

            if (coverage >= 75) {
                this.label = "[PASS]";
            } else if (coverage < 25) {
                this.label = "[FAIL]";
            } else {
                this.label = "[WARNING]";
            }
        } else {
            this.label = "[NOCALLS]";
        }
    }

    public String getLabel() {
        return this.label;
    }

    public int getProtectedCalls() {
        return this.protectedCalls;
    }

    public void setProtectedCalls(int protectedCalls) {
        this.protectedCalls= protectedCalls;
    }

    public int getIgnoredCalls() {
        return this.ignoredCalls;
    }

    public void setIgnoredCalls(int ignoredCalls) {
        this.ignoredCalls= ignoredCalls;
    }

    public int getUnprotectedCalls() {
        return this.unprotectedCalls;
    }

    public void setUnprotectedCalls(int unprotectedCalls) {
        this.unprotectedCalls= unprotectedCalls;
    }

    /**
     * Returns the Request's own list, so changes through it alter this Request.
     */
    public List<Integer> getList_last_sql_ttifun() {
        return this.list_last_sql_ttifun;
    }

    /**
     * Builds a new list and copies each row, so the caller may clear or reuse its list afterwards.
     */
    public void setList_last_sql_ttifun(List<Integer> lastlist) {
        this.list_last_sql_ttifun=new ArrayList<>();
        for (Integer row : lastlist) {
            this.list_last_sql_ttifun.add(row);
        }
    }


    /**
     * Three lines of header, coverage and counts, then one line per recorded row, then a blank
     * line.
     */
    public void print() {
        System.out.print("      " + this.label);
        System.out.print("    Trace file name = " + this.filename);
        System.out.println("    Line number of Request start = " + this.line_number);
        System.out.print("        SERVICE NAME = " + this.service_name);
        System.out.print("    MODULE NAME = " + this.module_name);
        System.out.print("    ACTION NAME = " + this.action_name);
        System.out.println("    CLIENT ID = " + this.clientid);


        System.out.print("        Coverage(%) = " + this.coverage);
        System.out.print("      Protected Calls = " + this.protectedCalls);
        System.out.println("      UnProtected Calls = " + this.unprotectedCalls);

        if (list_last_sql_ttifun.size()>0) {
            for (Integer row : list_last_sql_ttifun) {
                System.out.println("        Row numberof the last call before DISABLED : " + row);
            }
        }
        System.out.println();
    }


}
