package com.linecorp.witmaskcore.encoder;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * This class wraps up the core components used for image encoding.
 */
public class ImageEncoderCore {
    /**
     * Encodes one frame drawn on the input surface to H.264, decodes it back to NV21 and writes it
     * as a JPEG file.
     */
    private static final String TAG = "VideoEncoderCore";
    private static final boolean VERBOSE = false;      // Log verbose

    private static final String MIME_TYPE = "video/avc";    // H.264 Advanced Video Coding
    private static final int FRAME_RATE = 30;               // 30fps
    private static final int IFRAME_INTERVAL = 1;           // 1 seconds between I-frames

    /**
     * 10 Mbps.
     */
    final int BIT_RATE = 10000000;
    private final int mWidth;
    private final int mHeight;

    private Surface mInputSurface;

    protected MediaCodec mEncoder;
    protected MediaCodec.BufferInfo mBufferInfo;

    private MediaCodec mDecoder;
    private boolean mDecoderStarted;

    private boolean isCompleted;

    private String mOutputFilePath;

    private Callback mCallback;

    /**
     * Prepares the encoder and the decoder.
     *
     * @throws IOException
     */
    public ImageEncoderCore(int width, int height, String filePath, Callback callback) throws IOException {

        mWidth = width;
        mHeight = height;
        mCallback = callback;
        mOutputFilePath = filePath;

        mBufferInfo = new MediaCodec.BufferInfo();

        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);

        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);

        mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
        mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // The input surface must be created between configure and start.
        mInputSurface = mEncoder.createInputSurface();
        mEncoder.start();

        mDecoder = MediaCodec.createDecoderByType(MIME_TYPE);
        // No output surface, so decoded frames come back in ByteBuffers that can be copied out.
        mDecoder.configure(format, null, null, 0);
        mDecoder.start();

        mDecoderStarted = true;
    }

    /**
     * Returns the encoder's input surface.
     */
    public Surface getInputSurface() {
        return mInputSurface;
    }

    /**
     * Releases encoder resources.  May be called after partial / failed initialization.
     */
    public void release() {
        if (mEncoder != null) {
            mEncoder.stop();
            mEncoder.release();
            mEncoder = null;
        }
        if (mDecoder != null) {
            if (mDecoderStarted) {
                mDecoder.stop();
                mDecoderStarted = false;
            }
            mDecoder.release();
            mDecoder = null;
        }
        if (mInputSurface != null) {
            mInputSurface.release();
            mInputSurface = null;
        }
    }

    /**
     * Loops until a JPEG is written, a format change, or a null buffer, or at end of stream until
     * the decoder has given back what it was fed. INFO_TRY_AGAIN_LATER does not break, so it
     * waits in 10 ms steps. Once isCompleted is set, later calls only signal end of input.
     */
    public void drainEncoder(boolean endOfStream, long presentationTimeUs) {
        final int TIMEOUT_USEC = 10000;

        if (endOfStream) {
            //drainEncoder true 일 경우 Last Frame을 의미함.
            mEncoder.signalEndOfInputStream();
        }

        if (!isCompleted) {
            ByteBuffer[] encoderOutputBuffers = mEncoder.getOutputBuffers();
            // Once a frame is fed, the decoder is polled on every pass until it gives the frame
            // back, since it may take several polls.
            boolean preparedDecoder = false;
            boolean encoderEnded = false;

            while (true) {
                int encoderStatus = encoderEnded ? MediaCodec.INFO_TRY_AGAIN_LATER
                        : mEncoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
                if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // no output available yet, keep waiting
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // not expected for an encoder
                    encoderOutputBuffers = mEncoder.getOutputBuffers();
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat newFormat = mEncoder.getOutputFormat();
                    // Returns on a format change; the next call resumes draining.
                    return;
                } else if (encoderStatus >= 0) {
                    ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                    if (encodedData == null) {
                        return;
                    }
                    //
                    // encodedData를 획득, 원하는 방법으로 이를 후처리한다.
                    //

                    if (mBufferInfo.size > 0) {
                        encodedData.position(mBufferInfo.offset);
                        encodedData.limit(mBufferInfo.offset + mBufferInfo.size);

                        // The encoded frame carries the caller's timestamp into the decoder.
                        mBufferInfo.presentationTimeUs = presentationTimeUs;

                        // feed the encoded frame into the decoder
                        ByteBuffer[] decoderInputBuffers = mDecoder.getInputBuffers();
                        // Waits up to 10 ms. With no free input buffer, this encoded frame is not
                        // decoded.
                        int inputBufIndex = mDecoder.dequeueInputBuffer(TIMEOUT_USEC);

                        if (inputBufIndex >= 0) {
                            preparedDecoder = true;
                            ByteBuffer inputBuf = decoderInputBuffers[inputBufIndex];
                            inputBuf.clear();
                            inputBuf.put(encodedData);
                            mDecoder.queueInputBuffer(inputBufIndex, 0, mBufferInfo.size,
                                    mBufferInfo.presentationTimeUs, 0);
                        }
                    }

                    mEncoder.releaseOutputBuffer(encoderStatus, false);

                    if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        if (!preparedDecoder) {
                            break;      // out of while: nothing to wait for
                        }
                        // The decoder is told the stream ended, so it gives back what it holds.
                        encoderEnded = true;
                        int eosIndex = mDecoder.dequeueInputBuffer(TIMEOUT_USEC);
                        if (eosIndex >= 0) {
                            mDecoder.queueInputBuffer(eosIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        }
                    }
                }

                if (mDecoderStarted && preparedDecoder) {

                    ByteBuffer[] decoderOutputBuffers = mDecoder.getOutputBuffers();
                    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

                    int decoderStatus = mDecoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
                    if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        // no decoded output available yet
                    } else if (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        // not expected for an decorder
                        decoderOutputBuffers = mDecoder.getOutputBuffers();
                    } else if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        MediaFormat newFormat = mDecoder.getOutputFormat();
                        Log.d(TAG, "encoder output format changed: " + newFormat);
                    } else if (decoderStatus < 0) {
                        Log.w(TAG, "unexpected result from decoder.dequeueOutputBuffer: " + decoderStatus);
                        // let's ignore it
                    } else if (bufferInfo.size == 0) {
                        // no frame in it; at end of stream the decoder has nothing more
                        mDecoder.releaseOutputBuffer(decoderStatus, false);
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            if (mCallback != null) {
                                mCallback.complete(false, mOutputFilePath);
                            }
                            isCompleted = true;
                            break;      // out of while
                        }
                    } else {
                        // decoded frame, in the decoder's own layout: turned into NV21 and
                        // written out as a JPEG
                        ByteBuffer outputFrame = decoderOutputBuffers[decoderStatus];
                        outputFrame.position(bufferInfo.offset);
                        outputFrame.limit(bufferInfo.offset + bufferInfo.size);
                        byte[] ret = toNV21(outputFrame, mDecoder.getOutputFormat());
                        mDecoder.releaseOutputBuffer(decoderStatus, false);

                        FileOutputStream fos = null;
                        try {
                            fos = new FileOutputStream(mOutputFilePath);
                            YuvImage yuv_image = new YuvImage(ret, ImageFormat.NV21, mWidth, mHeight, null);
                            // Quality 100; the whole frame is written.
                            boolean written = yuv_image.compressToJpeg(new Rect(0, 0, mWidth, mHeight), 100, fos);

                            if (mCallback != null) {
                                mCallback.complete(written, mOutputFilePath);
                            }
                        } catch (FileNotFoundException e) {

                            if (mCallback != null) {
                                mCallback.complete(false, mOutputFilePath);
                            }
                        } finally {
                            if (fos != null) {
                                try {
                                    fos.close();
                                } catch (IOException e) {
                                }
                            }
                        }

                        // Set even when the file could not be opened, so only one attempt is
                        // made.
                        isCompleted = true;
                        break;      // out of while
                    }
                }
            }
        }
    }

    /**
     * Copies a decoded frame into NV21. Decoders give NV12 (U before V) or planar I420, with rows
     * padded to the format's stride and planes to its slice height.
     */
    private byte[] toNV21(ByteBuffer frame, MediaFormat format) {
        int stride = format.containsKey("stride") ? format.getInteger("stride") : mWidth;
        int sliceHeight = format.containsKey("slice-height") ? format.getInteger("slice-height") : mHeight;
        boolean planar = format.containsKey(MediaFormat.KEY_COLOR_FORMAT)
                && format.getInteger(MediaFormat.KEY_COLOR_FORMAT) == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
        int base = frame.position();
        byte[] nv21 = new byte[mWidth * mHeight * 3 / 2];
        for (int y = 0; y < mHeight; y++) {
            for (int x = 0; x < mWidth; x++) {
                nv21[y * mWidth + x] = frame.get(base + y * stride + x);
            }
        }
        int chroma = base + stride * sliceHeight;
        for (int y = 0; y < mHeight / 2; y++) {
            for (int x = 0; x < mWidth / 2; x++) {
                int u = planar ? chroma + y * (stride / 2) + x : chroma + y * stride + x * 2;
                int v = planar ? u + (stride / 2) * (sliceHeight / 2) : u + 1;
                nv21[mWidth * mHeight + y * mWidth + x * 2] = frame.get(v);
                nv21[mWidth * mHeight + y * mWidth + x * 2 + 1] = frame.get(u);
            }
        }
        return nv21;
    }

    public interface Callback{
        void complete(boolean isSuccessed, String outputFilePath);
    }
}
