package com.telteria.video.call;

/**
 * 呼叫回复状态。呼叫后监听 {@link Conversation.Listener#onCallResponse(CallStatus)} 回调以得到对方回复状态。
 *
 * @see Conversation
 */
public enum  CallStatus {
  /** 同意呼叫。 */
  ACCEPTED,
  /** 拒绝呼叫。 */
  REJECTED,
  /** 忙。用户被叫时可能忙，会返回该错误码。 */
  BUSY,
  /** 无应答。用户被叫时可能无应答（逾30秒会返回此错误）。 */
  TIMEOUT;

  /**
   * 根据字符串返回CallStatus对象。
   *
   * @param status 打电话返回的状态。
   * @return  打电话返回的状态对应的CallStatus对象。
   */
  public static CallStatus fromString(String status) {
    // Only the exact lowercase signaling words map to a status. Any other text throws
    // IllegalArgumentException, and a null status throws NullPointerException from the string
    // switch.
    switch (status) {
      case "accept":
        return ACCEPTED;
      case "reject":
        return REJECTED;
      case "busy":
        return BUSY;
      case "timeout":
        return TIMEOUT;
      default:
        throw new IllegalArgumentException("No CallStatus with text " + status + " found.");
    }
  }
};
