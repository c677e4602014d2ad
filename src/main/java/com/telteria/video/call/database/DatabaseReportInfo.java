/*
 * Plain row holder filled from one table row by DatabaseHelper.
 */
package com.telteria.video.call.database;

public class DatabaseReportInfo {
    public String cid;
    public String jsonObject;
    public long time;
    public String type;
    public int retryTime;
}
