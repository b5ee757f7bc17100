/*
 * Tracks up to three faces in camera preview frames and converts their landmarks and poses into
 * frame-buffer coordinates. The constructor creates and configures a tracker, starts a
 * FaceDetectorThread for periodic full detection, and registers one preview buffer with the
 * camera. onPreviewFrame then keeps a reference to the latest frame. Each updateFaces call runs
 * the tracker on that frame and may queue a throttled detection on the thread. internalUpdateFaces
 * then rotates and mirrors the results and publishes them into flat arrays under
 * mFaceReadLockObject, where getShapes, getPoses and getFaceCount read them. shutdown disposes the
 * tracker and stops the thread.
 */
package com.linecorp.witmaskcore;

import android.content.Context;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.util.Log;

import com.uls.multifacetrackerlib.UlsMultiTracker;
import com.uls.multifacetrackerlib.UlsTrackerMode;

public class FaceDetector implements Camera.PreviewCallback
{
	/**
	 * Sizes the tracker, the mShape and mPose slot arrays and the flat output arrays, and bounds
	 * the face count taken from each update.
	 */
	private static final int mMaxTrackers = 3;	// The maximum number of simultaneous trackers.

	/**
	 * Held while mTracker is cleared in shutdown and in the constructor's failure path.
	 */
	final private Object mLockObject = new Object();
	/**
	 * Guards the published face count and flat arrays between internalUpdateFaces and the three
	 * getters.
	 */
	final private Object mFaceReadLockObject = new Object();

	private UlsMultiTracker mTracker;
	private FaceDetectorThread mFaceDetectorThread;

	private int mCameraTexture;
	private int mCameraOrientation;
	private Camera mCamera;
	Matrix mFaceScaleMatrix;

	/**
	 * Per-face slots of 132 floats (66 landmarks as x,y pairs) filled by internalUpdateFaces; a
	 * slot may be null.
	 */
	private float[][] mShape;
	/**
	 * Per-face slots of six floats: three rotation angles, image x and y translation, and scale. A
	 * slot is null when the tracker gave no translation.
	 */
	private float[][] mPose;

	private int mCameraWidth;
	private int mCameraHeight;

	public int mFrameBufferWidth;
	public int mFrameBufferHeight;

	private boolean mIsFrontCamera;
	private boolean mNeedFaces;
	private long mLastUpdateTime;

	/**
	 * The only buffer registered with the camera, sized in the constructor.
	 */
	byte[] mPreviewBuffer = null;
	/**
	 * Latest frame from onPreviewFrame; it is the same array as mPreviewBuffer, since that is the
	 * one buffer the camera receives.
	 */
	byte[] mLastPreviewBuffer = null;

	/**
	 * Holds 66 landmarks times two coordinates for three faces, 396 floats; face i starts at
	 * i*132.
	 */
	float[] mFlattenShapes = new float[66 * 2 * 3];
	/**
	 * Six pose values per face for three faces; face i starts at i*6.
	 */
	float[] mFlattenPoses = new float[6 * 3];

	/**
	 * Number of valid faces in the flat arrays, written only under mFaceReadLockObject.
	 */
	private volatile int mLastFaceCount = 0;

	public FaceDetector(Context context, Camera camera, int width, int height, int screenWidth, int screenHeight, int orientation, boolean isFrontCamera)
	{
		super();

		// With no camera the constructor stops here, so mTracker and mCamera stay null and
		// updateFaces returns at once; the flat arrays still exist from their field initializers.
		if (camera == null)
		{
			return;
		}

		mIsFrontCamera = isFrontCamera;

		mShape = new float[mMaxTrackers][];
		mPose = new float[mMaxTrackers][];

		mCameraOrientation = orientation;

		mCamera = camera;
		mCameraWidth = width;
		mCameraHeight = height;

		mFrameBufferWidth = screenWidth;
		mFrameBufferHeight = screenHeight;
		
		mNeedFaces = true;
		
		try
		{
			Log.d("FACEDETECTOR", "TRACKER CREATE");
			UlsMultiTracker tracker = new UlsMultiTracker(context, mMaxTrackers, UlsMultiTracker.UlsTrackerInterfaceType.NV21_BYTEARRAY);

			Log.d("FACEDETECTOR", "TRACKER ACTIVATE");
			String activationKey = "ULSEE_ACTIVATION_KEY_PLACEHOLDER";
			boolean activated = tracker.activate(activationKey);

			// A failed activation is only logged; construction continues with the same tracker.
			if (!activated)
			{
				String err = "Activation Fail";
				Log.d("ERROR", err);
			}

			mTracker = tracker;

			try
			{
				mTracker.initialise();
				Log.d("FACEDETECTOR", "TRACKER INITIALIZE - OTHER");

				mTracker.setSticky(true);
				mTracker.setHighPrecision(true);
				mTracker.setTrackMode(UlsTrackerMode.TRACK_FACE_AND_POSE);
			}
			catch (Exception ex)
			{
				// On configuration failure the tracker is released and left null. The thread below
				// still starts with that null tracker, but updateFaces never posts work to it
				// because it returns on a null mTracker.
				if (mTracker != null)
					mTracker.dispose();
				mTracker = null;

				Log.e("FACEDETECTOR", "TRACKER INITIALIZE FAIL");
				ex.printStackTrace();
			}

			mFaceDetectorThread = new FaceDetectorThread(mTracker);
			mFaceDetectorThread.start();
			// Blocks until the thread's looper and handler exist, so getHandler returns non-null
			// from here on.
			mFaceDetectorThread.waitUntilReady();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			
			synchronized (mLockObject)
			{
				mTracker = null;
			}		
		}

		// The buffer follows a 16-aligned planar layout: a luma plane of stride*height plus two
		// chroma planes of cStride*height/2. For 640x480 that is stride 640, cStride 320, ySize
		// 307200 and cSize 76800, 460800 bytes in all; width 100 gives stride 112 and cStride 64.
		int stride = (int)Math.ceil(width/16.0)*16;
		int cStride = (int)Math.ceil((stride/2)/16.0)*16;
		int ySize = stride*height;
		int cSize = cStride*height/2;
		mPreviewBuffer = new byte[ySize+cSize*2];
				
		// Registering the buffer and then the callback makes the camera deliver frames into this
		// array through onPreviewFrame.
		camera.addCallbackBuffer(mPreviewBuffer);
		camera.setPreviewCallbackWithBuffer(this);
		
		mFaceScaleMatrix = new Matrix();
		// Scale then translate maps -1000..1000 onto 0..width and 0..height: with width 640,
		// x=-1000 becomes -320+320=0 and x=1000 becomes 640.
		mFaceScaleMatrix.postScale(mCameraWidth/2000.f, mCameraHeight/2000.f);
		mFaceScaleMatrix.postTranslate(mCameraWidth/2.0f, mCameraHeight/2.0f);
	}
	
	public void shutdown()
	{
		// The tracker is disposed first. A shutdown message then quits the thread's looper, and
		// join waits for run to return. Join failures are only logged.
		synchronized (mLockObject)
		{
			if (mTracker != null)
				mTracker.dispose();
			mTracker = null;

			try
			{
				if(mFaceDetectorThread != null)
				{
					FaceDetectorThread.FaceDetectorThreadHandler handler = mFaceDetectorThread.getHandler();
					if(handler != null)
						handler.shutdown();
					mFaceDetectorThread.join();
				}
			}
			catch (Exception ex)
			{
				Log.e("FACEDETECTOR", "Face Detector Thread Join Fail");
			}
			Log.d("FACEDETECTOR", "TRACKER RELEASED");
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera)
	{
		// Handing the same array straight back keeps the camera supplied with its one buffer, so
		// the next frame overwrites the data this reference points to.
		mLastPreviewBuffer = data;
		if (mCamera != null)
		{
			mCamera.addCallbackBuffer(mLastPreviewBuffer);
		}
	}

	public void updateFaces(int screenOrientation)
	{
		// Nothing to do until a tracker exists and at least one frame has arrived.
		if (mTracker == null || mLastPreviewBuffer == null || mCamera == null)
			return;

		
		// track
		int numFaces = mTracker.update(mLastPreviewBuffer, mCameraWidth, mCameraHeight, UlsMultiTracker.ImageDataType.NV21);
		// Clamps the tracker's count to 0..3, so a negative result counts as no faces and extra
		// faces are ignored.
		numFaces = Math.min(Math.max(0,numFaces),mMaxTrackers);

		if(mFaceDetectorThread != null)
		{
			FaceDetectorThread.FaceDetectorThreadHandler handler = mFaceDetectorThread.getHandler();
			// Requests a full detection on the detector thread. The handler drops the request
			// unless 500 ms have passed since the last detection and none is pending. Rotation is
			// camera plus screen orientation, normalized to 0..359 on the thread.
			handler.tryFaceDetect(mLastPreviewBuffer, mCameraWidth, mCameraHeight, mCameraOrientation + screenOrientation, UlsMultiTracker.ImageDataType.NV21);
		}
		
		internalUpdateFaces(numFaces);
	}
	
	/**
	 * Fills mShape and mPose for faces 0..numFaces-1 and converts them to frame-buffer coordinates
	 * only when the camera orientation is 90 or 270; other orientations leave them in tracker
	 * image coordinates. With no faces every slot is cleared. The count and flattened arrays are
	 * then published under mFaceReadLockObject.
	 */
	private void internalUpdateFaces(int numFaces)
	{
		if (mTracker == null)
			return;

		if( numFaces > 0 )
		{
			for( int aFaceIndex = 0; aFaceIndex < numFaces; aFaceIndex++ )
			{
				mShape[aFaceIndex] = mTracker.getShape(aFaceIndex);
				float[] trans = mTracker.getTranslationInImage(aFaceIndex);
				if (trans != null)
				{					
					mPose[aFaceIndex] = new float[6];
					float[] mAngles = mTracker.getRotationAngles(aFaceIndex);

					mPose[aFaceIndex][0] = mAngles[0];
					mPose[aFaceIndex][1] = mAngles[1];
					// The roll angle gets a fixed -4 degree offset before any orientation
					// handling.
					mPose[aFaceIndex][2] = mAngles[2] + (float) Math.toRadians(-4);
					mPose[aFaceIndex][3] = trans[0];
					mPose[aFaceIndex][4] = trans[1];
					mPose[aFaceIndex][5] = mTracker.getScaleInImage(aFaceIndex);
				}
				else 
				{
					mPose[aFaceIndex] = null;					
				}

				if( mCameraOrientation == 90 || mCameraOrientation == 270 ) 
				{
					if (mShape[aFaceIndex] != null)
					{						
						for( int mark = 0; mark < 66; mark++ ) 
						{
							// Swaps x and y and rescales from camera size to frame-buffer size.
							// With a 640x480 camera and a 1080x1920 frame buffer, (160,120)
							// becomes (120/480*1080, 160/640*1920) = (270,480); at 90 degrees both
							// axes are then flipped, giving (810,1440).
							float save = mShape[aFaceIndex][(mark * 2) + 0];
							mShape[aFaceIndex][(mark * 2) + 0] = mShape[aFaceIndex][(mark * 2) + 1] / mCameraHeight * mFrameBufferWidth;
							mShape[aFaceIndex][(mark * 2) + 1] = save / mCameraWidth * mFrameBufferHeight;

							if( mCameraOrientation == 90 )
							{
								mShape[aFaceIndex][(mark * 2) + 0] = mFrameBufferWidth - mShape[aFaceIndex][(mark * 2) + 0];
								mShape[aFaceIndex][(mark * 2) + 1] = mFrameBufferHeight - mShape[aFaceIndex][(mark * 2) + 1];
							}
							else
							{
								// At 270 degrees the front camera keeps x as computed, while the
								// back camera flips x against the frame-buffer width.
								if( mIsFrontCamera == true) 
								{
									mShape[aFaceIndex][(mark * 2) + 0] = mShape[aFaceIndex][(mark * 2) + 0];
								}
								else
								{
									mShape[aFaceIndex][(mark * 2) + 0] = mFrameBufferWidth - mShape[aFaceIndex][(mark * 2) + 0];
								}
							}
						
						}
						
						// For 90 degrees or a front camera, landmarks are exchanged between left
						// and right index pairs into a new array. Every index 0..65 appears in
						// some pair, so no slot of tmpShape is left unset, and self-pairs such as
						// (8,8) copy the point unchanged.
						if( mCameraOrientation == 90 || mIsFrontCamera == true ) 
						{
							// mirror the 66 landmarks left-to-right
							float[] tmpShape = new float[132];
							flipFeaturePoint(mShape[aFaceIndex], tmpShape, 0, 16);
							flipFeaturePoint(mShape[aFaceIndex], tmpShape, 1, 15);
							flipFeaturePoint(mShape[aFaceIndex], tmpShape, 2, 14);
							flipFeaturePoint(mShape[aFaceIndex], tmpShape, 3, 13);
							flipFeaturePoint(mShape[aFaceIndex], tmpShape, 4, 12);
							flipFeaturePoint(mShape[aFaceIndex], tmpShape, 5, 11);
							flipFeaturePoint(mShape[aFaceIndex], tmpShape, 6, 10);
							flipFeaturePoint(mShape[aFaceIndex], tmpShape, 7, 9);
							flipFeaturePoint(mShape[aFaceIndex], tmpShape, 8, 8);

							flipFeaturePoint(mShape[aFaceIndex], tmpShape, 17, 26);
							flipFeaturePoint(mShape[aFaceIndex], tmpShape, 18, 25);
							flipFeaturePoint(mShape[aFaceIndex], tmpShape, 19, 24);
							flipFeaturePoint(mShape[aFaceIndex], tmpShape, 20, 23);
							flipFeaturePoint(mShape[aFaceIndex], tmpShape, 21, 22);
							
							flipFeaturePoint(mShape[aFaceIndex], tmpShape, 27, 27);
							flipFeaturePoint(mShape[aFaceIndex], tmpShape, 28, 28);
							flipFeaturePoint(mShape[aFaceIndex], tmpShape, 29, 29);
							flipFeaturePoint(mShape[aFaceIndex], tmpShape, 30, 30);
							
							flipFeaturePoint(mShape[aFaceIndex], tmpShape, 31, 35);
							flipFeaturePoint(mShape[aFaceIndex], tmpShape, 32, 34);
							flipFeaturePoint(mShape[aFaceIndex], tmpShape, 33, 33);
							flipFeaturePoint(mShape[aFaceIndex], tmpShape, 36, 45);
							flipFeaturePoint(mShape[aFaceIndex], tmpShape, 37, 44);
							flipFeaturePoint(mShape[aFaceIndex], tmpShape, 38, 43);
							flipFeaturePoint(mShape[aFaceIndex], tmpShape, 39, 42);
							flipFeaturePoint(mShape[aFaceIndex], tmpShape, 40, 47);
							flipFeaturePoint(mShape[aFaceIndex], tmpShape, 41, 46);
							
							flipFeaturePoint(mShape[aFaceIndex], tmpShape, 48, 54);
							flipFeaturePoint(mShape[aFaceIndex], tmpShape, 49, 53);
							flipFeaturePoint(mShape[aFaceIndex], tmpShape, 50, 52);
							flipFeaturePoint(mShape[aFaceIndex], tmpShape, 51, 51);
							flipFeaturePoint(mShape[aFaceIndex], tmpShape, 59, 55);
							flipFeaturePoint(mShape[aFaceIndex], tmpShape, 58, 56);
							flipFeaturePoint(mShape[aFaceIndex], tmpShape, 57, 57);
							flipFeaturePoint(mShape[aFaceIndex], tmpShape, 61, 61);
							flipFeaturePoint(mShape[aFaceIndex], tmpShape, 62, 60);
							flipFeaturePoint(mShape[aFaceIndex], tmpShape, 63, 65);
							flipFeaturePoint(mShape[aFaceIndex], tmpShape, 64, 64); 
							mShape[aFaceIndex] = tmpShape;
						}
					}

					if ( mPose[aFaceIndex] != null)
					{
						// Swaps the first two angles before the orientation-specific sign changes.
						float pitch = mPose[aFaceIndex][0];
						mPose[aFaceIndex][0] = mPose[aFaceIndex][1];
						mPose[aFaceIndex][1] = pitch;

						// At 90 degrees both swapped angles are negated, roll becomes -(roll +
						// pi/2), and the translation is swapped and flipped: (200,300) with a
						// 1080x1920 frame buffer becomes (1080-300, 1920-200) = (780,1720).
						if( mCameraOrientation == 90 ) 
						{
							mPose[aFaceIndex][0] = -(mPose[aFaceIndex][0]);
							mPose[aFaceIndex][1] = -(mPose[aFaceIndex][1]);
							mPose[aFaceIndex][2] = -(float) (mPose[aFaceIndex][2] + Math.toRadians(mCameraOrientation));
							float tempX = mPose[aFaceIndex][3];
							mPose[aFaceIndex][3] = mFrameBufferWidth - mPose[aFaceIndex][4];
							mPose[aFaceIndex][4] = mFrameBufferHeight - tempX;
						}
						else 
						{
							// Front camera at 270: roll becomes -(roll + 3pi/2) and x and y are
							// swapped.
							if(mIsFrontCamera) 
							{
								mPose[aFaceIndex][0] = mPose[aFaceIndex][0];
								mPose[aFaceIndex][1] = mPose[aFaceIndex][1];
								mPose[aFaceIndex][2] = -(float) (mPose[aFaceIndex][2] + Math.toRadians(mCameraOrientation));
								float tempY = mPose[aFaceIndex][3];
								mPose[aFaceIndex][3] = mPose[aFaceIndex][4];
								mPose[aFaceIndex][4] = tempY;
							}
							else 
							{
								mPose[aFaceIndex][0] = mPose[aFaceIndex][0];
								mPose[aFaceIndex][1] = -(mPose[aFaceIndex][1]);
								mPose[aFaceIndex][2] = (float) (mPose[aFaceIndex][2] + Math.toRadians(mCameraOrientation));
								float tempX = mPose[aFaceIndex][3];
								mPose[aFaceIndex][3] = mFrameBufferWidth - mPose[aFaceIndex][4];
								mPose[aFaceIndex][4] = tempX;
							}
						}
					}		
				}
			}
		}
		else
		{
			// Only reached when numFaces is 0, so this clears every slot.
			for( int aFaceIndex = numFaces; aFaceIndex < mMaxTrackers; aFaceIndex++ )
			{
				mShape[aFaceIndex] = null;
				
				mPose[aFaceIndex] = null;
			}
		}

		synchronized (mFaceReadLockObject)
		{
			mLastFaceCount = numFaces;

			if( mLastFaceCount > 0 ) 
			{
				// The count and the copies are set in one locked block. With zero faces the flat
				// arrays keep their old contents and only the count drops to 0.
				flatten(mFlattenShapes, mShape, numFaces, 66*2);
				flatten(mFlattenPoses, mPose, numFaces, 6);
			}
		}			
	}

	
	/**
	 * Writes point src into slot dest and point dest into slot src of resultShape, reading from
	 * the unmodified tempShape so no value is overwritten before it is read. For (0,16), floats
	 * 0,1 go to 32,33 and floats 32,33 go to 0,1.
	 */
	private void flipFeaturePoint(float[] tempShape, float[] resultShape, int src, int dest) 
	{
		resultShape[(dest * 2) + 0] = tempShape[(src * 2) + 0];
		resultShape[(dest * 2) + 1] = tempShape[(src * 2) + 1];
		resultShape[(src * 2) + 0] = tempShape[(dest * 2) + 0];
		resultShape[(src * 2) + 1] = tempShape[(dest * 2) + 1];
	}
	
	/**
	 * Returns the shared flat array itself, which the next update rewrites; values past
	 * getFaceCount()*132 are left over from earlier frames.
	 */
	public float[] getShapes()
	{
		synchronized (mFaceReadLockObject) {
			return mFlattenShapes;
		}
	}

	/**
	 * Shared the same way as getShapes, with six floats per face.
	 */
	public float[] getPoses()
	{
		synchronized (mFaceReadLockObject) {
			return mFlattenPoses;
		}
	}
	
	public int getFaceCount() { 
		synchronized (mFaceReadLockObject) {
			return mLastFaceCount;
		}
	}

	/**
	 * Copies the first size rows, dim floats each, into out at offset i*dim and returns out. It
	 * stops at the first null row, so later positions keep earlier values, and a null arr returns
	 * a new empty array instead of out. For size 2 and dim 6, the rows land at 0..5 and 6..11.
	 */
	public static float[] flatten(float[] out, float[][] arr, int size, int dim)
	{
		if( arr == null )
		{
			return new float[0];
		}

		for(int i=0; i<size; ++i )
		{
			if( arr[i] == null )
			{
				return out;
			}
			System.arraycopy( arr[i], 0, out, i*dim, dim );
		}

		return out;
	}
}
