/*
 * Records 16-bit mono microphone audio at 44.1 kHz and encodes it to AAC-LC for a shared
 * MediaMuxer. The constructor picks and starts a codec. start() opens the AudioRecord and a thread
 * that copies PCM into codec input buffers once the muxer is flagged started. drainEncoder, called
 * from outside, moves encoded output into the muxer and adds the track on the first format change.
 * The recording thread stops when drainEncoder(true, ...) sets mIsStoped or when release() clears
 * isRecording; release() then frees the recorder and the codec.
 */
package com.linecorp.witmaskcore.encoder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

/**
 * This class wraps up the core components used for audio encoding.
 */
public class AudioEncoderCore extends EncoderBase{

    private static final String TAG = "AudioEncoderCore";
    private static final boolean VERBOSE = false;

    private static final String MIME_TYPE = "audio/mp4a-latm";

    /**
     * Timeout in microseconds for both input and output dequeues, so each poll waits at most 1 ms.
     */
    private static final int TIMEOUT_USEC = 1000;

    public static final int RECORDER_SAMPLE_RATE = 44100;

    public static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
    public static final int RECORDER_CHANNELS_AS_NUMBER = 1;

    public static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    public static final int AUDIO_BITRATE = 128 * 1000;

    private final Object mSync = new Object();

    private AudioRecord recorder;
    private Thread recordingThread;

    /**
     * Set by drainEncoder at end of stream; the recording thread exits when it sees it.
     */
    private volatile boolean mIsStoped;
    /**
     * Cleared by release(); this ends the recording thread and makes readAudioData return null.
     */
    private volatile boolean isRecording;

    private static final String BLACK_LIST_AUDIO_ENCODER = "OMX.SEC.naac.enc";

    /**
     * Minimum AudioRecord buffer in bytes for these settings. It is also the codec's maximum input
     * size and, halved, the length of the short sample buffer, since each 16-bit sample takes two
     * bytes.
     */
    public static final int MIN_AUDIO_RECORD_BUFFER = AudioRecord.getMinBufferSize(RECORDER_SAMPLE_RATE, RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING);
    /**
     * Sample buffer reused by every read; start() allocates it.
     */
    short[] buffer;

    // Audio의 PTS는 이전 PTS보다 항상 커야한다.
    private long prevOutputPTSUs;

    public AudioEncoderCore(MediaMuxer muxer) throws IOException {
        super(muxer);

        MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, RECORDER_SAMPLE_RATE, RECORDER_CHANNELS_AS_NUMBER);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_CHANNEL_MASK, RECORDER_CHANNELS);
        format.setInteger(MediaFormat.KEY_BIT_RATE, AUDIO_BITRATE);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, RECORDER_CHANNELS_AS_NUMBER);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, MIN_AUDIO_RECORD_BUFFER);

        initAudioCodecWithFormats(MIME_TYPE, format);
        mIsStoped = false;
        prevOutputPTSUs = 0;
    }


    /**
     * Starts mEncoder with the first codec that configures: the platform default for the type
     * unless its name is BLACK_LIST_AUDIO_ENCODER, otherwise each name from getEncoderNamesForType
     * in turn. If none works, mEncoder stays null and the default codec's RuntimeException, if
     * there was one, is rethrown. With no such exception the method returns quietly, and the
     * recording thread later exits at once because mEncoder is null.
     */
    private void initAudioCodecWithFormats(String MIME_TYPE, MediaFormat format) {
        MediaCodec defaultMediaCodec = null;
        RuntimeException defaultFailure = null;
        try {
            defaultMediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
            Log.i(TAG, "DEFAULT AUDIO CODEC : " + defaultMediaCodec.getName());

            // A default named BLACK_LIST_AUDIO_ENCODER is released unused here and comes back only
            // as the last candidate below.
            if (!defaultMediaCodec.getName().equalsIgnoreCase(BLACK_LIST_AUDIO_ENCODER)) {
                mEncoder = defaultMediaCodec;
                mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                Log.i(TAG, "AUDIO CODEC : " + mEncoder.getName());
                mEncoder.start();
                return;
            }
            defaultMediaCodec.release();
        } catch(IOException e) {
            e.printStackTrace();
        } catch(RuntimeException e) {
            // The default codec could not be set up: it is released, and the candidates below
            // are tried.
            e.printStackTrace();
            defaultFailure = e;
            if (defaultMediaCodec != null) {
                defaultMediaCodec.release();
            }
            mEncoder = null;
        }

        /**
         * We have to decide the codec ourselves if the available audio codecs are known problematic
         */
        List<String> encoderNameList = getEncoderNamesForType(MIME_TYPE);
        for (String encoderName : encoderNameList) {
            try {
                mEncoder = MediaCodec.createByCodecName(encoderName);
                mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                Log.i(TAG, "AUDIO CODEC : " + mEncoder.getName());
                mEncoder.start();
                return;
            } catch (Exception e) {
                // Released and cleared so a codec that failed configure or start is not left as the
                // encoder.
                if (mEncoder != null) {
                    mEncoder.release();
                }
                mEncoder = null;
                e.printStackTrace();
            }
        }
        // Without a candidate that works either, the default codec's failure stands.
        if (defaultFailure != null) {
            throw defaultFailure;
        }
    }

    /**
     * Names of encoders that support mimeType, matched case-insensitively. push adds at the front,
     * so ordinary matches come out in reverse of MediaCodecList order, and a
     * BLACK_LIST_AUDIO_ENCODER match is appended last. Example: encoders A,
     * BLACK_LIST_AUDIO_ENCODER and B, all supporting the type, yield [B, A,
     * BLACK_LIST_AUDIO_ENCODER].
     */
    private List<String> getEncoderNamesForType(String mimeType) {
        LinkedList<String> names = new LinkedList<>();
        int numCodecs = MediaCodecList.getCodecCount();
        String samsungEncoderName = null;

        for (int idx = 0; idx < numCodecs; ++idx) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(idx);

            if (!info.isEncoder()) {
                continue;
            }

            /**
             * Push black listed audio codecs to last
             * use them if there's no other way
             */
            if (info.getName().equalsIgnoreCase(BLACK_LIST_AUDIO_ENCODER)) {
                for (String type : info.getSupportedTypes()) {
                    if (type.equalsIgnoreCase(mimeType)) {
                        samsungEncoderName = info.getName();
                        break;
                    }
                }
                if (samsungEncoderName != null) {
                    continue;
                }
            }

            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mimeType)) {
                    names.push(info.getName());
                    break;
                }
            }
        }
        if (samsungEncoderName != null) {
            names.add(samsungEncoderName);
        }
        return names;
    }

    /**
     * This gives up after 11 sleeps of 100 ms (about 1.1 s), returning without recording or a
     * thread.
     */
    public void start() {
        // The buffer size given is the minimum for these settings, which matches reads of
        // MIN_AUDIO_RECORD_BUFFER/2 shorts.
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                RECORDER_SAMPLE_RATE, RECORDER_CHANNELS,
                RECORDER_AUDIO_ENCODING, MIN_AUDIO_RECORD_BUFFER);
        isRecording = true;

        buffer = new short[MIN_AUDIO_RECORD_BUFFER/2];

        // wait for the recorder to initialize; give up after 10 tries
        int i=0;
        while (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            try {
                Thread.sleep(100L);
                if (++i>10) return;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Each pass checks the flags under mSync. Only once the muxer is flagged started does it
        // wait up to TIMEOUT_USEC for an input buffer and fill it from one read; no samples are
        // read before that.
        recordingThread = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    synchronized (mSync) {
                        if (!isRecording || mIsStoped || mEncoder == null) {
                            break;
                        }
                    }
                    if (isMuxerStarted()) {

                        // We can get input buffer after encoder is started
                        ByteBuffer[] inputBuffers = mEncoder.getInputBuffers();
                        int inputBufferIndex = mEncoder.dequeueInputBuffer(TIMEOUT_USEC);
                        if (inputBufferIndex >= 0) { //-1 is returned if all buffers are busy
                            ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];

                            inputBuffer.clear();

                            byte[] bytes = readAudioData();

                            // readAudioData returns null with no recorder, on a read error, or
                            // once recording stops.
                            // A buffer that gets no data goes back to the codec empty, so the codec
                            // does not run out of input buffers.
                            if (bytes == null || bytes.length == 0) {
                                mEncoder.queueInputBuffer(inputBufferIndex, 0, 0, getPTSUs(), 0);
                                continue;
                            }

                            // A read larger than the codec buffer is dropped, and the buffer goes
                            // back empty instead of overflowing put().
                            if (inputBuffer.limit() < bytes.length) {
                                mEncoder.queueInputBuffer(inputBufferIndex, 0, 0, getPTSUs(), 0);
                                continue;
                            }

                            inputBuffer.put(bytes);

                            // The timestamp is taken when the buffer is queued, not when the
                            // samples were captured.
                            mEncoder.queueInputBuffer(inputBufferIndex, 0, bytes.length, getPTSUs(), 0);
                        }
                    }
                }
            }
        }, "AudioRecordingThread");

        // Recording starts before the thread does, so the thread's first read finds an active
        // recorder.
        recorder.startRecording();
        recordingThread.start();
    }

    /**
     * Wall-clock time in microseconds, raised to prevOutputPTSUs if it is earlier; for example,
     * 5000 with a floor of 7000 becomes 5000 + 2000 = 7000. It supplies both input and output
     * timestamps.
     */
    public long getPTSUs() {
        synchronized (mSync) {
            long ptsUs = System.nanoTime() / 1000L;
            if (ptsUs < prevOutputPTSUs) {
                ptsUs += (prevOutputPTSUs - ptsUs);
            }

            return ptsUs;
        }
    }

    /**
     * Returns little-endian PCM bytes from one read. It returns null when there is no recorder,
     * when the read returned a negative error code or threw, or when recording has stopped; a
     * zero-sample read gives an empty array.
     */
    public byte[] readAudioData() {
        byte[] buffer = null;

        if (recorder != null) {
            try {
                int number = recorder.read(this.buffer, 0, this.buffer.length);
                if (number >= 0 && isRecording) {
                    buffer = short2byte(this.buffer, number);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return buffer;
    }

    /**
     * Writes each sample low byte first, so 0x1234 becomes 0x34, 0x12, giving 2*len bytes. Each
     * copied sample in sData is zeroed.
     */
    private byte[] short2byte(short[] sData, int len) {
        byte[] bytes = new byte[len * 2];
        for (int i = 0; i < len; i++) {
            bytes[i * 2] = (byte) (sData[i] & 0xff);
            bytes[i * 2 + 1] = (byte) (sData[i] >> 8);
            sData[i] = 0;
        }
        return bytes;
    }

    /**
     * isRecording is cleared and the recorder freed under mSync. The join comes after leaving the
     * lock, because the recording thread takes mSync on every pass and could not reach its exit
     * check otherwise. The codec is stopped and released only after the thread has ended, when the
     * thread can no longer use it.
     */
    public void release() {
        synchronized (mSync) {
            isRecording = false;
            try {
                if (recorder != null) {
                    // A recorder that never started can't stop, and is released all the same.
                    try {
                        recorder.stop();
                    } catch (IllegalStateException e) {
                    }
                    recorder.release();
                    recorder = null;
                }
            } catch (Exception e) {
            }
        }

        try {
            if (recordingThread != null) {
                recordingThread.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (mEncoder != null) {
            try {
                mEncoder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mEncoder.release();
            mEncoder = null;
        }

        recordingThread = null;
    }

    /**
     * presentationTimeUs is not used; output timestamps come from getPTSUs(). The loop ends when
     * the codec has nothing within TIMEOUT_USEC, reports a format change or flags end of stream.
     * Every input is queued with flags 0, so endOfStream true stops input through mIsStoped rather
     * than through a codec end flag.
     */
    @Override
    public void drainEncoder(boolean endOfStream, long presentationTimeUs) {

        if (endOfStream) {
            synchronized (mSync) {
                mIsStoped = endOfStream;
            }
        }

        if (mEncoder != null) {
            ByteBuffer[] encoderOutputBuffers = mEncoder.getOutputBuffers();

            while (true) {
                int encoderStatus = mEncoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
                if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // no output available yet
                    break;      // out of while
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // not expected for an encoder
                    encoderOutputBuffers = mEncoder.getOutputBuffers();
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // should happen before receiving buffers; the track is added only once
                    if (!isMuxerStarted()) {
                        MediaFormat newFormat = mEncoder.getOutputFormat();
                        Log.d(TAG, "encoder output format changed: " + newFormat);

                        // The index is kept for writeSampleData. isMuxerStarted stays false until
                        // setMuxerStarted(true) is called.
                        mTrackIndex = mMuxer.addTrack(newFormat);
                    }
                    break;      // out of while
                } else if (encoderStatus < 0) {
                    // let's ignore it
                    Log.w(TAG, "unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus);
                } else {
                    ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                    if (encodedData == null) {
                        return;
                    }
                    if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        // The codec config data was pulled out and fed to the muxer when we got
                        // the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
                        mBufferInfo.size = 0;
                    }

                    if (mBufferInfo.size != 0) {
                        // Output that arrives before the muxer is flagged started makes the call
                        // return at once without writing it.
                        if (!isMuxerStarted()) {
                            return;
                        }

                        // adjust the ByteBuffer values to match BufferInfo
                        encodedData.position(mBufferInfo.offset);
                        encodedData.limit(mBufferInfo.offset + mBufferInfo.size);

                        // Replaces the codec's timestamp with the current clock from getPTSUs().
                        mBufferInfo.presentationTimeUs = getPTSUs();
                        mMuxer.writeSampleData(mTrackIndex, encodedData, mBufferInfo);
                    }

                    mEncoder.releaseOutputBuffer(encoderStatus, false);

                    if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        if (!endOfStream) {
                            Log.w(TAG, "reached end of stream unexpectedly");
                        }
                        break;      // out of while
                    }
                }
            }

        }
    }

}
