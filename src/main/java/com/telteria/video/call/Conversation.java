/*
 * Runs one one-to-one video call with remoteUid, from the invite or incoming call through peer
 * connection setup to the end of the call. The call(), accept(), reject(), cancel() and close()
 * methods move an int status, mostly under the object's lock. Two anonymous handlers join the
 * pieces. signalingEvents takes messages from rtcClient, drops those for another call, and feeds
 * SDP and ICE candidates to the PeerConnectionClient. peerConnectionEvents sends local SDP and
 * candidates back through rtcClient and ends the call on disconnect or error. Two 30-second timers
 * bound the wait for an answer and for ICE to connect, and ICE servers come either from the
 * signaling message or from ClientConfigRetriever.
 */
package com.telteria.video.call;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.telteria.video.base.AudioModeManager;
import com.telteria.video.base.LocalStream;
import com.telteria.video.base.TelteriaVideoError;
import com.telteria.video.base.TelteriaVideoView;
import com.telteria.video.base.core.TelteriaVideoErrors;
import com.telteria.video.base.core.config.ClientConfig;
import com.telteria.video.base.core.config.ClientConfigRetriever;
import com.telteria.video.base.util.LogUtil;
import com.telteria.video.base.util.logging.LogWrapper;
import com.telteria.video.call.peerconnection.PeerConnectionClient;
import com.telteria.video.call.peerconnection.PeerConnectionEvents;
import com.telteria.video.call.recorder.TelteriaRecorder;
import com.telteria.video.call.report.QualityProtocolData;
import com.telteria.video.call.report.ReportDataManager;
import com.telteria.video.call.rtc.RTCClient;
import com.telteria.video.call.rtc.SignalingEvents;
import com.telteria.video.call.stats.LocalStreamStatsReport;
import com.telteria.video.call.stats.RemoteStreamStatsReport;
import com.telteria.video.call.stats.TelteriaStatsHelper;
import com.telteria.video.call.utilities.IdGenerator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RTCStatsReport;
import org.webrtc.SessionDescription;

/**
 * 代表一次会话。会话可以是主动发起，也可以被动触发。主动发起的会话调用
 * {@link #call(LocalStream, TelteriaVideoCallOptions)} 即开始视频会话。被动触发的
 * 会话通过 {@link #accept(LocalStream)} 或者 {@link #reject()} 表明是接听还是拒绝。
 *
 * @see TelteriaVideoCall
 */
public class Conversation {
  private static final LogWrapper logger = LogUtil.getLogWrapper(
      Conversation.class.getSimpleName());

  /** 呼叫状态——未连接。 */
  public static final int STATUS_NEW = 0;
  /** 呼叫状态——呼叫中。 */
  public static final int STATUS_OUTGOING_PENDING = 1;
  /** 呼叫状态——来电。 */
  public static final int STATUS_INCOMING_PENDING = 2;
  /** 呼叫状态——已经接听。 */
  public static final int STATUS_ACCEPTED = 3;
  /** 呼叫状态——已经连接。 */
  public static final int STATUS_ESTABLISHED = 4;
  /** 呼叫状态——结束。 */
  public static final int STATUS_CLOSED = 5;

  /**
   * 3000 × 10 = 30,000 ms, or 30 seconds, shared by the call timeout and the connect timeout.
   */
  private static final int defaultTimeoutMillis = 3000 * 10;

  /**
   * Every signaling handler below drops a message whose remote id differs from this value.
   */
  private String remoteUid;
  /**
   * True when built by newInitiativeConversation, false when built by newPassiveConversation.
   */
  private boolean initiative;

  private LocalStream localStream;
  private Listener listener;
  /**
   * Each timer is created anew on every start and set back to null by its cancel method, so
   * cancelling twice or before any start is harmless.
   */
  private Timer callTimeoutTimer;
  private Timer connectTimeoutTimer;
  /**
   * Obtained from PeerConnectionClient.getInstance(); a peer connection is created once the call
   * is accepted and closed in releaseResources().
   */
  private PeerConnectionClient peerConnectionClient = PeerConnectionClient.getInstance();
  /**
   * Empty for a caller, whose servers come from the accept response or the fetched config; a
   * callee gets the invite's list in newPassiveConversation.
   */
  private List<PeerConnection.IceServer> iceServers = new ArrayList<>();
  /**
   * Set by call() and read only on the caller side for the ICE transport policy.
   */
  private TelteriaVideoCallOptions callOptions;
  private String preferredVideoCodec;
  /**
   * Attributes of the other side's stream: from the invite for a callee, from the accept response
   * for a caller; onAddStream attaches them to the RemoteStream.
   */
  private Map<String, String> remoteAttributes;
  private StatsListener statsListener;
  /**
   * Replaced by each startLocalRecording(), so stopLocalRecording() stops only the latest
   * recorder.
   */
  private TelteriaRecorder recorder;
  // 上报时使用的会话角色，被叫接听或拒绝时为 1
  private int reportRole = 0;

  /**
   * Moves from NEW to OUTGOING_PENDING or INCOMING_PENDING, then to ACCEPTED and ESTABLISHED.
   * CLOSED is final. It is written from the caller's thread, timer threads and signaling and peer
   * connection callbacks.
   */
  private int status = STATUS_NEW;
  /**
   * The id generated here is overwritten by the constructor with the cid the factory passes in.
   */
  private String conversationId = IdGenerator.genUniqueId(System.currentTimeMillis());
  private RTCClient rtcClient;
  private TelteriaVideoCall videoCall;
  /**
   * Bound to the main looper, so listener callbacks posted through it run on the main thread.
   */
  private Handler mainHandler;
  /**
   * Counts stats callbacks; quality data goes out when it is 0, 30, 60 and so on.
   */
  private int statsCounter = 0;

  /** Constructs a caller conversation. */
  public static Conversation newInitiativeConversation(String remoteUid,
      RTCClient rtcClient,
      TelteriaVideoCall videoCall) {

    // The id is built by IdGenerator from the current time, and the status stays NEW until call()
    // sends the invite.
    String cid = IdGenerator.genUniqueId(System.currentTimeMillis());
    return new Conversation(cid, remoteUid, true, rtcClient, videoCall);
  }

  /** Constructs a callee conversation. */
  public static Conversation newPassiveConversation(String conversationId, String remoteUid,
      RTCClient rtcClient,
      TelteriaVideoCall videoCall, List<PeerConnection.IceServer> iceServers, String preferredVideoCodec, Map<String, String> atts) {

    Conversation conversation = new Conversation(conversationId, remoteUid, false, rtcClient, videoCall);
    // Starting at INCOMING_PENDING is what lets accept() and reject() proceed; the call timeout
    // started below closes an unanswered call after 30 seconds.
    conversation.status = STATUS_INCOMING_PENDING;
    conversation.iceServers = iceServers;
    conversation.preferredVideoCodec = preferredVideoCodec;
    conversation.remoteAttributes = atts;
    conversation.startCallTimeout();
    return conversation;
  }

  private Conversation(String cid, String remoteUid, boolean initiative,
      RTCClient rtcClient, TelteriaVideoCall videoCall) {

    this.mainHandler = new Handler(Looper.getMainLooper());

    this.remoteUid = remoteUid;
    this.initiative = initiative;
    this.conversationId = cid;
    this.rtcClient = rtcClient;
    // Signaling for this conversation now reaches signalingEvents, whose handlers check
    // conversation id and remote uid before acting.
    this.rtcClient.setSignalingEvents(signalingEvents);
    this.videoCall = videoCall;

    // Balanced by the unregister in reject(), in releaseResources() and where a call that never
    // connected ends: the call timeout and a busy or rejected response.
    AudioModeManager.getInstance().register();

    return;
  }

  public void setConversationListener(Listener listener) {
    this.listener = listener;
  }

  /**
   * @param statsListener - the listener of stats reports of the {@link Conversation}.
   */
  public void setStatsListener(StatsListener statsListener) {
    // A null argument is ignored, so a listener once set cannot be cleared through this method.
    if (statsListener != null) {
      this.statsListener = statsListener;
    }
  }

  /**
   * Accepts the call.
   *
   * @param localStream 本地视频流，不能为空。为空时回调错误码 40000。
   */
  public synchronized void accept(final LocalStream localStream) {
    // The stream is checked before the status, so a null stream reports error 40000 even when
    // accept() would be refused for its status.
    if (!checkLocalStream(localStream)) {
      return;
    }

    reportRole = 1;

    if (status != STATUS_INCOMING_PENDING) {
      logger.error("accept() called while status is not STATUS_INCOMING_PENDING.");
      return;
    }

    this.localStream = localStream;

    // If any server in the invite's list has a password, that list is used at once; otherwise the
    // servers are fetched from the client config below.
    if(hasCredentialedIceServer(iceServers)){
      // The callee always uses IceTransportPolicy.ALL and no preferred codec. The caller takes its
      // policy from the call options. Created before the accept goes out, so the caller's offer
      // finds the connection.
      peerConnectionClient.createPeerConnection(iceServers, localStream.getMediaStream(), peerConnectionEvents, TelteriaVideoCallOptions.IceTransportPolicy.ALL, null);
      rtcClient.accept(remoteUid, conversationId, localStream.getAttributes());
      // The status leaves INCOMING_PENDING here, which turns the still-running call timeout into
      // a no-op.
      status = STATUS_ACCEPTED;
      startConnectTimeout();
      return;
    }
    // Asynchronous. Until the config arrives nothing is sent and the status stays
    // INCOMING_PENDING, so the call timeout or reject() can still close the call, and a repeated
    // accept() fetches again.
    ClientConfigRetriever.getInstance().retrieveClientConfig(new ClientConfigRetriever.ClientConfigCallBack() {
      @Override
      public void onClientConfig(ClientConfig config) {
        // Returns null on a missing config or a nonzero code after it has already notified the
        // listener or the video call, so only logging is left here.
        ClientConfig validatedConfig = validateClientConfig(config);
        if(validatedConfig == null){
          logger.error("Get config failed. ");
          return;
        }
        synchronized (Conversation.this) {
          // A call closed meanwhile, or accepted by an earlier fetch, is not accepted again.
          if (status != STATUS_INCOMING_PENDING) {
            logger.error("Config arrived while status is not STATUS_INCOMING_PENDING.");
            return;
          }
          rtcClient.accept(remoteUid, conversationId, localStream.getAttributes());
          status = STATUS_ACCEPTED;
          startConnectTimeout();
          peerConnectionClient.createPeerConnection(validatedConfig.getIceServers(), localStream.getMediaStream(), peerConnectionEvents, TelteriaVideoCallOptions.IceTransportPolicy.ALL, null);
        }
      }
    });
  }

  /**
   * Rejects the call.
   */
  public synchronized void reject() {
    // Set before the status check, so the device report below carries role 1.
    reportRole = 1;

    if (status != STATUS_INCOMING_PENDING) {
      logger.error("reject() called while status is not STATUS_INCOMING_PENDING.");
      return;
    }

    // The device report goes out before the reject message, and no bye follows, because no peer
    // connection exists while the call is INCOMING_PENDING.
    rtcClient.reportDeviceProtocolData(conversationId, reportRole);
    rtcClient.reject(remoteUid, conversationId);
    status = STATUS_CLOSED;
    AudioModeManager.getInstance().unregister();
  }

  /**
   * Closes the conversation.
   */
  public synchronized void close() {
    // A second close(), or one after reject(), a timeout, a disconnect or an error, returns here
    // and sends no second bye.
    if (status == STATUS_CLOSED) {
      return;
    }
    // Set first, so handlers that check the status under the same lock see the call as ended.
    status = STATUS_CLOSED;
    cancelCallTimeout();
    cancelConnectTimeout();
    // The bye is sent whether the call is still OUTGOING_PENDING, ACCEPTED or ESTABLISHED.
    rtcClient.bye(remoteUid, conversationId);
    releaseResources();
  }

  /**
   * Reached only right after the status has become CLOSED under the lock, from close(), the
   * connect timeout, an ICE disconnect or a peer connection error, so it runs at most once per
   * call.
   */
  private void releaseResources() {
    ReportDataManager.setConversationEndTimeStamp(System.currentTimeMillis());
    rtcClient.reportEndProtocolData(conversationId, reportRole, ReportDataManager.getEndProtocolData());
    // Quality data is sent only if some was recorded, and the shared ReportDataManager is reset
    // only in that case.
    if (ReportDataManager.getSecondData() != null) {
      rtcClient.reportQualityProtocolData(conversationId, reportRole, ReportDataManager.getSecondData());
      ReportDataManager.resetData();
    }
    peerConnectionClient.closePeerConnection();
    AudioModeManager.getInstance().unregister();
  }

  /**
   * Gets remote id of the conversation. If the conversation is incoming, the remote id is the
   * caller id. Otherwise, it is the callee id.
   *
   * @return 对方 uid。
   */
  public String getRemoteUid() {
    return remoteUid;
  }

  /**
   * Gets status of the conversation.
   *
   * @return 当前呼叫的状态。
   */
  public int getStatus() {
    return status;
  }

  /**
   * Starts recording of conversation. The result of recording is saved in a file as mp4 video,audio
   * data.
   *
   * @param output The output "mp4" file.
   */
  public boolean startLocalRecording(File output, TelteriaVideoView localView, TelteriaVideoView remoteView) {
    // API level 18 (JELLY_BEAN_MR2) is the minimum; on older devices the method returns false and
    // creates no recorder.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
      logger.error(
          String.format(
              "Failed to execute 'startLocalRecording', API level 18 is required"
                  + "(current API level is %d)",
              Build.VERSION.SDK_INT));
      return false;
    }
    try {
      // Output size is fixed at 720×480; the recorder is prepared, given the two views, then
      // started, and an IOException from any step returns false.
      recorder = new TelteriaRecorder(output, 720, 480);
      recorder.prepare();
      recorder.setRecordViews(localView, remoteView);
      recorder.startRecording();
      return true;
    } catch (IOException e) {
      e.printStackTrace();
      return false;
    }
  }

  /**
   * Stops recording.
   *
   */
  public void stopLocalRecording() {
    // Does nothing when no recording was ever started.
    if (recorder != null) {
      recorder.stopRecording();
    }
  }

  /**
   * The status check comes first, so a second call() on the same conversation only logs and sends
   * nothing.
   */
  void call(LocalStream localStream, TelteriaVideoCallOptions callOptions) {
    if (status != STATUS_NEW) {
      logger.error("call() called, but status was not STATUS_NEW.");
      return;
    }

    if (!checkLocalStream(localStream)) {
      return;
    }

    this.localStream = localStream;
    this.callOptions = callOptions;

    // Set before the invite goes out, so the response handler and the timeout see
    // OUTGOING_PENDING.
    status = STATUS_OUTGOING_PENDING;
    rtcClient.call(remoteUid, callOptions.getData(), conversationId, localStream.getAttributes());

    // Bounds the wait for an answer: after 30 s with no response, onCallTimeout reports TIMEOUT to
    // the listener.
    startCallTimeout();
  }

  /**
   * Ends the conversation in whatever phase it is in. An incoming call is rejected, and an
   * outgoing, accepted or established one is closed with a bye. A NEW one is only marked CLOSED,
   * and a CLOSED one is left as it is. Restore messages in rtcClient are cleared in every case.
   */
  void cancel() {
    if (status == STATUS_INCOMING_PENDING) {
      reject();
    } else if (status == STATUS_OUTGOING_PENDING
        || status == STATUS_ESTABLISHED
        || status == STATUS_ACCEPTED) {
      close();
    } else if (status == STATUS_NEW) {
      status = STATUS_CLOSED;
    }
    rtcClient.clearRestoreMessages();
  }

  private void startConnectTimeout() {
    // A daemon timer that fires once after 30 s and then cancels itself.
    connectTimeoutTimer = new Timer(true);
    connectTimeoutTimer.schedule(new TimerTask() {
      @Override
      public void run() {
        onConnectTimeout();
        cancelConnectTimeout();
      }
    }, defaultTimeoutMillis);
  }

  private synchronized void cancelConnectTimeout() {
    if (connectTimeoutTimer != null) {
      connectTimeoutTimer.cancel();
      connectTimeoutTimer = null;
    }
  }

  /**
   * Only an ACCEPTED call is closed here, because onIceConnected moves the status to ESTABLISHED
   * and a connected call then ignores this timer.
   */
  private synchronized void onConnectTimeout() {
    if (status == STATUS_ACCEPTED) {
      status = STATUS_CLOSED;
      releaseResources();
      if (listener != null) {
        // The listener is called directly on the timer thread rather than posted to the main
        // thread.
        listener.onError(TelteriaVideoErrors.CONVERSATION_CONNECT_FAILED);
      }
    }
  }

  /**
   * Not cancelled when the call is answered: the status then leaves both PENDING states, so
   * onCallTimeout does nothing when the timer fires.
   */
  private void startCallTimeout() {
    callTimeoutTimer = new Timer(true);
    callTimeoutTimer.schedule(new TimerTask() {
      @Override
      public void run() {
        onCallTimeout();
        cancelCallTimeout();
      }
    }, defaultTimeoutMillis);
  }

  private synchronized void cancelCallTimeout() {
    if (callTimeoutTimer != null) {
      callTimeoutTimer.cancel();
      callTimeoutTimer = null;
    }
  }

  private synchronized void onCallTimeout() {
    // An unanswered call closes without a bye or releaseResources(), since no peer connection
    // exists yet; only audio mode is released. An incoming call's error reaches the listener
    // directly on the timer thread.
    if (status == STATUS_INCOMING_PENDING) {
      status = STATUS_CLOSED;
      AudioModeManager.getInstance().unregister();
      if (listener != null) {
        listener.onError(new TelteriaVideoError(41007, "Conversation Conversation Timeout !"));
      }
    } else if (status == STATUS_OUTGOING_PENDING) {
      status = STATUS_CLOSED;
      AudioModeManager.getInstance().unregister();
      if (listener != null) {
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            listener.onCallResponse(CallStatus.TIMEOUT);
          }
        });
      }
    }
  }

  /**
   * Only code 0 returns the config. For example, code 1 posts TOKEN_INVALID and code 2 posts
   * TOKEN_EXPIRED through videoCall, not the listener. Any other code, such as 5, logs and
   * notifies COULD_NOT_GET_CONFIG, and each failure returns null.
   */
  private ClientConfig validateClientConfig(ClientConfig clientConfig) {
    if (clientConfig == null) {
      logger.error("Error while retrieve client config. Client config is null.");
      notifyError(TelteriaVideoErrors.COULD_NOT_GET_CONFIG);
      return null;
    }
    int code = clientConfig.getCode();
    if (code != 0) {
      if (code == 1) {
        videoCall.postTokenError(TelteriaVideoErrors.TOKEN_INVALID);
      } else if (code == 2) {
        videoCall.postTokenError(TelteriaVideoErrors.TOKEN_EXPIRED);
      } else {
        logger.error("Retrieve client config error. code is : " + code + ".");
        notifyError(TelteriaVideoErrors.COULD_NOT_GET_CONFIG);
      }
      return null;
    }
    return clientConfig;
  }

  private void notifyError(final TelteriaVideoError error) {
    // With no listener the error is dropped.
    if (listener == null) {
      return;
    }

    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        listener.onError(error);
      }
    });
  }

  /**
   * Unlike notifyError, this reports error 40000 to the listener on the calling thread.
   */
  private boolean checkLocalStream(LocalStream localStream) {
    if (localStream == null) {
      logger.error("localStream is null.");
      if (listener != null) {
        listener.onError(new TelteriaVideoError(40000, "localStream can not be null."));
      }
      return false;
    }
    return true;
  }

  /**
   * True as soon as one server has a non-empty password; an empty list, or servers with only null
   * or empty passwords, gives false.
   */
  private boolean hasCredentialedIceServer(List<PeerConnection.IceServer> servers) {
    if(!servers.isEmpty()){
      for(PeerConnection.IceServer server : servers){
        if(server.password != null && !server.password.isEmpty()){
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Conversation's listener. It gets a notification when conversation's phase is over.
   */
  public interface Listener {
    /**
     * 被呼状态通知。
     *
     * @param callStatus 被呼状态。
     */
    void onCallResponse(CallStatus callStatus);

    /**
     * 收到远端流。
     *
     * @param remoteStream 远端流。
     */
    void onStreamReceived(RemoteStream remoteStream);

    /**
     * 对方已退出视频会话。
     */
    void onClosed();

    /**
     * 会话呼叫错误。
     *
     * @param e 错误。
     */
    void onError(TelteriaVideoError e);
  }

  /**
   * 此接口中提供流量上报方法。支持设置此接口的对象必须不为空。
   */
  public interface StatsListener {

    /**
     * 上行流量上报。
     *
     * @param localStreamStatsReport 上行流量。
     */
    void onLocalStreamStatsReport(LocalStreamStatsReport localStreamStatsReport);

    /**
     * 下行流量上报。
     *
     * @param remoteStreamStatsReport 下行流量上报。
     */
    void onRemoteStreamStatsReport(RemoteStreamStatsReport remoteStreamStatsReport);
  }

  /**
   * Each handler first compares the conversation id and remote uid with this conversation's
   * values, then logs and drops anything meant for another call.
   */
  private SignalingEvents signalingEvents = new SignalingEvents() {

    @Override
    public void onResponse(CallStatus callStatus, String conversationId, String remoteId, List<PeerConnection.IceServer> iceServers,
        String preferredVideoCodec, Map<String, String>atts) {
      if (!conversationId.equals(Conversation.this.conversationId)
          || !remoteId.equals(remoteUid)) {
        logger.error("Response cid or remoteUid not match."
            + " Local cid : " + Conversation.this.conversationId
            + ", response cid : " + conversationId
            + ", local remoteUid : " + remoteUid + ", response remoteUid : " + remoteId + ".");
        return;
      }
      // A response to a call that timed out or was closed, or that was already answered, is
      // dropped.
      if (status != STATUS_OUTGOING_PENDING) {
        logger.error("Response while status is not STATUS_OUTGOING_PENDING.");
        return;
      }

      // Posted for every response that gets this far. A server TIMEOUT matches neither branch
      // below, so it changes no state and the local call timeout still closes the call.
      if (listener != null) {
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            listener.onCallResponse(callStatus);
          }
        });
      }

      // On ACCEPTED the connect timeout starts, and the caller builds the peer connection and
      // creates the offer, which is sent through onSendOffer. Here iceServers and
      // preferredVideoCodec are this message's parameters, not the fields.
      if (callStatus == CallStatus.ACCEPTED) {
        status = STATUS_ACCEPTED;
        Conversation.this.remoteAttributes = atts;
        ReportDataManager.setAcceptTime(System.currentTimeMillis());
        startConnectTimeout();
        if(hasCredentialedIceServer(iceServers)){
          peerConnectionClient.createPeerConnection(iceServers, localStream.getMediaStream(), peerConnectionEvents, callOptions.getIceTransportPolicy(), preferredVideoCodec);
          peerConnectionClient.createOffer();
          return;
        }
        ClientConfigRetriever.getInstance().retrieveClientConfig(new ClientConfigRetriever.ClientConfigCallBack() {
          @Override
          public void onClientConfig(ClientConfig config) {
            ClientConfig validatedConfig = validateClientConfig(config);
            if(validatedConfig == null){
              return;
            }
            synchronized (Conversation.this) {
              // A call closed while the config was fetched gets no peer connection.
              if (status != STATUS_ACCEPTED) {
                return;
              }
              peerConnectionClient.createPeerConnection(validatedConfig.getIceServers(), localStream.getMediaStream(), peerConnectionEvents, callOptions.getIceTransportPolicy(), preferredVideoCodec);
              peerConnectionClient.createOffer();
            }
          }
        });
      } else if (callStatus == CallStatus.BUSY || callStatus == CallStatus.REJECTED) {
        // No peer connection exists yet, so the conversation closes without releaseResources()
        // and releases only audio mode.
        status = STATUS_CLOSED;
        AudioModeManager.getInstance().unregister();
        // Only a rejection sends a device report; a busy response closes without one.
        if (callStatus == CallStatus.REJECTED) {
          rtcClient.reportDeviceProtocolData(conversationId, reportRole);
        }
      }

      return;
    }

    @Override
    public void onRemoteDescription(final SessionDescription sdp, String conversationId,
        String remoteId, String restartId) {
      if (!Conversation.this.conversationId.equals(conversationId)
          || !remoteUid.equals(remoteId)) {
        logger.error("Sdp cid or remoteUid not match."
            + " Local cid : " + Conversation.this.conversationId
            + ", response cid : " + conversationId
            + ", local remoteUid : " + remoteUid + ", response remoteUid : " + remoteId + ".");
        return;
      }

      // restartId is passed through, and the matching answer is sent with it in onSendAnswer.
      peerConnectionClient.setRemoteDescription(sdp, restartId);
      return;
    }

    @Override
    public void onRemoteIceCandidate(final IceCandidate candidate, final String conversationId,
        final String remoteId) {
      if (!Conversation.this.conversationId.equals(conversationId)
          || !remoteUid.equals(remoteId)) {
        logger.error("Candidate cid or remoteUid not match."
            + " Local cid : " + Conversation.this.conversationId
            + ", response cid : " + conversationId
            + ", local remoteUid : " + remoteUid + ", response remoteUid : " + remoteId + ".");
        return;
      }

      // Candidates go straight to the peer connection client, whatever the status.
      peerConnectionClient.addRemoteIceCandidate(candidate);
      return;
    }

    @Override
    public void onRemoteIceCandidatesRemoved(IceCandidate[] candidates, String conversationId,
        String remoteId) {
      if (!Conversation.this.conversationId.equals(conversationId)
          || !remoteUid.equals(remoteId)) {
        logger.error("Candidate remove cid or remoteUid not match."
            + " Local cid : " + Conversation.this.conversationId
            + ", response cid : " + conversationId
            + ", local remoteUid : " + remoteUid + ", response remoteUid : " + remoteId + ".");
        return;
      }

      peerConnectionClient.removeRemoteIceCandidates(candidates);
      return;
    }

    @Override
    public void onByeMessage(String conversationId, String remoteId) {
      if (!Conversation.this.conversationId.equals(conversationId)
          || !remoteUid.equals(remoteId)) {
        logger.error("Bye message cid or remoteUid not match."
            + " Local cid : " + Conversation.this.conversationId
            + ", response cid : " + conversationId
            + ", local remoteUid : " + remoteUid + ", response remoteUid : " + remoteId + ".");
        return;
      }

      // Checked without the lock; close() checks again under it, so a bye that arrives during a
      // local close sends no second bye.
      if (status == STATUS_CLOSED) {
        return;
      }

      // 在主线程通知对方退出并关闭会话
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          if (listener != null) {
            listener.onClosed();
          }
          // onClosed runs before close(), so the listener still sees the status from before the
          // close; close() then sends a bye back and releases resources.
          close();
        }
      });

      return;
    }

    @Override
    public void onRestartIce(String conversationId, String remoteId) {
      if (!Conversation.this.conversationId.equals(conversationId)
          || !remoteUid.equals(remoteId)) {
        logger.error("Restart ice cid or remoteUid not match."
            + " Local cid : " + Conversation.this.conversationId
            + ", response cid : " + conversationId
            + ", local remoteUid : " + remoteUid + ", response remoteUid : " + remoteId + ".");
        return;
      }

      // Restarts ICE locally at the other side's request.
      peerConnectionClient.restartIce();
    }
  };

  private PeerConnectionEvents peerConnectionEvents = new PeerConnectionEvents() {
    @Override
    public void onIceConnected() {
      // Sent before ESTABLISHED is set; reaching ESTABLISHED makes a pending connect timeout a
      // no-op.
      rtcClient.reportDeviceProtocolData(conversationId, reportRole);
      status = STATUS_ESTABLISHED;
    }

    @Override
    public void onPeerConnectionCreateFailed(TelteriaVideoError error) {
      // Only reported here. The onError that always follows closes the call, releases resources
      // and tells the listener, so the status is left for it.
      rtcClient.reportStartProtocolData(conversationId, reportRole, error.getMessage(), null);
    }

    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
      // Each local candidate is sent to remoteUid under this conversation id as soon as it is
      // reported.
      rtcClient.sendLocalIceCandidate(iceCandidate, remoteUid, conversationId);
      return;
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
      rtcClient.sendLocalIceCandidateRemovals(iceCandidates, remoteUid, conversationId);
      return;
    }

    @Override
    public void onAddStream(final MediaStream mediaStream) {
      // remoteAttributes is read on the callback thread before the post; the receive time and the
      // start report are then recorded on the main thread.
      final RemoteStream remoteStream = new RemoteStream(mediaStream);
      remoteStream.setAttributes(remoteAttributes);
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          ReportDataManager.setStreamReceivedTimeStamp(System.currentTimeMillis());
          rtcClient.reportStartProtocolData(conversationId,
              reportRole, null, ReportDataManager.getStartProtocolData());
          if (listener != null) {
            listener.onStreamReceived(remoteStream);
          }

        }
      });
    }

    @Override
    public void onIceDisconnected() {
      // The first disconnect, error, timeout or close wins, checked and set under the lock. Later
      // ones see CLOSED and do nothing.
      synchronized (Conversation.this) {
        if (status != STATUS_CLOSED) {
          status = STATUS_CLOSED;
          releaseResources();
          if (listener != null) {
            mainHandler.post(new Runnable() {
              @Override
              public void run() {
                // Reported as error 41007, the same code used for an unanswered incoming call.
                listener.onError(new TelteriaVideoError(41007, "Conversation Timeout !"));
              }
            });
          }
        }
      }

    }

    @Override
    public void onPeerConnectionStatsReady(final RTCStatsReport statsReport) {
      // Both builders are filled from the same RTCStatsReport, together with remoteUid.
      LocalStreamStatsReport.Builder localStatsBuilder = new LocalStreamStatsReport.Builder();
      RemoteStreamStatsReport.Builder remoteStatsBuilder = new RemoteStreamStatsReport.Builder();
      TelteriaStatsHelper.convertToStatsReport(statsReport, remoteUid, localStatsBuilder, remoteStatsBuilder);
      // When no quality data has been recorded yet, an empty QualityProtocolData is sent instead.
      if (statsCounter % 30 == 0) {
        rtcClient.reportQualityProtocolData(conversationId,
            reportRole, ReportDataManager.getSecondData() == null ? new QualityProtocolData() :
                ReportDataManager.getSecondData());
      }
      statsCounter++;
      // Stats reach the stats listener on the callback thread, without a post to the main thread.
      if(statsListener != null){
        statsListener.onLocalStreamStatsReport(localStatsBuilder.build());
        statsListener.onRemoteStreamStatsReport(remoteStatsBuilder.build());
      }
    }

    @Override
    public void onError(final TelteriaVideoError e) {
      // The first disconnect, error, timeout or close to get the lock ends the call, as in
      // onIceDisconnected; this error is passed to the listener unchanged.
      synchronized (Conversation.this) {
        if (status != STATUS_CLOSED) {
          status = STATUS_CLOSED;
          releaseResources();
          if (listener != null) {
            mainHandler.post(new Runnable() {
              @Override
              public void run() {
                listener.onError(e);
              }
            });
          }
        }
      }
    }

    @Override
    public void onSendOffer(SessionDescription sdp, boolean isIceRestart) {
      // Offers, answers and restart requests from the peer connection client go to remoteUid under
      // this conversation id.
      rtcClient.sendOfferSdp(sdp, remoteUid, conversationId, isIceRestart);
    }

    @Override
    public void onSendAnswer(SessionDescription sdp, String restartId) {
      rtcClient.sendAnswerSdp(sdp, remoteUid, conversationId, restartId);
    }

    @Override
    public void onRestartIce() {
      rtcClient.sendRestartIce(remoteUid, conversationId);
    }
  };

}
