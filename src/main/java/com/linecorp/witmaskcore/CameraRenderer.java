/*
 * Renders camera preview frames on the GL thread. The constructor creates an external texture and
 * wraps it in a SurfaceTexture, which the camera fills and signals through the listener. It also
 * allocates an RGBA texture attached to a frame buffer sized for the upright preview.
 * updateFrameBuffer then latches the newest frame and draws it into that frame buffer through one
 * matrix. That matrix combines the SurfaceTexture transform, the orientation turn and the
 * front-camera mirror. release frees the SurfaceTexture, both textures, the frame buffer and the
 * drawing program.
 */
package com.linecorp.witmaskcore;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.android.grafika.gles.FullFrameRect;
import com.android.grafika.gles.Texture2dProgram;

/**
 * Draws the camera's external texture, upright and mirrored for the front camera, into a frame
 * buffer of its own, whose texture the engine reads. Built and used on the render thread.
 */
public class CameraRenderer {
    /**
     * Public so the engine can read the frame buffer size; for example, a 1280x720 preview at
     * orientation 90 gives 720x1280.
     */
    public int mFrameBufferWidth;
    public int mFrameBufferHeight;

    private final FullFrameRect mCameraRect;
    private final int mCameraTexture;
    private final SurfaceTexture mSurfaceTexture;
    private final int[] mFrameBuffer = new int[1];
    private final int[] mFrameBufferTexture = new int[1];
    private final float[] mTextureMatrix = new float[16];
    private final float[] mDrawMatrix = new float[16];

    public CameraRenderer(int previewWidth, int previewHeight, int orientation, SurfaceTexture.OnFrameAvailableListener listener) {
        // The preview is drawn upright, so a sideways camera swaps the frame buffer's sides.
        boolean sideways = orientation == 90 || orientation == 270;
        mFrameBufferWidth = sideways ? previewHeight : previewWidth;
        mFrameBufferHeight = sideways ? previewWidth : previewHeight;

        mCameraRect = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));
        mCameraTexture = mCameraRect.createTextureObject();
        mSurfaceTexture = new SurfaceTexture(mCameraTexture);
        mSurfaceTexture.setOnFrameAvailableListener(listener);

        GLES20.glGenTextures(1, mFrameBufferTexture, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFrameBufferTexture[0]);
        // Passing null allocates the storage without uploading any pixels; the camera draw fills
        // it later.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, mFrameBufferWidth, mFrameBufferHeight, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        // Linear filtering without mipmaps; under the default mipmapping minification filter, a
        // texture with only one level would be incomplete.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glGenFramebuffers(1, mFrameBuffer, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffer[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D,
                mFrameBufferTexture[0], 0);
        // Restores the default frame buffer and texture so later GL calls do not draw into or
        // change these objects.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    public SurfaceTexture getSurfaceTexture() {
        return mSurfaceTexture;
    }

    public int getCameraTextureHandle() {
        return mCameraTexture;
    }

    public int getFrameBufferTexture() {
        return mFrameBufferTexture[0];
    }

    /**
     * Latches the newest camera frame and draws it into the frame buffer, turned by the camera's
     * orientation and mirrored for the front camera.
     */
    public void updateFrameBuffer(boolean isFront, int orientation) {
        // Must run on the thread where the GL context that created mCameraTexture is current.
        mSurfaceTexture.updateTexImage();
        mSurfaceTexture.getTransformMatrix(mTextureMatrix);

        Matrix.setIdentityM(mDrawMatrix, 0);
        // Read bottom-up, these steps move the texture centre (0.5, 0.5) to the origin, mirror it,
        // turn it by the orientation, and move it back, so the image turns and flips about its
        // centre.
        Matrix.translateM(mDrawMatrix, 0, 0.5f, 0.5f, 0f);
        Matrix.rotateM(mDrawMatrix, 0, orientation, 0f, 0f, 1f);
        if (isFront) {
            Matrix.scaleM(mDrawMatrix, 0, -1f, 1f, 1f);
        }
        Matrix.translateM(mDrawMatrix, 0, -0.5f, -0.5f, 0f);
        // The SurfaceTexture transform is applied after the turn and mirror. The clone is needed
        // because multiplyMM's result array must not overlap its inputs.
        Matrix.multiplyMM(mDrawMatrix, 0, mTextureMatrix, 0, mDrawMatrix.clone(), 0);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffer[0]);
        // The viewport matches the frame buffer, since the window surface can have a different
        // size.
        GLES20.glViewport(0, 0, mFrameBufferWidth, mFrameBufferHeight);
        mCameraRect.drawFrame(mCameraTexture, mDrawMatrix);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public void release() {
        mSurfaceTexture.setOnFrameAvailableListener(null);
        mSurfaceTexture.release();
        GLES20.glDeleteFramebuffers(1, mFrameBuffer, 0);
        GLES20.glDeleteTextures(1, mFrameBufferTexture, 0);
        GLES20.glDeleteTextures(1, new int[] { mCameraTexture }, 0);
        mCameraRect.release(true);
    }
}
