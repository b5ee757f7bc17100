/*
 * Connects a camera thread, a native face-effect engine and an encoder behind a GL surface view.
 * start either queues internalStart on the render thread or defers it to onSurfaceCreated;
 * internalStart opens the camera, and deviceOpened then starts the engine and marks the view
 * started. Each onDrawFrame applies the queued mask, effect and filter requests, draws the camera,
 * feeds the frame and face data to updateFrame, then appends a video frame or saves a pending
 * still. stop queues internalStop on the render thread, and the mSync lock guards the lifecycle
 * flags, recording state and load requests shared across threads.
 */
package com.linecorp.witmaskcore;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;

import com.linecorp.witmaskcore.encoder.VideoWriterAndroid;

import java.io.IOException;

public class PlatformViewAndroid extends PlatformViewAndroidBase implements CameraThread.CameraEventHandler {
	///////////////////////////////////////////////////////////////////////////////
	/// Platform View
	///////////////////////////////////////////////////////////////////////////////
	public interface PlatformViewHandler {
		/**
		 * onInitialized comes from deviceOpened after the engine starts; the load, filter and
		 * face-count callbacks come from onDrawFrame, the first three while mSync is held.
		 */
		public void onInitialized();
		public void onDeviceNotSupportedYet();
		public void onCameraOpenFailed();
		public void onFaceCountChanged(int faceCount);

        public void onMaskLoaded();
        public void onEffectLoaded();
        public void onFilterChanged(String filterName);
	}
	
	///////////////////////////////////////////////////////////////////////////////
	/// Video Recording Callback class
	///////////////////////////////////////////////////////////////////////////////	
	public interface PlatformViewCaptureHandler {
		/**
		 * A refused or failed recording reports false with either the requested path or an empty
		 * string; onCaptureComplete hands back the state passed to capture unchanged.
		 */
		public void onRecordComplete(boolean success, String filePath);
		public void onCaptureComplete(boolean success, String filePath, int state);
	}
	
    /**
     * mSync guards the start, stop and record flags and the queued load requests; mStopSync is
     * used only by stopSync's wait.
     */
    protected final Object mSync = new Object();
    protected final Object mStopSync = new Object();
    private String mLastTriggerMessage;
    private String mLastTriggerIcon;
    private int mLastFaceCount;
    
    /**
     * Means no pending load; onDrawFrame compares it by reference and writes it back after each
     * load.
     */
    private static final String CONTENT_LOAD_REQUEST_EMPTY = "##EMPTY##";
    /**
     * The three requests below are written by loadMask, loadEffect and nextFilter, and each is
     * consumed at most once per frame.
     */
    private String mMaskLoadRequest;
    private String mEffectLoadRequest;
    private boolean mFilterChangeRequest;
	
	private CameraThread mCameraThread;
	public final int CAMERA_WIDTH = 1280;
	public final int CAMERA_HEIGHT = 960;
	public PlatformViewHandler handler;
	private int mDeviceGrade;

	private int mRecordingWidth;
	private int mRecordingHeight;
	/**
	 * Size used by capture and by startRecord(path); for a 90 or 270 degree orientation
	 * startRecord swaps it to 1440x810 for the encoder.
	 */
	public final int DEFAULT_CAPTURE_WIDTH = 810;
	public final int DEFAULT_CAPTURE_HEIGHT = 1440;

	private String captureFilePath;	
	private boolean mSurfaceCreated;
	
	/**
	 * Set by start and cleared when deviceOpened completes the first open, or by stop while
	 * startup still waits for a surface; while set, start returns false.
	 */
	private boolean mIsStaring;
	private boolean mIsStarted;
	private boolean mIsClosing;
	
	boolean isFrontCamera = true;
	private boolean mCameraRotatating;
	/**
	 * Set by start when no surface exists yet; onSurfaceCreated consumes it and runs
	 * internalStart.
	 */
	private boolean mNeedStartupWhenSurfaceCreated;
	/**
	 * Makes onDrawFrame skip updateFrame from the stop call until internalStop has finished on the
	 * render thread.
	 */
	private boolean mStopRequest;

	private OrientationEventListener orientationEventListener;
	/**
	 * Holds 0, 180, 90 or -90 from the listener below, with the sign flipped for the rear camera.
	 */
	private int mScreenOrientation = 0;
	private boolean mIsRecording;
	private boolean mIsRecordClosing;
	
	private int mCaptureState;
	
	private VideoWriterAndroid mVideoWriter;

	
	//////////////////////////////////
	//  WIT MASK LOAD / SHUTDOWN - 마스크 로드 / 해제
	//////////////////////////////////
	private static native void startEngine(AssetManager assetManager, String externalDataDirectory, String language,
			int deviceGrade, int frameBufferWidth, int frameBufferHeight, int surfaceWidth, int surfaceHeight);
	private static native void updateFrame(int frameBufferWidth, int frameBufferHeight, int frameBufferTexture, float[] shape_data, float[] pose_data, int faceCount);
	private static native void stopEngine();
	
	//////////////////////////////////
	//  WIT CAMERA METHODS - 카메라 처리
	//////////////////////////////////
	// For Capture Methods
	private static native void startCapture(int width, int height, int orientation);
	private static native void stopCapture();		
	private static native boolean captureToFile(String path);
	private static native int getCaptureFrameBufferTexture();
	
	//////////////////////////////////
	//  WIT RUNTIME METHODS - 내부에서 내부 상태 체크
	//////////////////////////////////
	private static native String getActiveTriggerIcon();
	private static native String getActiveTriggerMessage();
	
	//////////////////////////////////
	//  WIT MASK RUNTIME  - 로드 / 이펙트
	//////////////////////////////////
	private static native void loadMaskMetadata(String metadataPath);
	private static native void loadEffectMetadata(String filterName);	
	private static native String changeNextFilter();

	
	public PlatformViewAndroid(Context context) {
		super(context);
		Utils.initialize(context);
		
		// Buckets the sensor angle with dead zones between the ranges; an angle in a gap such as
		// 40 yields 0. Example: 100 gives 90 on the front camera and -90 on the rear one.
		orientationEventListener = new OrientationEventListener(context) {
			@Override
			public void onOrientationChanged(int orientation) {
				if (mCameraThread == null) return;
				
				int degreeResult = 0;
				if (orientation < 35 || orientation > 325) { // PORTRAIT
					degreeResult = 0;
				} else if (orientation > 145 && orientation < 215) { // REVERSE PORTRAIT
					degreeResult = 180;
				} else if (orientation > 55 && orientation < 125) { // LANDSCAPE LEFT
					degreeResult = 90;
				} else if (orientation > 235 && orientation < 305){ // LANDSCAPE RIGHT
					degreeResult = -90;
				}
			
				degreeResult *= (mCameraThread.isFrontCamera() ? 1 : -1);
				mScreenOrientation = degreeResult;
			}
		};
	}
	
	/**
	 * True only means startup was requested; the engine is ready once handler.onInitialized fires.
	 * A second call while starting or started returns false.
	 */
	public boolean start(Context context, int grade) {
		synchronized (mSync) {
			if (mIsStaring) return false;
			if (mIsStarted) return false;
			mIsStaring = true;
		}
		
		mDeviceGrade = grade;
		
		if (mSurfaceCreated) {
			runOnRenderThread(new Runnable() {
				public void run() {
					internalStart();
				}
			});
		} else {
			mNeedStartupWhenSurfaceCreated = true;
		}
		
		return true;
	}
	
    /**
     * Resets the per-session state and opens the camera; the native engine itself starts later, in
     * deviceOpened.
     */
    private void internalStart() {
    	synchronized (mSync) {
    		if (mIsClosing || mIsStarted) {
    			return;
    		}
    		
    		if (!Utils.isSupportedNativeLibrary()) {
    			if (handler != null)
    				handler.onDeviceNotSupportedYet();
    			return;
    		}			
			
			mStopRequest = false;			
        	mLastFaceCount = -1;
        	mLastTriggerMessage = null;        		        	
        	mLastTriggerIcon = null;        		        	
        	
        	mMaskLoadRequest = CONTENT_LOAD_REQUEST_EMPTY;
        	mEffectLoadRequest = CONTENT_LOAD_REQUEST_EMPTY;
        	mFilterChangeRequest = false;
        	
    		// CAMERA THREAD START
	        mCameraThread = new CameraThread(getContext());
	        mCameraThread.start();    
	        // Blocks until the camera thread has tried to create its handler, so openCamera is not
	        // called before then.
	        mCameraThread.waitHandler();
	        
	        mCameraThread.openCamera(isFrontCamera, CAMERA_WIDTH, CAMERA_HEIGHT, this, false);
	        
	        mCameraRotatating = false;
	        orientationEventListener.enable();
		}
	}
    
    /**
     * Runs on the render thread through stop, or directly through onShutdown. The camera thread is
     * released and joined before stopEngine, and the callback runs in finally even when teardown
     * throws, so stopSync is not left waiting.
     */
    private void internalStop(final Runnable callback) {
    	synchronized (mSync) {
			// Nothing to stop; the callback still runs, so a waiting stopSync returns.
			if (mIsClosing || !mIsStarted) {
				if (callback != null)
					callback.run();
				return;
			}
			// A recording still running is stopped, so its file is finished and its writer
			// released; a still capture not saved yet is dropped. Either way later ones can start.
			if (mVideoWriter != null) {
				// This must come before mIsStarted is cleared, because stopRecord returns at once
				// when the view is not started.
				stopRecord();
			} else {
				mIsRecording = false;
				captureFilePath = null;
			}
			mIsStarted = false;
	    	mIsClosing = true;
    	
	        try {
	            if (mCameraThread != null) {
	            	mCameraThread.release();
	            	// After the join, mCameraThread is null, so any later callback from the old
	            	// thread fails the identity check in deviceOpened and deviceOpenFailed.
	            	mCameraThread.join();
	            	mCameraThread = null;
	            }

	            stopEngine();
	            orientationEventListener.disable();   	 	 
	            mMaskLoadRequest = CONTENT_LOAD_REQUEST_EMPTY;
	            mEffectLoadRequest = CONTENT_LOAD_REQUEST_EMPTY;
	            
	            Log.d("PlatformView", "OnStopEngine " + Thread.currentThread().getId());

	        } catch (Exception e) {
	            Log.d("Platform View", "FAIL STOP ENGINE");
	        } finally {
	            if (callback != null)
	            	callback.run();
	            
	            mIsClosing = false;
	        }
    	}
    }

    public void stop() {
    	stop(null);
    }
	
	@Override
	public void onShutdown() {
		super.onShutdown();
		internalStop(null);
	}
	
	/**
	 * Cancels a startup that was still waiting for a surface, marks the stop so frames drawn in
	 * the meantime skip updateFrame, and then queues internalStop on the render thread.
	 */
	public void stop(final Runnable callback) {
		if (mNeedStartupWhenSurfaceCreated) {
			mNeedStartupWhenSurfaceCreated = false;
			mIsStaring = false;
		}
		
		mStopRequest = true;
		Log.w("PlatformView", "Request Engine Stop!");
		
		runOnRenderThread(new Runnable() {
			public void run() {
				Log.w("PlatformView", "Request Engine Stop! - IN THREAD");
				internalStop(callback);
				Log.w("PlatformView", "Request Engine Stop! - IN THREAD COMPLETE");
				mStopRequest = false;
			}
		});
	}	
	
	public void stopSync() {
		// Blocks the caller until internalStop runs this callback on the render thread. The flag
		// keeps a callback that runs before the wait from being missed.
		final boolean[] stopped = {false};
		stop(new Runnable() {
			public void run() {
				// 중단 완료
				synchronized (mStopSync) {
					stopped[0] = true;
					mStopSync.notifyAll();
				}				
			}
		});
		
		synchronized (mStopSync) {
			try {
				while (!stopped[0])
					mStopSync.wait();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onFrameAvailable(SurfaceTexture surfaceTexture) {
		// Each new camera frame asks for one redraw, so onDrawFrame runs once per camera frame.
		requestRender();
	}

	///////////////////////////////////////////////////////////////////////////////
	///  Camera Opened - 카메라 열기 시작
	///////////////////////////////////////////////////////////////////////////////	
	@Override
	public void deviceOpened(CameraThread cameraThread, int cameraFrameTexture, boolean rotateMode) {
		// Ignores callbacks from a camera thread that is no longer current. A reopen after
		// rotation only clears the rotation flag, while the first open starts the engine with the
		// camera frame buffer size and the surface size.
		if (mCameraThread == cameraThread) {
			if (rotateMode) {
				synchronized (mSync) {
					mCameraRotatating = false;
				}
			} else {
				String language = Utils.getLanguageCode();
				Log.d("PlatformView", "Engine Started : " +language +" / "  + Thread.currentThread().getId());
		    	
				startEngine(Utils.getAssetManager(), Utils.getExternalDirectory(), 
						language, mDeviceGrade,
						cameraThread.mCameraRenderer.mFrameBufferWidth, cameraThread.mCameraRenderer.mFrameBufferHeight
						, mSurfaceWidth, mSurfaceHeight);
		    	
		    	mIsStarted = true;
		    	mIsStaring = false;
				if (handler != null) {
					Log.d("PlatformView", "OnInitialized" + Thread.currentThread().getId());
					handler.onInitialized();
				}
			}
		}
	}
	
	@Override
	public void deviceOpenFailed(CameraThread cameraThread) {
		if (mCameraThread == cameraThread && handler != null) {
			handler.onCameraOpenFailed();
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////
	///  TOGGLE CAMERA
	///////////////////////////////////////////////////////////////////////////////	
	public void rotateCamera() {
		synchronized (mSync) {		
			if (mIsClosing) return;
			if (!mIsStarted) return;
			if (mCameraRotatating) return;
			mCameraRotatating = true;
		}
		
		if (mCameraThread != null) {
			runOnRenderThread(new Runnable() {
				public void run() {
					synchronized (mSync) {
						if (mIsClosing) return;
						if (!mIsStarted) return;						
						isFrontCamera = !isFrontCamera;
					}
					
					mCameraThread.chnageCameraPosition(isFrontCamera, CAMERA_WIDTH, CAMERA_HEIGHT, PlatformViewAndroid.this);
					Log.e("PlatformView", "CAMERA ROTATED");
				}
			});
		}
	}
	
	public boolean isStarted() {
		synchronized (mSync) {
			return mIsStarted;
		}
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		super.surfaceDestroyed(holder);		
		mSurfaceCreated = false;
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		super.surfaceCreated(holder);
	}	
	
	@Override
	public void onSurfaceCreated() {
		super.onSurfaceCreated();
		// The flag is set before the deferred internalStart runs, and internalStart returns early
		// if a stop is already closing the view.
		mSurfaceCreated = true;
		
		if (mNeedStartupWhenSurfaceCreated) {
			mNeedStartupWhenSurfaceCreated = false;
			internalStart();
		}
	}
	
	@Override
	public void onDrawFrame() {
		super.onDrawFrame();
		
		{
			// Queued loads and filter changes run under mSync on the render thread, before
			// drawing, so the native engine is not updated while it loads.
			synchronized (mSync) {
				if (!mIsStarted) {
					return;
				}
				
				// Reference comparison: any string stored by loadMask, even an empty one, counts
				// as a request.
				if (mMaskLoadRequest != CONTENT_LOAD_REQUEST_EMPTY) {
					String request = mMaskLoadRequest;
					internalLoadContent(request, false);
					mMaskLoadRequest = CONTENT_LOAD_REQUEST_EMPTY;
				}
				
				if (mEffectLoadRequest != CONTENT_LOAD_REQUEST_EMPTY) {
					String request = mEffectLoadRequest;
					internalLoadContent(request, true);
					mEffectLoadRequest = CONTENT_LOAD_REQUEST_EMPTY;
				}
				
		        if (mFilterChangeRequest) {
		        	String filter = changeNextFilter();
		        	if (handler != null)
		        		handler.onFilterChanged(filter);
		        	
		        	mFilterChangeRequest = false;
		        }		
			}
		}
		
        try {
        	// Before the camera thread and its renderer exist, only the queued requests above are
        	// handled.
        	if (mCameraThread == null || mCameraThread.mCameraRenderer == null) return; // 초기화 실패

    		GLES20.glViewport(0, 0, mSurfaceWidth, mSurfaceHeight);
    		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    
    		mCameraThread.drawCamera(mScreenOrientation);
    		GLES20.glViewport(0, 0, mSurfaceWidth, mSurfaceHeight);

    		int faceCount = mCameraThread.getFaceCount();
        	float[] shape_data = mCameraThread.getShapes();
        	
        	float[] pose_data = mCameraThread.getPoses();
        	// Read once here, so the branch below uses this value even if a capture or recording
        	// starts while this frame is being drawn.
        	boolean recording = isRecording();
    		
    		if (!mStopRequest) {
    			updateFrame(mCameraThread.mCameraRenderer.mFrameBufferWidth, mCameraThread.mCameraRenderer.mFrameBufferHeight, 
    					mCameraThread.mCameraRenderer.getFrameBufferTexture(), shape_data, pose_data, faceCount);
    		} else {
    			Log.w("PlatformView", "SKIP FRAME!!");
    		}
    		
    		// VIDEO OPERATIONS
			synchronized (mSync) {
                // mIsRecording covers both modes. With a writer, one frame is appended. Otherwise,
                // once capture's render-thread task has set the path, the frame is saved once,
                // reported, and the capture is ended. Before that task runs, the frame is skipped.
                if (recording) {
    				if (mVideoWriter != null) {
    					mVideoWriter.appendFrame();										
    				} else if (captureFilePath != null) {
    					// Save !
    					boolean success = captureToFile(captureFilePath);
    					
    					if (captureHandler != null) {
    						Log.d("PlatformView", "SUCCESS onRecordComplete");
    						captureHandler.onCaptureComplete(success, captureFilePath, mCaptureState);
    					}
    					
    					captureFilePath = null;
    					mIsRecording = false;
    					stopCapture();
    				}
                }
			}
        	
    		// mLastFaceCount starts at -1, so the first drawn frame always reports, even a count
    		// of 0.
    		if (mLastFaceCount != faceCount) {        		
    			if (handler != null) handler.onFaceCountChanged(faceCount);
    			mLastFaceCount = faceCount;
    		}
        	
        } catch (Exception ex) {
        	Log.w("PlatformView", ex);
        }
	}
	
	public void nextFilter() {
		// Read by the next onDrawFrame, so several calls before a frame advance the filter only
		// once.
		mFilterChangeRequest = true;
	}
	
	/**
	 * If either native call throws, both values are cleared and the getters return an empty
	 * string.
	 */
	private void updateTriggerMessage() {
    	try {
    		mLastTriggerMessage = getActiveTriggerMessage();
    		mLastTriggerIcon = getActiveTriggerIcon();
    	} catch (Exception ex) {
    		mLastTriggerMessage = null;
    		mLastTriggerIcon = null;
    	}
	}
	
	/*
	 *  Internal Load Content - 컨텐츠 로딩
	 */
	private void internalLoadContent(String contentName, boolean isFilter) {
		// Called under mSync on the render thread; on an exception the failure is only logged and
		// no loaded callback is sent.
		try {
			System.gc();
			Log.d("PlatformView", "Load Content" + Thread.currentThread().getId());
			if (isFilter) {
				loadEffectMetadata(contentName);
				updateTriggerMessage();
				if (handler != null)
					handler.onEffectLoaded();
			} else {
				loadMaskMetadata(contentName);
		    	updateTriggerMessage();	    	
				if (handler != null)
					handler.onMaskLoaded();
			}
		} catch (Exception ex) {
			Log.e("PlatformView", "Effect load fail");
		}
	}
	
	public void loadMask(String contentPath) {
		// Only the latest path set before the next frame is loaded, because an earlier request is
		// overwritten.
		if (mIsClosing || !mIsStarted) return;

		synchronized (mSync) {
			mMaskLoadRequest = contentPath;
		}
	}
	
	public void loadEffect(String contentPath) {
		if (mIsClosing || !mIsStarted) return;
		
		synchronized (mSync) {
			mEffectLoadRequest = contentPath;
		}
	}
	
	/**
	 * Undoes the camera sign and negates, then maps into 0..359. Example: front camera at 90 gives
	 * -90, which becomes 270; rear camera at -90 gives (-1)(90) = -90, which also becomes 270.
	 */
	private int getNormalizedScreenOrientation() {
		int normalizedOrientation = (int)((mCameraThread.isFrontCamera() ? 1.0 : -1.0) * -mScreenOrientation);
		normalizedOrientation %= 360;
		if(normalizedOrientation < 0) normalizedOrientation += 360;
		
		return normalizedOrientation;
	}
	
	public PlatformViewCaptureHandler captureHandler;
	
	public void capture(String directory) {
		capture(directory, 0);
	}
	/**
	 * mIsRecording is claimed at once, so a second capture or a recording is refused. The path is
	 * set only inside the render-thread task, next to startCapture, so onDrawFrame does not save
	 * before the native capture has begun.
	 */
	public void capture(final String directory, final int state) {
		synchronized (mSync) {
			if (mIsClosing || !mIsStarted || mIsRecording ) return;
			
			mIsRecording = true;
			captureFilePath = null;
			mRecordingWidth = DEFAULT_CAPTURE_WIDTH;
			mRecordingHeight = DEFAULT_CAPTURE_HEIGHT;
			mCaptureState = state;

			runOnRenderThread(new Runnable() {
				public void run() {
					captureFilePath = directory;
					startCapture(mRecordingWidth, mRecordingHeight, getNormalizedScreenOrientation());
				}
			});
		}
	}
	
	public boolean startRecord(final String path, final int width, final int height) {
		synchronized (mSync) {
			// A refusal is reported through onRecordComplete as well as through the false return,
			// so listeners learn about it either way.
			if (mIsClosing || !mIsStarted || mIsRecording  || mIsRecordClosing || mVideoWriter != null) {
				if (captureHandler != null)
					captureHandler.onRecordComplete(false, path);
				return false;
			}
			
			mRecordingWidth = width;
			mRecordingHeight = height;
			mIsRecording = true;
			mIsRecordClosing = false;
			
			// Returning true only means the start was queued. An encoder start that fails later
			// goes through stopRecord, and an exception reports failure and clears the recording
			// state.
			runOnRenderThread(new Runnable() {
				public void run() {
					try {
						synchronized (mSync) {
							startCapture(mRecordingWidth, mRecordingHeight, getNormalizedScreenOrientation());
							if (mVideoWriter == null) {
								mVideoWriter = new VideoWriterAndroid(getEglCore(), getWindowSurface(), path);
								int encoderWidth = mRecordingWidth;
								int encoderHeight = mRecordingHeight;
								int orientation = getNormalizedScreenOrientation();
								// The encoder receives the frame rotated to the capture
								// orientation, so 90 and 270 degrees swap width and height.
								if (orientation == 90 || orientation == 270) {
									encoderWidth = mRecordingHeight;
									encoderHeight = mRecordingWidth;
								}
								
								if (!mVideoWriter.startEncoder(encoderWidth, encoderHeight, getCaptureFrameBufferTexture())) {
									stopRecord();
								}
							} else {
								if (captureHandler != null) {
									captureHandler.onRecordComplete(false, "");
								}
							}
						}
						
					} catch (Exception ex) {
						ex.printStackTrace();
						stopCapture();
						if (captureHandler != null) {
							Log.d("PlatformView", "FAIL onRecordComplete");
							captureHandler.onRecordComplete(false, mVideoWriter == null ? "" : mVideoWriter.getFilePath());
						}
						mIsRecording = false;
						// The writer that failed to start is released, so a later start is not
						// refused.
						if (mVideoWriter != null) {
							mVideoWriter.release();
							mVideoWriter = null;
						}
					} 
				}
			});
			
			return true;
		}
	}
			
	public void startRecord(String path) throws IOException {
		startRecord(path, DEFAULT_CAPTURE_WIDTH, DEFAULT_CAPTURE_HEIGHT);
	}
	
	/**
	 * Stops in two stages: the render thread ends the native capture and asks the writer to stop
	 * its encoder, and the completion then clears the flags, detaches the writer and reports the
	 * result. mIsRecordClosing turns away a repeated stop and a new startRecord until that
	 * completion runs.
	 */
	public void stopRecord() {
		try {
			synchronized (mSync) {
				if (mIsClosing || !mIsStarted || !mIsRecording || mIsRecordClosing) return;
				
				Log.d("PlatformView", "Stop Record");
				if (mVideoWriter != null) {
					mIsRecordClosing = true;
					runOnRenderThread(new Runnable() {
						public void run() {
							stopCapture();

							mVideoWriter.stopEncoder(new Runnable() {
								public void run() {
									boolean success = mVideoWriter.isSuccess();
									String filePath = mVideoWriter.getFilePath();
									
									synchronized (mSync) {
										mIsRecording = false;
										mIsRecordClosing = false;
										// Kept in a local because mVideoWriter is cleared now,
										// while the release runs later on the render thread.
										final VideoWriterAndroid oldVideoWriter = mVideoWriter;
										mVideoWriter = null;								
										runOnRenderThread(new Runnable() {
											public void run() {
												oldVideoWriter.release();
											}	
										});										
									}
									
									if (captureHandler != null)
										captureHandler.onRecordComplete(success, filePath);
								}
							});
						}
					});
				} else {
					// With no writer, as during a still capture, nothing is stopped and
					// mIsRecording is left for the capture path in onDrawFrame to clear.
					mIsRecordClosing = false;
				}
								
				Log.d("PlatformView", "end stopRecording");
			}
		} catch (Exception ex) {
			Log.e("PlatformView", "FAIL onRecordComplete");
			mIsRecording = false;
			if (captureHandler != null)
				captureHandler.onRecordComplete(false, mVideoWriter == null ? "" : mVideoWriter.getFilePath());
		}
	}
	
	public boolean isRecording() {
		synchronized (mSync) {
			return mIsRecording;
		}
	}
	
	public String getTriggerMessage() {
		// Both getters return an empty string until a load has succeeded and after a failed
		// trigger lookup.
		return mLastTriggerMessage == null ? "" : mLastTriggerMessage;
	}
	
	public String getTriggerIcon() {
		return mLastTriggerIcon == null ? "" : mLastTriggerIcon;
	}
}
