package com.telteria.video.call.report;

public class StartProtocolData {
    /**
     * Milliseconds. The same timestamps are divided by 1000 for the end-report duration.
     */
    public int connTime;//连接时间：接收大流时间点 - 应答时间点
    public int connType;
    public String pop;//接收大流pop点
    public int presetFrameRate; //预设帧率
    public String presetResolution; //预设分辨率 (width * height)
}
