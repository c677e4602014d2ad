// Stands in for com.telteria.video.call.recorder.TelteriaRecorder (the SDK's MP4 recorder, not in the tree): no media is encoded; the output file is a plain-text record of the recording.
package com.telteria.video.call.recorder;

import com.telteria.video.base.TelteriaVideoView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class TelteriaRecorder {
    private final File output;
    private final int width;
    private final int height;
    private PrintWriter writer;
    private long startMillis;

    public TelteriaRecorder(File output, int width, int height) {
        this.output = output;
        this.width = width;
        this.height = height;
    }

    /** Creates the output file and writes its header. */
    public void prepare() throws IOException {
        writer = new PrintWriter(new FileWriter(output));
        writer.println("TelteriaRecorder " + width + "x" + height);
    }

    public void setRecordViews(TelteriaVideoView localView, TelteriaVideoView remoteView) {
        writer.println("views local=" + describe(localView) + " remote=" + describe(remoteView));
    }

    public void startRecording() {
        startMillis = System.currentTimeMillis();
        writer.println("start " + startMillis);
        writer.flush();
    }

    public void stopRecording() {
        long now = System.currentTimeMillis();
        writer.println("stop " + now + " duration " + (now - startMillis) + "ms");
        writer.close();
    }

    private static String describe(TelteriaVideoView view) {
        return view == null ? "none" : view.getWidth() + "x" + view.getHeight();
    }
}
