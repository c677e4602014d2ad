/*
 * End-of-call report record; ReportDataManager.getEndProtocolData builds and fills one from its
 * static call state.
 */
package com.telteria.video.call.report;

import java.math.BigInteger;

public class EndProtocolData {
    public long duration; //通话时间（秒为单位）
    public BigInteger transferIn; //接收数据量
    public BigInteger transferOut; //发送数据量
    public int status = 1;//通话状态，默认为1
    public int connType = 0; //连接类型
}
