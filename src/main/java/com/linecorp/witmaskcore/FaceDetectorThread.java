/*
 * Runs a looper thread that performs full face detection with a UlsMultiTracker on frames posted
 * through its handler. The creator starts the thread and calls waitUntilReady, after which
 * getHandler returns the handler. tryFaceDetect on the handler keeps at most one request pending
 * and posts only when 500 ms have passed since the last detection finished. The handler's shutdown
 * message quits the looper so run returns.
 */
package com.linecorp.witmaskcore;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.uls.multifacetrackerlib.UlsMultiTracker;

import java.lang.ref.WeakReference;

public class FaceDetectorThread extends Thread
{
	private Object mStartLock = new Object();
	private boolean mReady = false;
	private final UlsMultiTracker mTracker;

	// Volatile: set on this thread and read on the thread that requests detection.
	private volatile long mLastFaceDetectionTime = 0;
	private volatile FaceDetectorThreadHandler mHandler;
	/**
	 * True from when a request is queued until detection on this thread finishes; while set,
	 * further requests are dropped.
	 */
	private volatile boolean mbFaceDetectionThreadRunning = false;

	public FaceDetectorThread(UlsMultiTracker tracker)
	{
		mTracker = tracker;
	}
	
	@Override
	public void run()
	{
		// The handler is created after Looper.prepare so it binds to this thread. It is assigned
		// before mReady, so waiters see it.
		Looper.prepare();
		mHandler = new FaceDetectorThreadHandler(this);
		synchronized (mStartLock)
		{
			mReady = true;
			mStartLock.notify();
		}
		Looper.loop();

		synchronized (mStartLock)
		{
			mReady = false;
		}
	}

	/**
	 * Interrupts are swallowed and the wait resumes, so this returns only once run has set mReady.
	 */
	public void waitUntilReady()
	{
		synchronized (mStartLock)
		{
			while (!mReady)
			{
				try
				{
					mStartLock.wait();
				}
				catch (InterruptedException ex) { }
			}
		}
	}

	private void shutdown()
	{
		// Only called from handleMessage, so myLooper is this thread's looper.
		Looper.myLooper().quit();
	}

	public FaceDetectorThreadHandler getHandler()
	{
		return mHandler;
	}

	private class FaceDetectorMessage
	{
		public byte[] bytes;
		public int width;
		public int height;
		public int rotation;
		public UlsMultiTracker.ImageDataType imageDataType;
	}
	
	public boolean tryFaceDetect(FaceDetectorMessage msg)
	{
		if(msg == null)
			return false;
		
		if(msg.bytes == null) {
			// Nothing to detect; the flag is cleared so later requests are taken.
			mbFaceDetectionThreadRunning = false;
			return false;
		}
		
		// The flag and timestamp are set after detection returns, so the 500 ms gap counts from
		// completion.
		boolean bRes = mTracker.findFacesAndAdd(msg.bytes, msg.width, msg.height, getNormalizedOrientation(msg.rotation), msg.imageDataType);
	
		mbFaceDetectionThreadRunning = false;
		mLastFaceDetectionTime = System.currentTimeMillis();
		
		return bRes;
	}

	/**
	 * For -90 the remainder is -90 and 270 is returned; 450 gives 90.
	 */
	public int getNormalizedOrientation(int degree) {
		degree = degree % 360;
		return (degree < 0) ? (degree + 360) : degree;
	}
	
	public class FaceDetectorThreadHandler extends Handler
	{
		private static final int MSG_SHUTDOWN = 100;
		private static final int MSG_TRY_FACE_DETECT = 1;
		
		private final WeakReference<FaceDetectorThread> mFaceDetectorThread;

		public FaceDetectorThreadHandler(FaceDetectorThread faceDetectorThread)
		{
			mFaceDetectorThread = new WeakReference<FaceDetectorThread>(faceDetectorThread);
		}

		public void shutdown()
		{
			sendEmptyMessage(MSG_SHUTDOWN);
		}
		
		public void tryFaceDetect(byte[] bytes, int width, int height, int rotation, UlsMultiTracker.ImageDataType imageDataType)
		{
			// Runs on the caller's thread. If the last detection finished at 1000 ms, a call at
			// 1300 is dropped (300 < 500) and one at 1600 is queued if nothing is pending. The
			// frame array is passed by reference, so detection reads it as it is when the message
			// runs.
			long currentTime = System.currentTimeMillis();
			long diffTime = currentTime - mLastFaceDetectionTime;
			
			if(diffTime >= 500 && !mbFaceDetectionThreadRunning)
			{
				mbFaceDetectionThreadRunning = true;
				FaceDetectorThread.FaceDetectorMessage data = new FaceDetectorThread.FaceDetectorMessage();
				data.bytes = bytes;
				data.width = width;
				data.height = height;
				data.rotation = rotation;
				data.imageDataType = imageDataType;

				sendMessage(obtainMessage(MSG_TRY_FACE_DETECT, data));
			}
		}
	
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);

			int what = msg.what;

			// Messages are ignored once the thread object has been collected.
			FaceDetectorThread faceDetectorThread = mFaceDetectorThread.get();

			if(faceDetectorThread != null)
			{
				switch(what)
				{
					case MSG_SHUTDOWN:
						faceDetectorThread.shutdown();
						break;
					case MSG_TRY_FACE_DETECT:
						faceDetectorThread.tryFaceDetect((FaceDetectorMessage)msg.obj);
						break;
					default:
						break;
				}
			}
		}
	}
}
