package com.lanviza.audio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps resampled PCM chunks in memory and builds a complete WAV file on request. Header fields
 * are patched into each output copy.
 */
public class WavWriter {

    // Limit of buffered audio (512K), since all chunks are kept in memory
    private static final int MAX_BYTES = 524288;

    /**
     * This is a 44-byte template. Offsets 4, 22, 24, 28, 32, 34 and 40 are overwritten in the array
     * that toWavBytes returns. The template itself is never modified.
     */
    private static final byte[] WAV_HEADER = {
            // RIFF Chunk
            0x52, 0x49, 0x46, 0x46,  // "RIFF"
            0x30, 0x30, 0x30, 0x30,  // total size (updated later)
            0x57, 0x41, 0x56, 0x45,  // "WAVE"

            // fmt Chunk
            0x66, 0x6d, 0x74, 0x20,  // "fmt "
            0x10, 0x00, 0x00, 0x00,  // chunk size
            0x01, 0x00,              // format 1 (PCM)
            0x01, 0x00,              // channel count (updated later)
            0x00, 0x00, 0x00, 0x00,  // sampling rate (hz , update later)
            0x00, 0x00, 0x00, 0x00,  // byte rate (updated later)
            0x04, 0x00,              // block align (updated later)
            0x10, 0x00,              // bits per sample (updated later)

            // data Chunk
            0x64, 0x61, 0x74, 0x61,  // "data"
            0x00, 0x00, 0x00, 0x00   // chunk size (updated later)
    };

    private final int inputRate;
    private final int bitsPerSample;
    private final int channels;
    private final int bufferSize;
    private float volume;
    private int bytesWritten = 0;
    /**
     * The list holds byte[] chunks. reset and toWavBytes lock on it while they clear it or iterate
     * over it.
     */
    private final List<byte[]> chunks = Collections.synchronizedList(new ArrayList<byte[]>());
    private final Resampler.Format format;
    private SampleTransform resampler = null;

    /**
     * Construct a new wav writer for receiving a stream of a specific format.
     *
     * @param inputRate     The input rate (e.g. 44100)
     * @param bitsPerSample The input bits per sample (e.g. 16)
     * @param channels      The number of channels in the wave format (1 for mono, 2 for stereo)
     * @param bufferSize    The requested audio source buffer size
     * @param volume        A volume multiplier
     */
    public WavWriter(int inputRate, int bitsPerSample, int channels, int bufferSize, float volume) {
        this.inputRate = inputRate;
        this.bitsPerSample = bitsPerSample;
        this.channels = channels;
        this.bufferSize = bufferSize;
        this.volume = volume;

        format = new Resampler.Format();
        format.inRate = inputRate;
        format.outRate = inputRate;
        format.bitsPerSample = bitsPerSample;
        format.channels = channels;

        // Above 22050 Hz the stream is quartered, for example 44100 to 11025. Above 11025 it is
        // halved, for example 16000 to 8000. Rates of 11025 or lower are kept as they are.
        if (inputRate > 22050) {
            format.outRate = (inputRate >> 2);
        } else if (inputRate > 11025) {
            format.outRate = (inputRate >> 1);
        }

        resampler = Resampler.selectResampler(format);
    }

    /**
     * Updates the volume
     *
     * @param v The new volume multiplier
     */
    public void setVolume(float v) {
        this.volume = v;
    }

    /**
     * Copies the contents of the source buffer into this audio stream
     *
     * @param source The source buffer
     * @param start  The first index to read from
     * @param length The number of bytes to write
     */
    public void write(byte[] source, int start, int length) {

        // The cap is checked before adding, so the last accepted chunk can push the total past
        // MAX_BYTES. Every write after that is dropped silently.
        if (bytesWritten >= MAX_BYTES) {
            return;
        }

        // The byte count after resampling is what counts toward the cap.
        byte[] destBytes = resampler.transform(source, start, length);
        chunks.add(destBytes);
        bytesWritten += destBytes.length;
    }

    /**
     * Copies the contents of the source short buffer into this audio stream
     *
     * @param input  The source buffer
     * @param start  The first index to read from
     * @param length The number of shorts (sample values) to write
     */
    public void write(short[] input, int start, int length) {
        // Each short becomes two little-endian bytes, low byte first. For example, 0x1234 becomes
        // 0x34, 0x12.
        int len = length * 2;
        int send = 0;
        byte[] destBytes = new byte[len];
        int i;
        int j = 0;
        for (i = 0; i < length; ++i) {
            destBytes[j++] = (byte) (input[start + i] & 0xFF);
            destBytes[j++] = (byte) ((input[start + i] >> 8) & 0xFF);
        }

        // The converted bytes go through the same cap and resampler as the byte[] path.
        write(destBytes, send, len);
    }

    /**
     * @return the input rate
     */
    public int getInputRate() {
        return this.format.inRate;
    }

    /**
     * @return the output rate
     */
    public int getOutputRate() {
        return this.format.outRate;
    }

    /**
     * @return the number of bits per sample
     */
    public int getBitsPerSample() {
        return this.bitsPerSample;
    }

    /**
     * @return the number of channels in the recording (1 for mono, 2 for stereo, etc.)
     */
    public int getChannels() {
        return this.channels;
    }

    /**
     * @return The requested source buffer size
     */
    public int getBufferSize() {
        return this.bufferSize;
    }

    /**
     * @return the number of bytes written
     */
    public int getBytesWritten() {
        return this.bytesWritten;
    }

    /**
     * @return the current volume
     */
    public float getVolume() {
        return this.volume;
    }

    /**
     * Resets the contents of the audio stream
     */
    public void reset() {
        synchronized (this.chunks) {
            this.chunks.clear();
            this.bytesWritten = 0;
        }
    }

    /**
     * @return the duration of the audio stream in seconds
     */
    public float getDuration() {
        // Bytes are converted to frames at the output rate. For example, 22050 bytes of mono
        // 16-bit audio at 11025 Hz give 11025 frames, which is 1.0 s.
        int created = getBytesWritten();
        if (getChannels() == 2) {
            created >>= 1;
        }

        // 16-bit samples take two bytes each
        if (getBitsPerSample() == 16) {
            created >>= 1;
        }

        // This is float division, so an output rate of 0 gives infinity or NaN instead of
        // throwing.
        return (float) created / (float) getOutputRate();
    }

    /**
     * @return the audio stream as WAV file bytes
     */
    public byte[] toWavBytes() throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        // The header is written first so that offsets in arr line up with the template.
        os.write(WAV_HEADER);
        synchronized (chunks) {
            for (byte[] b : chunks) {
                os.write(b, 0, b.length);
            }
        }

        byte[] arr = os.toByteArray();

        // The header uses the output rate because the stored samples have already been resampled.
        int hz = this.format.outRate;

        // For example, 11025 Hz × 16 bits × 1 channel / 8 = 22050 bytes per second.
        int byteRate = format.outRate * format.bitsPerSample * format.channels / 8;

        // update the header on the raw file: the RIFF size counts everything after its own field
        int chunkSize = arr.length - 8;
        int dataSize = arr.length - WAV_HEADER.length;

        // WAV integers are little-endian, so the low byte goes first.
        arr[4] = (byte) (chunkSize & 0xFF);
        arr[5] = (byte) ((chunkSize >> 8) & 0xFF);
        arr[6] = (byte) ((chunkSize >> 16) & 0xFF);
        arr[7] = (byte) ((chunkSize >> 24) & 0xFF);

        // channel count
        arr[22] = (byte) (this.channels & 0xFF);

        // update hz
        arr[24] = (byte) (hz & 0xFF);
        arr[25] = (byte) ((hz >> 8) & 0xFF);
        arr[26] = (byte) ((hz >> 16) & 0xFF);
        arr[27] = (byte) ((hz >> 24) & 0xFF);

        // update byte rate
        arr[28] = (byte) (byteRate & 0xFF);
        arr[29] = (byte) ((byteRate >> 8) & 0xFF);
        arr[30] = (byte) ((byteRate >> 16) & 0xFF);
        arr[31] = (byte) ((byteRate >> 24) & 0xFF);

        // update block align, the bytes of one frame
        arr[32] = (byte) ((channels * bitsPerSample / 8) & 0xFF);

        // update bits per sample
        arr[34] = (byte) (bitsPerSample & 0xFF);
        arr[35] = (byte) ((bitsPerSample >> 8) & 0xFF);

        // update chunk size
        arr[40] = (byte) (dataSize & 0xFF);
        arr[41] = (byte) ((dataSize >> 8) & 0xFF);
        arr[42] = (byte) ((dataSize >> 16) & 0xFF);
        arr[43] = (byte) ((dataSize >> 24) & 0xFF);

        return arr;
    }


}
