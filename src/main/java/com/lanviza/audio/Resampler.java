package com.lanviza.audio;

/**
 * A class for managing various transformations for an input audio stream
 */
public class Resampler {

    /**
     * A format description for the resampler
     */
    public static class Format {

        /** The sampling rate of the source */
        public int inRate;

        /** The sampling rate of the target */
        public int outRate;

        /** The bits per sample of the source */
        public int bitsPerSample;

        /** The number of channels in the source */
        public int channels;

    }

    /**
     * Returns a resampler for the provided format
     *
     * @param format The input and output formats
     * @return A resampler
     */
    public static SampleTransform selectResampler(Format format) {
        // outRate << 2 equal to inRate means an exact 4:1 ratio, for example 44100 to 11025. Only
        // mono 8 or 16 bit input is decimated. Any other channel count or depth falls through to
        // COPY.
        if (format.inRate == format.outRate << 2) {
            if (format.channels == 1 && format.bitsPerSample == 16) {
                return QUARTER_16;
            } else if (format.channels == 1 && format.bitsPerSample == 8) {
                return QUARTER_8;
            }
        }
        if (format.inRate == format.outRate << 1) {
            if (format.channels == 1 && format.bitsPerSample == 16) {
                return HALF_16;
            } else if (format.channels == 1 && format.bitsPerSample == 8) {
                return HALF_8;
            }
        }
        // Rates without an exact 4:1 or 2:1 ratio, and unmatched formats, keep every byte, and so
        // keep the input rate.
        format.outRate = format.inRate;
        return COPY;
    }

    /** A transform for making audio stream a quarter the size */
    private static final SampleTransform QUARTER_16 = new SampleTransform() {
        @Override
        public byte[] transform(byte[] source, int fromIndex, int length) {
            // Zero length returns an empty array without reading source.
            if (length == 0) {
                return new byte[0];
            }

            // take 1 sample every 4 samples (each sample is 2 bytes), one for each 8 bytes the
            // loop below reaches
            byte[] destBytes = new byte[((length + 4) >> 3) << 1];
            int di = 0;
            // The loop stops three bytes before the end so source[i + 1] stays inside the range.
            // For example, 16 bytes at index 0 give t = 13, copy the pairs at 0 and 8, and fill
            // the 4-byte result.
            int t = fromIndex + length - 2 - 1;
            for (int i = fromIndex; i < t; i += 8) {
                destBytes[di++] = source[i];
                destBytes[di++] = source[i + 1];
            }
            return destBytes;
        }
    };

    /** A transform for making audio stream a quarter the size */
    private static final SampleTransform QUARTER_8 = new SampleTransform() {
        @Override
        public byte[] transform(byte[] source, int fromIndex, int length) {
            if (length == 0) {
                return new byte[0];
            }

            // take 1 sample every 4 samples (each sample is 1 byte)
            byte[] destBytes = new byte[length >> 2];
            int di = 0;
            // With 8 bytes at index 0, t is 5, so bytes 0 and 4 fill the 2-byte result.
            int t = fromIndex + length - 2 - 1;
            for (int i = fromIndex; i < t; i += 4) {
                destBytes[di++] = source[i];
            }
            return destBytes;
        }
    };

    /** A transform for making audio stream half the size */
    private static final SampleTransform HALF_16 = new SampleTransform() {
        @Override
        public byte[] transform(byte[] source, int fromIndex, int length) {
            if (length == 0) {
                return new byte[0];
            }

            // take 1 sample every 2 samples (each sample is 2 bytes), whole samples only
            byte[] destBytes = new byte[(length >> 2) << 1];
            int di = 0;
            // With 8 bytes at index 0, t is 5, so the pairs at 0 and 4 fill the 4-byte result.
            int t = fromIndex + length - 2 - 1;
            for (int i = fromIndex; i < t; i += 4) {
                destBytes[di++] = source[i];
                destBytes[di++] = source[i + 1];
            }
            return destBytes;
        }
    };

    /** A transform for making audio stream half the size */
    private static final SampleTransform HALF_8 = new SampleTransform() {
        @Override
        public byte[] transform(byte[] source, int fromIndex, int length) {
            if (length == 0) {
                return new byte[0];
            }

            // take every other sample (each sample is 1 byte)
            byte[] destBytes = new byte[length >> 1];
            int di = 0;
            int t = fromIndex + length - 1;
            for (int i = fromIndex; i < t; i += 2) {
                destBytes[di++] = source[i];
            }
            return destBytes;
        }
    };

    /** A transform that copies the audio stream unchanged */
    private static final SampleTransform COPY = new SampleTransform() {
        @Override
        public byte[] transform(byte[] source, int fromIndex, int length) {
            byte[] destBytes = new byte[length];
            // arraycopy throws IndexOutOfBoundsException if fromIndex + length runs past source. A
            // zero length yields an empty array.
            System.arraycopy(source, fromIndex, destBytes, 0, length);
            return destBytes;
        }
    };


}
