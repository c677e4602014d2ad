/*
 * Turns one WebRTC stats report into values on a local and a remote stats builder plus a
 * QualityProtocolData record handed to ReportDataManager. All state is static and shared, and each
 * rate is a difference from the previous call. Byte and frame counters are kept between calls, and
 * frame deltas are halved, which gives per-second values only when calls are two seconds apart.
 * Until a succeeded, writable candidate pair has been seen, reaching a candidate, track or
 * inbound-rtp entry ends the call without reporting. reset() clears the counters so the next call
 * starts from zero.
 */
package com.telteria.video.call.stats;

import com.telteria.video.base.util.LogUtil;
import com.telteria.video.base.util.logging.LogWrapper;
import com.telteria.video.call.report.QualityProtocolData;
import com.telteria.video.call.report.ReportDataManager;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.Map;

import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;

public class TelteriaStatsHelper {
    private static LogWrapper logger = LogUtil.getLogWrapper(TelteriaStatsHelper.class.getSimpleName());

    private static String lastLocalCandidateId = "";
    private static String lastRemoteCandidateId = "";
    private static BigInteger lastBytesSent = new BigInteger("0");
    private static long lastFramesSent;
    private static BigInteger lastBytesReceived = new BigInteger("0");
    private static long lastFramesReceived;
    /**
     * Set by the first succeeded, writable pair and kept across calls until reset(), so later
     * calls process candidate and track entries even when the map yields them before the pair.
     */
    private static boolean candidatePairReady;

    private static long spareLongB;
    private static long spareLongC;

    /**
     * One record reused across calls; fields that a call does not update keep their previous
     * values and are reported again.
     */
    private static QualityProtocolData qualityData = new QualityProtocolData();

    /**
     * After reset the previous counters are 0, so the first rates cover every byte and frame since
     * the stream started.
     */
    public static void reset() {
        lastLocalCandidateId = "";
        lastRemoteCandidateId = "";
        lastBytesSent = new BigInteger("0");
        lastFramesSent = 0;
        lastBytesReceived = new BigInteger("0");
        lastFramesReceived = 0;
        spareLongB = 0;
        spareLongC = 0;
        candidatePairReady = false;
        qualityData = new QualityProtocolData();
    }

    /**
     * Writes into the builders the caller passes in; it returns nothing and does not call build().
     */
    public static void convertToStatsReport(RTCStatsReport report,
                                            String userId,
                                            LocalStreamStatsReport.Builder localStatsReportBuilder,
                                            RemoteStreamStatsReport.Builder remoteStatsReportBuilder) {
        remoteStatsReportBuilder.setUserId(userId);
        Map<String, RTCStats> statsMap = report.getStatsMap();
        BigInteger ZERO_BIG_INT = new BigInteger("0");
        // Filled only when the candidate-pair entry is visited, so candidate entries visited
        // before it in the same call match nothing.
        String currentLocalCandidateId = "";
        String currentRemoteCandidateId = "";
        String localCandidateType = "";
        for (RTCStats stats : statsMap.values()) {
            switch (stats.getType()) {
                case "candidate-pair":
                    Map<String, Object> members = stats.getMembers();
                    if (members.get("state") != null &&
                            "succeeded".equals(members.get("state"))
                            && members.get("writable") != null &&
                            true == (Boolean)members.get("writable")) {
                        if (!candidatePairReady) candidatePairReady = true;
                        currentLocalCandidateId = members.get("localCandidateId").toString();
                        currentRemoteCandidateId = members.get("remoteCandidateId").toString();
                        BigInteger bytesSent =
                                members.get("bytesSent") == null ? ZERO_BIG_INT : (BigInteger) members.get("bytesSent");
                        localStatsReportBuilder.setBytesSent(bytesSent);
                        BigInteger bytesReceived = members.get("bytesReceived") == null ? ZERO_BIG_INT : (BigInteger) members.get("bytesReceived");
                        remoteStatsReportBuilder.setBytesReceived(bytesReceived);
                        Double currentRoundTripTime = (Double) members.get("currentRoundTripTime");
                        // Seconds to whole milliseconds, truncated: 0.0456 s gives 45.
                        remoteStatsReportBuilder.setDelay(new Double(currentRoundTripTime * 1000).intValue());
                        // Example: 100000 bytes before and 151200 now give (51200 × 8) / 2048 =
                        // 200; integer division drops any remainder.
                        int bitSentRate = bytesSent.subtract(lastBytesSent).multiply(new BigInteger("8")).divide(new BigInteger("2048")).intValue();
                        int bitRateRecv = bytesReceived.subtract(lastBytesReceived).multiply(new BigInteger("8")).divide(new BigInteger("2048")).intValue();
                        localStatsReportBuilder
                                .setBitsSentRate(bitSentRate);
                        remoteStatsReportBuilder
                                .setBitsReceivedRate(bitRateRecv);
                        // Saved for the next call's delta; reset() sets them back to 0.
                        lastBytesSent = bytesSent;
                        lastBytesReceived = bytesReceived;

                        // Same truncated millisecond round-trip value that was given to the remote
                        // report.
                        qualityData.rtt = (new Double(currentRoundTripTime * 1000)).intValue();
                        qualityData.transferOut = bytesSent;
                        qualityData.transferIn = bytesReceived;
                        qualityData.bitRateSent = bitSentRate;
                        qualityData.bitRateRecv = bitRateRecv;
                    }

                    break;
                case "local-candidate":
                    // A return, not a break: with no usable pair yet, the whole method ends and
                    // ReportDataManager is not called for this report.
                    if (!candidatePairReady) return;
                    members = stats.getMembers();
                    // Only the candidate named by the pair selected in this call is used.
                    if (currentLocalCandidateId.equals(stats.getId())) {
                        if (null != members.get("candidateType")) {
                            localCandidateType = members.get("candidateType").toString();
                            localStatsReportBuilder.setLocalCandidateType(members.get("candidateType").toString());
                        }
                    }
                    break;
                case "remote-candidate":
                    if (!candidatePairReady) return;
                    members = stats.getMembers();
                    if (currentRemoteCandidateId.equals(stats.getId())) {
                        // Here continue and break both move on to the next entry; a missing type
                        // leaves the builder's placeholder.
                        if (null == members.get("candidateType")) {
                            continue;
                        }
                        remoteStatsReportBuilder.setRemoteCandidateType(members.get("candidateType").toString());
                    }
                    break;
                case "track":
                    if (!candidatePairReady) return;
                    members = stats.getMembers();
                    // remoteSource true marks a received track; the else branch handles the sent
                    // track, and audio tracks are ignored in both.
                    if (true == (Boolean) members.get("remoteSource")) {
                        if ("video".equals(members.get("kind"))) {
                            if (members.get("frameHeight") != null && members.get("frameWidth") != null) {
                                remoteStatsReportBuilder
                                        .setHeight((long) members.get("frameHeight"));
                                remoteStatsReportBuilder
                                        .setWidth((long) members.get("frameWidth"));
                                // Stored as width*height, for example 640*480.
                                qualityData.resolutionRecv = (long) members.get("frameWidth") + "*" + (long) members.get("frameHeight");
                            } else {
                                remoteStatsReportBuilder
                                        .setHeight(0);
                                remoteStatsReportBuilder
                                        .setWidth(0);
                                qualityData.resolutionRecv = "0*0";
                            }
                            long currentFrameRecv = (long) members.get("framesReceived");
                            // Example: 300 frames before and 330 now give (330 − 300) / 2 = 15.
                            int frameRate = (int) ((currentFrameRecv - lastFramesReceived) / 2);
                            remoteStatsReportBuilder
                                    .setFps(frameRate);
                            qualityData.frameRateRecv = frameRate;

                            lastFramesReceived = currentFrameRecv;
                        }
                    } else {
                        if ("video".equals(members.get("kind"))) {
                            // this is the local stream stats; sizes are missing before the first
                            // frame is sent
                            if (members.get("frameHeight") != null && members.get("frameWidth") != null) {
                                localStatsReportBuilder
                                        .setHeight((long) members.get("frameHeight"));
                                localStatsReportBuilder
                                        .setWidth((long) members.get("frameWidth"));
                                qualityData.resolutionSent = (long) members.get("frameWidth") + "*" + (long) members.get("frameHeight");
                            } else {
                                localStatsReportBuilder
                                        .setHeight(0);
                                localStatsReportBuilder
                                        .setWidth(0);
                                qualityData.resolutionSent = "0*0";
                            }
                            long currentFramesSent = (long) members.get("framesSent");
                            // Same halving as for received frames: 60 more frames sent give 30.
                            int fps = (int) ((currentFramesSent - lastFramesSent) / 2);
                            localStatsReportBuilder
                                    .setFps(fps);
                            qualityData.frameRateSent = fps;

                            lastFramesSent = currentFramesSent;
                        }
                    }
                    break;
                case "inbound-rtp":
                    if (!candidatePairReady) return;
                    members = stats.getMembers();
                    if ("audio".equals(members.get("mediaType"))) {
                        // Seconds to milliseconds, truncated: 0.012 gives 12.
                        double jitter = (double) members.get("jitter");
                        qualityData.jitterAudio = (int) (jitter * 1000);
                        Long packetsReceived = (Long) members.get("packetsReceived");
                        Long packetsLost = (Long) members.get("packetsLost");

                        // Ratio to four decimals, rounded half up: 3 lost of 200 received gives
                        // 0.0150; with 0 received the previous value stays.
                        if (packetsReceived != 0)
                            qualityData.packetLossAudio = new BigDecimal
                                    (packetsLost).divide(new BigDecimal(packetsReceived), 4, RoundingMode.HALF_UP).toString();
                    } else {
                        // Every inbound entry whose mediaType is not audio updates the video loss
                        // figure.
                        Long packetsReceived = (Long) members.get("packetsReceived");
                        Long packetsLost = (Long) members.get("packetsLost");

                        if (packetsReceived != 0)
                            qualityData.packetLossVideo = new BigDecimal
                                    (packetsLost).divide(new BigDecimal(packetsReceived), 4, RoundingMode.HALF_UP).toString();
                    }
                    break;
                default:
                    break;
            }
        }
        // Decided by the local candidate of the selected pair: relay gives 2, and anything else,
        // including no match, gives 1.
        if ("relay".equals(localCandidateType)) {
            ReportDataManager.setConnType(2);
        } else {
            ReportDataManager.setConnType(1);
        }
        // Passes the shared record, so it holds this call's values plus any older ones that were
        // not updated.
        ReportDataManager.setSecondData(qualityData);
    }
}
