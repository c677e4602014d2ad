// Stands in for com.telteria.video.base.TelteriaVideoView of the Telteria video base SDK (not served): the video renderer; with no frames to draw it fills grey while an enabled track is attached, else black.
package com.telteria.video.base;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import org.webrtc.MediaStreamTrack;

public class TelteriaVideoView extends View {
    private volatile MediaStreamTrack videoTrack;

    public TelteriaVideoView(Context context) {
        super(context);
    }

    public TelteriaVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVideoTrack(MediaStreamTrack videoTrack) {
        this.videoTrack = videoTrack;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        MediaStreamTrack track = videoTrack;
        canvas.drawColor(track != null && track.enabled() ? Color.DKGRAY : Color.BLACK);
    }
}
