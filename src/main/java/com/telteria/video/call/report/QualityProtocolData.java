package com.telteria.video.call.report;

import java.math.BigInteger;

/**
 * Defaults describe an empty sample: zero traffic, a 0*0 resolution and 15 fps. setSecondData
 * overwrites connType with the manager's stored value.
 */
public class QualityProtocolData {
    public String resolutionSent = "0*0"; //视频发送分辨率（width*height）
    public String resolutionRecv = "0*0"; //视频接收分辨率(width*height)
    public int frameRateSent = 15;//视频发送帧率
    public int frameRateRecv = 15;//视频接收帧率
    public int bitRateRecv = 0;//音视频接收码率
    public int bitRateSent = 0;//音视频发送码率
    public int rtt = 0;//往返时间
    public String packetLossAudio = "0";//音频丢包率
    public String packetLossVideo = "0";//视频丢包率
    public int jitterAudio = 0; //音频抖动
    public int jitterVideo = 0;//视频抖动
    public int connType = 0; //连接类型
    public BigInteger transferOut = new BigInteger("0"); //发送数据量
    public BigInteger transferIn = new BigInteger("0"); //接收数据量
}
