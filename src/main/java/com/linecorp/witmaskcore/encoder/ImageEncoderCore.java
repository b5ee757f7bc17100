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
    }

    /**
     * Loops until a JPEG is written, end of stream, a format change, or a null buffer.
     * INFO_TRY_AGAIN_LATER does not break, so it waits in 10 ms steps. Once isCompleted is set,
     * later calls only signal end of input.
     */
    public void drainEncoder(boolean endOfStream, long presentationTimeUs) {
        final int TIMEOUT_USEC = 10000;

        if (endOfStream) {
            //drainEncoder true 일 경우 Last Frame을 의미함.
            mEncoder.signalEndOfInputStream();
        }

        if (!isCompleted) {
            ByteBuffer[] encoderOutputBuffers = mEncoder.getOutputBuffers();

            while (true) {
                int encoderStatus = mEncoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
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

                    boolean preparedDecoder = false;

                    if (mBufferInfo.size > 0) {
                        encodedData.position(mBufferInfo.offset);
                        encodedData.limit(mBufferInfo.offset + mBufferInfo.size);

                        // The encoded frame carries the caller's timestamp into the decoder.
                        mBufferInfo.presentationTimeUs = presentationTimeUs;

                        // feed the encoded frame into the decoder
                        ByteBuffer[] decoderInputBuffers = mDecoder.getInputBuffers();
                        // Waits up to 10 ms. With no free input buffer, this encoded frame is not
                        // decoded.
                        int inputBufIndex = mDecoder.dequeueInputBuffer(10000L);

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

                    // The decoder is polled once per encoded frame. If it has no output yet, the
                    // outer loop keeps pulling encoder output.
                    if (mDecoderStarted && preparedDecoder) {

                        ByteBuffer[] decoderOutputBuffers = mDecoder.getOutputBuffers();
                        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

                        int decoderStatus = mDecoder.dequeueOutputBuffer(bufferInfo, 10000L);
                        if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                            // no decoded output available yet
                        } else if (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                            // not expected for an decorder
                            decoderOutputBuffers = mDecoder.getOutputBuffers();
                        } else if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            MediaFormat newFormat = mDecoder.getOutputFormat();
                            Log.d(TAG, "encoder output format changed: " + newFormat);
                        } else if (decoderStatus < 0) {
                            Log.w(TAG, "unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus);
                            // let's ignore it
                        } else {
                            // decoded NV21 frame: write it out as a JPEG
                            byte[] ret = new byte[mWidth * mHeight * 3 / 2];

                            ByteBuffer outputFrame = decoderOutputBuffers[decoderStatus];
                            outputFrame.get(ret);

                            FileOutputStream fos = null;
                            try {
                                fos = new FileOutputStream(mOutputFilePath);
                                YuvImage yuv_image = new YuvImage(ret, ImageFormat.NV21, mWidth, mHeight, null);
                                // Quality 100; the whole frame is written.
                                yuv_image.compressToJpeg(new Rect(0, 0, mWidth, mHeight), 100, fos);
                                mDecoder.releaseOutputBuffer(decoderStatus, false);

                                if (mCallback != null) {
                                    mCallback.complete(true, mOutputFilePath);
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

                    if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;      // out of while
                    }
                }
            }
        }
    }

    public interface Callback{
        void complete(boolean isSuccessed, String outputFilePath);
    }
}
