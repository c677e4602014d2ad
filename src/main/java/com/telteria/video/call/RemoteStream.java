/*
 * Wraps a received WebRTC MediaStream as a Stream; Conversation builds one per added remote stream
 * and attaches the remote attributes.
 */
package com.telteria.video.call;

import com.telteria.video.base.core.Stream;

import org.webrtc.MediaStream;

/**
 * 表示远端的流。远端流列表表示当前连接的对方已经发布的流，可以通过remoteStream.getAttributes()获取流的自定义字段信息。
 *
 * @see com.telteria.video.base.TelteriaVideoView
 */
public class RemoteStream extends Stream {

  public RemoteStream(MediaStream adapteeObject) {
    super(adapteeObject);
  }
}
