/*
 * Runs ImageEncoderCore's draining on its own Looper thread, driven by messages. The constructor
 * starts the thread and waits on mReadyFence until run() has created the handler, so mHandler is
 * set when it returns. frameAvailableSoon posts a message that drains without end of stream.
 * stopRecording posts a message that drains with end of stream, releases the core, runs the
 * caller's callback and quits the looper, after which run() clears the ready state. Messages are
 * handled one at a time in posting order, so frames posted before the stop are drained first.
 */
package com.linecorp.witmaskcore.encoder;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

public class TextureImageEncoder implements Runnable {

    private static final String TAG = "TextureImageEncoder";
    private static final boolean VERBOSE = false;

    private Object mReadyFence = new Object();
    private boolean mReady;

    private ImageEncoderCore mImageEncoder;
    private volatile EncoderHandler mHandler;

    /**
     * Lower bound for the presentation timestamps handed to the encoder.
     */
    protected long prevOutputPTSUs = 0;

    private boolean mRunning;

    private static final int MSG_STOP_RECORDING = 1;
    private static final int MSG_FRAME_AVAILABLE = 2;

    public TextureImageEncoder(ImageEncoderCore imageEncoder) {
        Log.d(TAG, "Encoder: startRecording()");

        mImageEncoder = imageEncoder;

        synchronized (mReadyFence) {
            if (mRunning) {
                Log.w(TAG, "Encoder thread already running");
                return;
            }
            mRunning = true;
            new Thread(this, "TextureMovieEncoder").start();
            // The loop covers wakeups that come before run() has set mReady.
            while (!mReady) {
                try {
                    mReadyFence.wait();
                } catch (InterruptedException ie) {
                    // ignore
                }
            }
        }
    }

    public void stopRecording(Runnable callback) {
        mHandler.sendMessage(mHandler.obtainMessage(MSG_STOP_RECORDING, callback));
    }

    public boolean isRecording() {
        synchronized (mReadyFence) {
            return mRunning;
        }
    }

    /**
     * Does nothing before the thread is ready or after it has exited.
     */
    public void frameAvailableSoon() {
        synchronized (mReadyFence) {
            if (!mReady) {
                return;
            }
        }

        mHandler.sendMessage(mHandler.obtainMessage(MSG_FRAME_AVAILABLE));
    }

    @Override
    public void run() {
        Looper.prepare();
        synchronized (mReadyFence) {
            mHandler = new EncoderHandler(this);
            mReady = true;
            mReadyFence.notify();
        }
        Looper.loop();

        Log.d(TAG, "Encoder thread exiting");
        synchronized (mReadyFence) {
            mRunning = false;
            mReady = false;
            mHandler = null;
        }
    }

    /**
     * Holds the encoder weakly, so the handler does not keep it reachable; messages that arrive
     * after it is collected are ignored.
     */
    private static class EncoderHandler extends Handler {
        private WeakReference<TextureImageEncoder> mWeakEncoder;

        public EncoderHandler(TextureImageEncoder encoder) {
            mWeakEncoder = new WeakReference<TextureImageEncoder>(encoder);
        }

        @Override  // runs on encoder thread
        public void handleMessage(Message inputMessage) {
            int what = inputMessage.what;
            Object obj = inputMessage.obj;

            TextureImageEncoder encoder = mWeakEncoder.get();
            if (encoder == null) {
                Log.w(TAG, "EncoderHandler.handleMessage: encoder is null");
                return;
            }

            switch (what) {
                case MSG_STOP_RECORDING:
                    encoder.handleStopRecording(obj);
                    // Quitting drops any messages still queued, so frames posted after the stop
                    // are never drained.
                    Looper.myLooper().quit();
                    break;
                case MSG_FRAME_AVAILABLE:
                    encoder.handleFrameAvailable();
                    break;
                default:
                    break;
            }
        }
    }

    private void handleFrameAvailable() {
        long timestampNanos = getPTSUs();
        mImageEncoder.drainEncoder(false, timestampNanos);
    }

    private void handleStopRecording(Object obj) {
        Log.d(TAG, "handleStopRecording");

        long timestampNanos = getPTSUs();
        mImageEncoder.drainEncoder(true, timestampNanos);

        mImageEncoder.release();

        Runnable callback = (Runnable) obj;
        if (callback != null) {
            callback.run();
        }
    }

    /**
     * Current time in microseconds, raised to prevOutputPTSUs when earlier; for example, 9000 with
     * a floor of 12000 becomes 12000.
     */
    protected long getPTSUs() {
        long ptsUs = System.nanoTime() / 1000L;
        if (ptsUs < prevOutputPTSUs) {
            ptsUs += (prevOutputPTSUs - ptsUs);
        }

        return ptsUs;
    }
}
