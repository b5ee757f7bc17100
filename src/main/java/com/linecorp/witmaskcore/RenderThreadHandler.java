/*
 * Carries surface, render, encoder and shutdown requests to a RenderThread as Handler messages.
 * Each send method packs its arguments into a Message, with objects in obj and ints in arg1 and
 * arg2, and queues it. handleMessage unpacks it on the thread of the Looper this handler is bound
 * to and calls the matching RenderThread method, so those calls run one at a time in the order
 * sent.
 */
package com.linecorp.witmaskcore;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;

import com.linecorp.witmaskcore.encoder.VideoWriterAndroid;

import java.lang.ref.WeakReference;

public class RenderThreadHandler extends Handler {
    private static final String TAG = "RenderThreadHandler";
    /**
     * Message codes; each sender and its case in handleMessage must use the same value.
     */
    private final int SURFACE_CREATED_MSG = 1;
    private final int SURFACE_CHANGED_MSG = 2;
    private final int SURFACE_DESTROYED_MSG = 3;
    private final int SET_VIDEO_ENCODER_MSG = 10;
    private final int RENDER_MSG = 100;
    private final int SHUTDOWN_MSG = 200;

    /**
     * Weak, so queued messages do not keep the RenderThread from being collected.
     */
    private WeakReference<RenderThread> mRenderThreadWeakReference;

    /**
     * The implicit no-argument Handler constructor binds to the calling thread's Looper, so this
     * must be created on the thread meant to run RenderThread's methods.
     */
    public RenderThreadHandler(RenderThread thread) {
        mRenderThreadWeakReference = new WeakReference<RenderThread>(thread);
    }

    public void sendSurfaceCreated(SurfaceHolder surfaceHolder) {
        sendMessage(obtainMessage(SURFACE_CREATED_MSG, surfaceHolder));
    }
    public void sendSurfaceChanged(SurfaceHolder surfaceHolder, int width, int height) {
        // Width goes in arg1, height in arg2 and the holder in obj.
        sendMessage(obtainMessage(SURFACE_CHANGED_MSG, width, height, surfaceHolder));
    }

    public void sendSurfaceDestroyed(SurfaceHolder surfaceHolder){
        sendMessage(obtainMessage(SURFACE_DESTROYED_MSG, surfaceHolder));
    }

    public void sendFrame(){
        sendEmptyMessage(RENDER_MSG);
    }

    public void sendSetVideoEncoder(VideoWriterAndroid encoder, int aFbo) {
        // The frame buffer id goes in arg1; arg2 is unused.
        sendMessage(obtainMessage(SET_VIDEO_ENCODER_MSG, aFbo, 0, encoder));
    }

    /**
     * The callback travels in obj and reaches RenderThread.shutdown only after every message
     * queued before it has been handled.
     */
    public void shutdown(Runnable callback) {
        sendMessage(obtainMessage(SHUTDOWN_MSG, callback));
    }

    @Override
    public void handleMessage(Message msg) {
        int what = msg.what;
        RenderThread thread = mRenderThreadWeakReference.get();
        // Once the RenderThread has been collected, every message is logged and dropped.
        if (thread == null) {
            Log.w(TAG, "CameraThreadHandler: thread is null");
            return;
        }

        switch (what) {
            case SURFACE_CREATED_MSG: {
                SurfaceHolder surfaceHolder = (SurfaceHolder) msg.obj;
                thread.surfaceCreated(surfaceHolder);
                break;
            }
            case SURFACE_CHANGED_MSG : {
                SurfaceHolder surfaceHolder = (SurfaceHolder) msg.obj;
                thread.surfaceChanged(surfaceHolder, msg.arg1, msg.arg2);
                break;
            }
            case SURFACE_DESTROYED_MSG: {
                SurfaceHolder surfaceHolder = (SurfaceHolder) msg.obj;
                thread.surfaceDestroyed(surfaceHolder);
                break;
            }
            case RENDER_MSG: {
                thread.frame();
                break;
            }
            case SET_VIDEO_ENCODER_MSG: {
                VideoWriterAndroid encoder = (VideoWriterAndroid) msg.obj;
                thread.setVideoEncoder(encoder, msg.arg1);
                break;
            }
            case SHUTDOWN_MSG: {
                Runnable callback = (Runnable) msg.obj;
                thread.shutdown(callback);
                break;
            }
            default:
                // An unrecognised code throws on the handler's thread.
                throw new RuntimeException("unknown message id: " + what);
        }
    }
}
