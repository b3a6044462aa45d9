/*
 * Holds one log row in memory: its database id, error code, message and module name. LogsBdd fills
 * it from a cursor when reading, and reads info, code and module when inserting; the id is not
 * written on insert because SQLite assigns it.
 */
package com.bratator.utils.logs;

public class StructLog {

    private int idLog = 0;
    private int codeErr = 0;
    private String info = null;
    private String moduleName = null;

    public int getIdLog() {
        return idLog;
    }

    public void setIdLog(int idLog) {
        this.idLog = idLog;
    }

    public int getCodeErr() {
        return codeErr;
    }

    public void setCodeErr(int codeErr) {
        this.codeErr = codeErr;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }
}
