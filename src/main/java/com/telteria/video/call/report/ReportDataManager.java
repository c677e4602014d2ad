/*
 * Keeps one call's timing, connection type and latest quality sample in static fields, and turns
 * them into start and end report records. The call code is expected to set accept, stream-received
 * and end timestamps plus the connection type through the setters. getStartProtocolData and
 * getEndProtocolData then derive report values from those fields. resetData clears them between
 * calls. Saving, reading, retry counting and listing failed reports are passed straight to the
 * DatabaseHelper singleton, keyed by cid and type.
 */
package com.telteria.video.call.report;

import com.telteria.video.base.core.VideoContext;
import com.telteria.video.call.database.DatabaseHelper;
import com.telteria.video.call.database.DatabaseReportInfo;

import java.math.BigInteger;
import java.util.List;

import org.json.JSONObject;

public class ReportDataManager {

    /**
     * Private, so it is read only through shouldReport; no method here checks it before building
     * or saving data.
     */
    private static boolean reportEnabled = true;

    public static boolean shouldReport() {
        return reportEnabled;
    }

    public static void setShouldReport(boolean shouldReport) {
        reportEnabled = shouldReport;
    }
    private static long conversationEndTimeStamp;
    private static long streamReceivedTimeStamp;
    private static int connType;
    public static boolean connTypeSetted = false;
    /**
     * Public and not cleared by resetData, so a status set for one call carries into later end
     * reports until reassigned.
     */
    public static int status = 1;
    private static long acceptTime;
    private static QualityProtocolData secondData;
    public static void setConversationEndTimeStamp(long conversationEndTimeStamp) {
        ReportDataManager.conversationEndTimeStamp = conversationEndTimeStamp;
    }

    public static void setStreamReceivedTimeStamp(long timeStamp) {
        streamReceivedTimeStamp = timeStamp;
    }

    public static void setConnType(int connType) {
        ReportDataManager.connType = connType;
    }

    public static void setAcceptTime(long acceptTime) {
        ReportDataManager.acceptTime = acceptTime;
    }

    /**
     * Overwrites the sample's connType with the current value, so call setConnType first; the
     * passed object itself is changed and kept, and a null argument throws.
     */
    public static void setSecondData(QualityProtocolData data) {
        data.connType = connType;
        secondData = data;
    }

    public static QualityProtocolData getSecondData() {
        return secondData;
    }

    /**
     * Leaves status and reportEnabled untouched.
     */
    public static void resetData() {
        secondData = null;
        acceptTime = 0L;
        streamReceivedTimeStamp = 0L;
        connType = 0;
        conversationEndTimeStamp = 0L;
        connTypeSetted = false;
    }

    public static void saveReportData(String cid, JSONObject reportData, String type) {
        DatabaseHelper.getInstance().saveReportData(cid, reportData, type);
    }

    public static void deleteReportData(String cid, String type) {
        DatabaseHelper.getInstance().deleteReportData(cid, type);
    }

    public static DatabaseReportInfo getReportData(String cid, String type) {
        return DatabaseHelper.getInstance().getSaveReportData(cid, type);
    }

    /**
     * Stores the given retry count for the cid and type entry.
     */
    public static void updateCount(String cid, String type, int count) {
        DatabaseHelper.getInstance().updateReportRetryTime(cid, type, count);
    }

    public static List<DatabaseReportInfo> getAllFailedData() {
        return DatabaseHelper.getInstance().getFailedJsonObject();
    }

    public static StartProtocolData getStartProtocolData() {
        StartProtocolData startProtocolData = new StartProtocolData();
        // Example: acceptTime 1000 and streamReceivedTimeStamp 3500 give connTime 2500; if the
        // stream time is still 0 after acceptTime was set, the result is negative.
        startProtocolData.connTime = (int) (streamReceivedTimeStamp - acceptTime);
        startProtocolData.connType = connType;
        startProtocolData.pop = "";
        startProtocolData.presetFrameRate = VideoContext.getInstance().getFrameRate();
        String resolution =  VideoContext.getInstance().getWidth() + "*" +
                VideoContext.getInstance().getHeight();
        startProtocolData.presetResolution = resolution;
        return startProtocolData;
    }

    public static EndProtocolData getEndProtocolData() {
        EndProtocolData endProtocolData = new EndProtocolData();
        // Integer division truncates: acceptTime 10000 and end 72999 give 62999 / 1000 = 62
        // seconds.
        endProtocolData.duration = (conversationEndTimeStamp - acceptTime) / 1000;
        endProtocolData.status = status;
        endProtocolData.connType = connType;
        // Without a stored quality sample both transfer totals report zero; otherwise the sample's
        // BigInteger objects are reused.
        if (secondData != null) {
            endProtocolData.transferIn = secondData.transferIn;
            endProtocolData.transferOut = secondData.transferOut;
        } else {
            endProtocolData.transferIn = new BigInteger("0");
            endProtocolData.transferOut = new BigInteger("0");
        }
        return endProtocolData;
    }
}
