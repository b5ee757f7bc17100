/*
 * Holds the state that encoder subclasses share: the target muxer, its track index (-1 until a
 * subclass stores what addTrack returned), a reusable BufferInfo and the codec. The muxer-started
 * flag changes only through setMuxerStarted. drainEncoder does nothing here, and AudioEncoderCore
 * overrides it.
 */
package com.linecorp.witmaskcore.encoder;

import android.media.MediaCodec;
import android.media.MediaMuxer;

public class EncoderBase {

    protected MediaMuxer mMuxer;
    protected int mTrackIndex;
    protected MediaCodec.BufferInfo mBufferInfo;
    protected MediaCodec mEncoder;

    /**
     * Used to synchronize processing on VideoEncoderCore and AudioEncoderCore.
     */
    private boolean mMuxerStarted;

    public EncoderBase(MediaMuxer mediaMuxer) {
        mMuxer = mediaMuxer;
        mMuxerStarted = false;
        mTrackIndex = -1;
        mBufferInfo = new MediaCodec.BufferInfo();
    }

    public void drainEncoder(boolean endOfStream, long presentationTimeUs) {

    }

    protected boolean isMuxerStarted() {
        return mMuxerStarted;
    }

    public void setMuxerStarted(boolean started) {
        mMuxerStarted = started;
    }

    public int getTrackIndex() {
        return mTrackIndex;
    }
}
