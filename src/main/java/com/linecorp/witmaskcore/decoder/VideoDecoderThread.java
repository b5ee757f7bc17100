/*
 * Plays a video resource on its own daemon thread and composites each decoded frame into an
 * offscreen RGBA texture that other GL code reads through getFrameBufferTexture. onInitialize
 * picks the first video track as color and a second video track, if any, as an alpha mask, and
 * binds each to a SurfaceTexture-backed VideoDecoder. onNextFrame advances the decoders and sleeps
 * to match presentation timestamps, but only after the GL thread has called updateVideoTexture
 * once, which allocates the target and sets the shared volatile ready flag. updateVideoTexture
 * then draws each frame pair with a full-screen quad and restores the caller's GL state.
 */
package com.linecorp.witmaskcore.decoder;

import android.animation.TimeAnimator;
import android.graphics.SurfaceTexture;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import com.android.grafika.gles.GlUtil;
import com.linecorp.witmaskcore.Utils;

import java.io.IOException;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;

public class VideoDecoderThread extends DecoderThreadBase {
    /**
     * Prefix matched against each track's MIME type, so only tracks whose type starts with
     * "video/" are picked.
     */
    private static final String VIDEO = "video/";

    /**
     * Pass-through vertex shader: clip-space positions and texture coordinates are used unchanged.
     */
    public final static String vss =
            "attribute vec4 vPosition;" +
            "attribute vec2 textureCoord;" +
            "varying vec2 v_texCoord;" +
            "void main() {" +
            "gl_Position = vPosition;" +
            "v_texCoord = textureCoord;" +
            "}";

    /**
     * Three output modes: plain color; color premultiplied by the red channel of a second texture,
     * with that red value as alpha; or a sprite layout that reads color from the lower half of the
     * y coordinate range and the mask from the upper half of the same texture. For v_texCoord.y =
     * 0.4 the sprite branch samples color at y 0.2 and the mask at y 0.7. The premultiplied output
     * matches the GL_ONE, GL_ONE_MINUS_SRC_ALPHA blend set in updateVideoTexture.
     */
    public final static String fss =
            "#extension GL_OES_EGL_image_external : require\n" +
                    "uniform samplerExternalOES texture;\n" +
                    "uniform samplerExternalOES texture2;\n" +
                    "uniform int useAlphaTexture;\n" +
                    "uniform int useSpriteTexture;\n" +
                    "varying highp vec2 v_texCoord;\n" +
                    "void main() {\n\n" +
                    "if(useSpriteTexture == 0) {\n" +
                    "    highp vec4 color = texture2D(texture, v_texCoord);\n" +
                    "    highp vec4 color2 = texture2D(texture2, v_texCoord);\n" +
                    "    gl_FragColor = useAlphaTexture == 0 ? color : vec4(color.rgb*color2.r, color2.r);\n" +
                    "} else {\n" +
                    "    highp vec4 color = texture2D(texture, vec2(v_texCoord.x, v_texCoord.y * 0.5));\n" +
                    "    highp vec4 color2 = texture2D(texture, vec2(v_texCoord.x, 0.5 + v_texCoord.y * 0.5));    \n" +
                    "    gl_FragColor = vec4(color.rgb*color2.r, color2.r);\n" +
                    "}\n" +
                    "}";
    /**
     * Size of the offscreen target and of the viewport used to draw into it; for sprite sources
     * the height is half the track height, so a 720x1280 track yields 720x640.
     */
    public int mVideoWidth;
    public int mVideoHeight;

    /**
     * Scratch arrays reused on every frame to save and restore the caller's GL state without
     * allocating.
     */
    int _tmpViewport[] = new int[4];
    int _tmpBlendSrc[] = new int[1];
    int _tmpBlendDst[] = new int[1];
    boolean _tmpBlendEnable[] = new boolean[1];
    float _tmpClearColor[] = new float[4];
    VideoDecoder mVideoDecoder;
    VideoDecoder mAlphaVideoDecoder;
    private int mFrameBufferTexture = 0;
    /**
     * Wall-clock start in milliseconds for pacing; a negative value makes onNextFrame take the
     * current time as the new start.
     */
    long startWhen = 0;
    private TimeAnimator mTimeAnimator = new TimeAnimator();
    /**
     * Volatile because updateVideoTexture writes it on the GL thread while the decoder thread
     * reads it through isReady.
     */
    private volatile boolean surfaceTextureInitialized = false;
    /**
     * True once a second video track is found; it switches the shader to the two-texture alpha
     * mode.
     */
    private boolean hasAlpha;
    double mFrameDuration;
    private String mPath;
    private boolean isSpriteSource;

    public int getFrameBufferTexture() {
        return mFrameBufferTexture;
    }

    public VideoDecoderThread(String path) {
        // Case-insensitive suffix test, so "clip.Sprite.MP4" is treated as a sprite source.
        isSpriteSource = path.toLowerCase().endsWith(".sprite.mp4") || path.toLowerCase().endsWith(".sprite.texture") || path.toLowerCase().endsWith(".sprite.webm");
        mPath = path;
        // Three texture names: the offscreen RGBA target, the color external texture and the alpha
        // external texture. Every call here is a GL call, so the constructor has to run on a
        // thread with a current GL context, not on this thread.
        int textures[] = new int[3];
        GLES20.glGenTextures(textures.length, textures, 0);
        mShaderProgrom = GlUtil.createProgram(vss, fss);
        GLES20.glUseProgram(mShaderProgrom);
        mPositionAttribute = GLES20.glGetAttribLocation(mShaderProgrom, "vPosition");
        mTextureAttribute = GLES20.glGetAttribLocation(mShaderProgrom, "textureCoord");
        mTextureUniform = GLES20.glGetUniformLocation(mShaderProgrom, "texture");
        mAlphaTextureUniform = GLES20.glGetUniformLocation(mShaderProgrom, "texture2");
        mUseAlphaTextureUniform = GLES20.glGetUniformLocation(mShaderProgrom, "useAlphaTexture");
        mUseSpriteTextureUniform = GLES20.glGetUniformLocation(mShaderProgrom, "useSpriteTexture");

        mFrameBufferTexture = textures[0];
        final int frameBuffers[] = new int[1];
        GLES20.glGenFramebuffers(1, frameBuffers, 0);
        mFrameBuffer = frameBuffers[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        mVideoTexture = textures[1];
        // Each SurfaceTexture wraps one external texture name; the alpha one is created even when
        // the file has no alpha track.
        mVideoSurfaceTexture = new SurfaceTexture(mVideoTexture);
        mAlphaVideoTexture = textures[2];
        mAlphaVideoSurfaceTexture = new SurfaceTexture(mAlphaVideoTexture);

        // Daemon, so a running decoder does not keep the process alive.
        this.setName("DECORDER" + path);
        this.setDaemon(true);
    }

    int mShaderProgrom;
    int mPositionAttribute;
    int mTextureAttribute;
    int mTextureUniform;
    int mAlphaTextureUniform;
    int mUseAlphaTextureUniform;
    int mUseSpriteTextureUniform;
    private int mVideoTexture;
    private SurfaceTexture mVideoSurfaceTexture;
    private int mFrameBuffer;
    private int mAlphaVideoTexture;
    private SurfaceTexture mAlphaVideoSurfaceTexture;

    @Override
    protected boolean onInitialize() {
        // Returns false only when the resource cannot be found. Any exception leaves both decoders
        // null but still returns true, so onNextFrame then returns false.
        super.onInitialize();
        MediaExtractor mExtractor = null;
        try {
            Utils.ResourceInfo rinfo = Utils.getResource(mPath);
            if (rinfo == null) return false;

            int videoTrackIndex = -1;
            int alphaTrackIndex = -1;

            mExtractor = new MediaExtractor();
            MediaFormat format;

            // Offset and length let the video sit inside a larger file behind the descriptor.
            mExtractor.setDataSource(rinfo.fileDescriptor, rinfo.startOffset, rinfo.length);

            MediaFormat videoFormat = null;
            MediaFormat alphaFormat = null;

            String videoMime = "";
            String alphaMime = "";
            for (int i = 0; i < mExtractor.getTrackCount(); i++) {
                format = mExtractor.getTrackFormat(i);

                final String mime = format.getString(MediaFormat.KEY_MIME);

                if (mime.startsWith(VIDEO)) {
                    // The first video track becomes the color source, the second becomes the alpha
                    // source, and any later video tracks are ignored.
                    if (videoTrackIndex < 0) {
                        videoTrackIndex = i;
                        mVideoWidth = format.getInteger(MediaFormat.KEY_WIDTH);
                        mVideoHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
                        videoFormat = format;
                        videoMime = mime;

                        if(isSpriteSource)
                            mVideoHeight /= 2;
                    } else if (alphaTrackIndex < 0) {
                        alphaTrackIndex = i;
                        alphaFormat = format;
                        alphaMime = mime;
                        hasAlpha = true;
                     }
                }
            }
            mExtractor.release();
            // Cleared so the finally block does not release the extractor a second time.
            mExtractor = null;

            // The decoder gets the path and track index, not this extractor, which has already
            // been released.
            mVideoDecoder = new VideoDecoder(mPath, videoTrackIndex, videoFormat, videoMime, mVideoSurfaceTexture);

            if(alphaTrackIndex >= 0) {
                mAlphaVideoDecoder = new VideoDecoder(mPath, alphaTrackIndex, alphaFormat, alphaMime, mAlphaVideoSurfaceTexture);
            }
        } catch (IOException e) {
            e.printStackTrace();
            mVideoDecoder = null;
            mAlphaVideoDecoder = null;
        } catch (Exception ex) {
            ex.printStackTrace();
            mVideoDecoder = null;
            mAlphaVideoDecoder = null;
        } finally {
            // Released also when the source or a track could not be read.
            if (mExtractor != null) {
                mExtractor.release();
            }
        }

        return true;
    }

    @Override
    protected boolean onReset() {
        super.onReset();
        // Forces the next frame to re-anchor the pacing clock. The result is true only if every
        // existing decoder resets.
        startWhen = -1;
        return ((mVideoDecoder == null || mVideoDecoder.reset())
                && (mAlphaVideoDecoder == null || mAlphaVideoDecoder.reset()));
    }

    @Override
    public void release() {
        // Decoders and surface textures are released first; GL names are deleted only when the
        // calling thread has a current EGL context, otherwise they are left in place.
        super.release();
        if (mVideoDecoder != null) {
            mVideoDecoder.close();
        }

        if(mAlphaVideoDecoder != null) {
            mAlphaVideoDecoder.close();
        }
        mVideoSurfaceTexture.release();
        mAlphaVideoSurfaceTexture.release();
        EGL10 mEGL = (EGL10) EGLContext.getEGL();
        EGLContext eglContext = mEGL.eglGetCurrentContext();
        if (eglContext != EGL10.EGL_NO_CONTEXT) {
            int textures[] = new int[3];
            textures[0] = mFrameBufferTexture;
            textures[1] = mVideoTexture;
            textures[2] = mAlphaVideoTexture;
            GLES20.glDeleteTextures(textures.length, textures, 0);
            GLES20.glDeleteProgram(mShaderProgrom);
            int frameBuffers[] = new int[1];
            frameBuffers[0] = mFrameBuffer;
            GLES20.glDeleteFramebuffers(1, frameBuffers, 0);
        }
    }

    @Override
    protected boolean onNextFrame() {
        // While the GL side has not yet initialized, returns true without decoding, so the loop
        // keeps waiting. Returns false when there is no color decoder or pacing throws, including
        // an interrupted sleep.
        if (mVideoDecoder != null) {
            if (!isReady()) {
                return true;
            }
            mVideoDecoder.nextFrame();
            if (this.hasAlpha)
                mAlphaVideoDecoder.nextFrame();
            try {
                if (startWhen < 0) {
                    startWhen = System.currentTimeMillis();
                }
                long sleepTime;
                // Sleep time is the frame timestamp minus the elapsed time, using the alpha
                // track's timestamp when there is one. For a 500000 us timestamp and 420 ms
                // elapsed it sleeps 80 ms; a late frame is not delayed.
                if(this.hasAlpha)
                    sleepTime = (mAlphaVideoDecoder.videoBufferInfo.presentationTimeUs / 1000) - (System.currentTimeMillis() - startWhen);
                else
                    sleepTime = (mVideoDecoder.videoBufferInfo.presentationTimeUs / 1000) - (System.currentTimeMillis() - startWhen);

                if (sleepTime > 0) {
                    Thread.sleep(sleepTime);
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    @Override
    public boolean isFinished() {
        try {
            // Playback counts as finished when the base state, the color decoder or the alpha
            // decoder reports finished; an exception reads as not finished.
            if (super.isFinished()) {
                Log.d("VideoDecoder", "Video Decoder Finished");
                return true;
            } else if (mVideoDecoder != null && mVideoDecoder.isFinished()) {
                Log.d("VideoDecoder", "Video Finished");
                return true;
            } else if(this.hasAlpha && mAlphaVideoDecoder != null && mAlphaVideoDecoder.isFinished()) {
                Log.d("VideoDecoder", "Alpha Video Finished");
                return true;
            } else
                return false;
        } catch(Exception ex) {
            ex.printStackTrace();
            return false;
        }

    }

    @Override
    public boolean isReady() {
        return this.surfaceTextureInitialized;
    }

    /**
     * Runs on the GL thread and returns true only when a new frame was drawn into the target. The
     * first call, made once the decoders exist, allocates the target and sets the ready flag that
     * lets onNextFrame start decoding.
     */
    public boolean updateVideoTexture() {

        if (mVideoDecoder != null && (!this.hasAlpha || mAlphaVideoDecoder != null)) {
            if(!surfaceTextureInitialized) {
                surfaceTextureInitialized = true;

                int previousFrameBuffer[] = new int[1];
                // The current framebuffer binding is saved so the one-time clear does not change
                // the caller's binding.
                GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, previousFrameBuffer, 0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFrameBufferTexture);
                // Null data allocates mVideoWidth x mVideoHeight storage without filling it; the
                // clear below makes it fully transparent.
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA,  mVideoWidth, mVideoHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,GLES20.GL_CLAMP_TO_EDGE);

                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffer );
                GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, mFrameBufferTexture, 0);
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, previousFrameBuffer[0] );
            }

            // A frame is drawn only when both decoders have one ready, which keeps color and mask
            // paired.
            boolean isFrameReady = mVideoDecoder.frameReady;

            if(this.hasAlpha)
                isFrameReady = isFrameReady && mAlphaVideoDecoder.frameReady;

            if (isFrameReady) {
                // Submits pending GL commands before the decoders update their textures.
                GLES20.glFlush();

                mVideoDecoder.updateTexture();

                if (mAlphaVideoDecoder != null) {
                    mAlphaVideoDecoder.updateTexture();
                }

                // Only the alpha blend factors are read, and the restore below passes them to
                // glBlendFunc, which applies them to both color and alpha.
                GLES20.glGetIntegerv(GLES20.GL_BLEND_SRC_ALPHA, _tmpBlendSrc, 0);
                GLES20.glGetIntegerv(GLES20.GL_BLEND_DST_ALPHA, _tmpBlendDst, 0);
                GLES20.glGetFloatv(GLES20.GL_COLOR_CLEAR_VALUE, _tmpClearColor, 0);
                GLES20.glGetBooleanv(GLES20.GL_BLEND, _tmpBlendEnable, 0);
                GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, _tmpViewport, 0);

                int[] previousFrameBuffer = new int[1];
                GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, previousFrameBuffer, 0);

                GLES20.glUseProgram(mShaderProgrom);
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffer);
                // The viewport matches the target size so the quad covers the whole texture.
                GLES20.glViewport(0, 0, mVideoWidth, mVideoHeight);

                GLES20.glEnable(GLES20.GL_BLEND);
                // The target is cleared first, so this blend effectively writes the shader's
                // premultiplied output.
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                GLES20.glClearColor(0, 0, 0, 0);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT| GLES20.GL_DEPTH_BUFFER_BIT);

                // Texture unit 2 carries the color texture; the sampler uniform is set to the same
                // unit index.
                GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
                GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mVideoTexture);
                GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T,GLES20.GL_CLAMP_TO_EDGE);

                GLES20.glUniform1i(mTextureUniform, 2);
                GLES20.glUniform1i(mUseSpriteTextureUniform, isSpriteSource ? 1 : 0);
                GLES20.glUniform1i(mUseAlphaTextureUniform, this.hasAlpha ? 1 : 0);

                // The alpha texture is bound to unit 3 only with a second track; sprite mode reads
                // both halves from unit 2.
                if(this.hasAlpha) {
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
                    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mAlphaVideoTexture);

                    GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR);
                    GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);
                    GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_CLAMP_TO_EDGE);
                    GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T,GLES20.GL_CLAMP_TO_EDGE);
                    GLES20.glUniform1i(mAlphaTextureUniform, 3);
                }

                GLES20.glEnableVertexAttribArray(mPositionAttribute);
                GLES20.glEnableVertexAttribArray(mTextureAttribute);
                // Two floats per vertex from shared buffers, drawn as a four-vertex triangle
                // strip.
                GLES20.glVertexAttribPointer(mPositionAttribute, 2, GLES20.GL_FLOAT, false, 0, Utils.FillVertexBuffer);
                GLES20.glVertexAttribPointer(mTextureAttribute, 2, GLES20.GL_FLOAT, false, 0, Utils.FillTextureCoordsBuffer);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                GLES20.glDisableVertexAttribArray(mPositionAttribute);
                GLES20.glDisableVertexAttribArray(mTextureAttribute);
                // Both external units are unbound even if unit 3 was never bound in this call.
                GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
                GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES , 0);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
                GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES , 0);
                GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

                // Blending is switched off again only if it was off before this call.
                if(!_tmpBlendEnable[0]) {
                    GLES20.glDisable(GLES20.GL_BLEND);
                }

                GLES20.glClearColor(_tmpClearColor[0], _tmpClearColor[1], _tmpClearColor[2], _tmpClearColor[3]);
                GLES20.glBlendFunc(_tmpBlendSrc[0], _tmpBlendDst[0]);
                // The program is unbound rather than restored, so the caller has to bind its own
                // program again.
                GLES20.glUseProgram(0);

                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, previousFrameBuffer[0]);
                GLES20.glViewport(_tmpViewport[0], _tmpViewport[1], _tmpViewport[2], _tmpViewport[3]);

                return true;
            }
        }
        // No draw happens here; the target texture keeps its previous frame.
        return false;
    }

}
