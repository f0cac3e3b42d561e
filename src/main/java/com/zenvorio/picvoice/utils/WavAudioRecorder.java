package com.zenvorio.picvoice.utils;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records the microphone as 44100 Hz mono 16-bit PCM into a WAV file. The header is written with
 * zero sizes at prepare() and the real sizes are patched in at stop(), so the file plays whatever
 * its name. Use: reset(), setOutputFile(), prepare(), start(), stop(); release() frees the
 * microphone.
 */
public class WavAudioRecorder {
    private static final String TAG = "WavAudioRecorder";
    private static final int SAMPLE_RATE = 44100;
    private static final int CHANNELS = 1;
    private static final int BITS_PER_SAMPLE = 16;
    private static final int BYTE_RATE = SAMPLE_RATE * CHANNELS * BITS_PER_SAMPLE / 8;
    private static final int HEADER_SIZE = 44;

    private enum State { INITIALIZING, READY, RECORDING, STOPPED, ERROR }

    private static WavAudioRecorder sInstance;

    private volatile State mState = State.INITIALIZING;
    private AudioRecord mAudioRecord;
    private int mBufferSize;
    private String mFilePath;
    private RandomAccessFile mFile;
    private long mPayloadSize;
    private Thread mRecordingThread;

    private WavAudioRecorder() {
    }

    public static synchronized WavAudioRecorder getInstanse() {
        if (sInstance == null) {
            sInstance = new WavAudioRecorder();
        }
        return sInstance;
    }

    /**
     * Stops any recording and closes its file, so a new output file can be set. The microphone is
     * kept for the next recording.
     */
    public void reset() {
        stop();
        closeFile();
        mFilePath = null;
        mPayloadSize = 0;
        mState = State.INITIALIZING;
    }

    public void setOutputFile(String pPath) {
        if (mState != State.INITIALIZING) {
            throw new IllegalStateException("setOutputFile() called in state " + mState);
        }
        mFilePath = pPath;
    }

    /**
     * Opens the microphone and writes the WAV header with placeholder sizes.
     */
    public void prepare() throws IOException {
        if (mState != State.INITIALIZING || mFilePath == null) {
            throw new IllegalStateException("prepare() called in state " + mState + " with file " + mFilePath);
        }
        if (mAudioRecord == null) {
            mBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            if (mBufferSize <= 0) {
                mState = State.ERROR;
                throw new IllegalStateException("Unsupported recording format");
            }
            mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, mBufferSize);
            if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                mAudioRecord.release();
                mAudioRecord = null;
                mState = State.ERROR;
                throw new IllegalStateException("Microphone could not be opened");
            }
        }
        try {
            mFile = new RandomAccessFile(mFilePath, "rw");
            mFile.setLength(0);
            writeHeader(mFile);
        } catch (IOException e) {
            closeFile();
            mState = State.ERROR;
            throw e;
        }
        mPayloadSize = 0;
        mState = State.READY;
    }

    public void start() {
        if (mState != State.READY) {
            throw new IllegalStateException("start() called in state " + mState);
        }
        mAudioRecord.startRecording();
        mState = State.RECORDING;
        mRecordingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                writeAudioData();
            }
        }, "WavAudioRecorder");
        mRecordingThread.start();
    }

    /**
     * Ends the recording and patches the real sizes into the header. Does nothing when not
     * recording, so it can be called more than once.
     */
    public void stop() {
        if (mState != State.RECORDING) {
            return;
        }
        mState = State.STOPPED;
        try {
            mAudioRecord.stop();
        } catch (IllegalStateException e) {
            Log.e(TAG, "Stopping the microphone failed", e);
        }
        if (mRecordingThread != null) {
            mRecordingThread.interrupt();
            try {
                mRecordingThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mRecordingThread = null;
        }
        try {
            // RIFF chunk size at offset 4, data chunk size at offset 40, both little-endian.
            mFile.seek(4);
            mFile.writeInt(Integer.reverseBytes((int) (HEADER_SIZE - 8 + mPayloadSize)));
            mFile.seek(40);
            mFile.writeInt(Integer.reverseBytes((int) mPayloadSize));
        } catch (IOException e) {
            Log.e(TAG, "Writing the WAV sizes failed", e);
        }
        closeFile();
    }

    /**
     * Stops any recording and frees the microphone.
     */
    public void release() {
        stop();
        closeFile();
        if (mAudioRecord != null) {
            mAudioRecord.release();
            mAudioRecord = null;
        }
        mState = State.INITIALIZING;
    }

    /**
     * Runs on the recording thread and appends what the microphone delivers until stop().
     */
    private void writeAudioData() {
        byte[] buffer = new byte[mBufferSize];
        long startNanos = System.nanoTime();
        // The RIFF sizes are 32-bit, which caps the data.
        long maxPayload = 0xFFFFFFFFL - (HEADER_SIZE - 8);
        while (mState == State.RECORDING) {
            int read = mAudioRecord.read(buffer, 0, buffer.length);
            if (read < 0) {
                Log.e(TAG, "Reading the microphone failed: " + read);
                break;
            }
            if (read > 0 && mPayloadSize + read <= maxPayload) {
                try {
                    mFile.write(buffer, 0, read);
                    mPayloadSize += read;
                } catch (IOException e) {
                    Log.e(TAG, "Writing audio failed", e);
                    break;
                }
            }
            // A microphone read blocks until the samples exist, so the data never runs ahead of
            // the clock. A source answering at once is held back to the sample rate instead.
            long aheadMillis = mPayloadSize * 1000 / BYTE_RATE - (System.nanoTime() - startNanos) / 1000000;
            if (aheadMillis > 0) {
                try {
                    Thread.sleep(aheadMillis);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    private void writeHeader(RandomAccessFile pFile) throws IOException {
        pFile.writeBytes("RIFF");
        pFile.writeInt(0);                                              // RIFF size, set at stop
        pFile.writeBytes("WAVE");
        pFile.writeBytes("fmt ");
        pFile.writeInt(Integer.reverseBytes(16));                       // fmt chunk size
        pFile.writeShort(Short.reverseBytes((short) 1));                // PCM
        pFile.writeShort(Short.reverseBytes((short) CHANNELS));
        pFile.writeInt(Integer.reverseBytes(SAMPLE_RATE));
        pFile.writeInt(Integer.reverseBytes(BYTE_RATE));
        pFile.writeShort(Short.reverseBytes((short) (CHANNELS * BITS_PER_SAMPLE / 8)));  // block align
        pFile.writeShort(Short.reverseBytes((short) BITS_PER_SAMPLE));
        pFile.writeBytes("data");
        pFile.writeInt(0);                                              // data size, set at stop
    }

    private void closeFile() {
        if (mFile != null) {
            try {
                mFile.close();
            } catch (IOException e) {
                Log.e(TAG, "Closing the WAV file failed", e);
            }
            mFile = null;
        }
    }
}
