package com.lanviza.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/** PCM turned into WAV files that a WAV reader plays back, and the resampler's chunk lengths. */
public class WavWriterTest {

    @Test
    public void sineAt44kBecomesQuarterRateWav() throws Exception {
        // One second of a 440 Hz sine; amplitude 10000 stays within short.
        short[] sine = new short[44100];
        for (int i = 0; i < sine.length; i++) {
            sine[i] = (short) (10000 * Math.sin(2 * Math.PI * 440 * i / 44100.0));
        }
        WavWriter writer = new WavWriter(44100, 16, 1, 4096, 1f);
        // Fed in chunks of 4096 samples; the last holds 44100 - 10 * 4096 = 3140.
        for (int i = 0; i < sine.length; i += 4096) {
            writer.write(sine, i, Math.min(4096, sine.length - i));
        }

        // Every fourth sample is kept: 11025 samples of 2 bytes, 22050 bytes.
        byte[] expected = new byte[sine.length / 2];
        for (int i = 0; i < sine.length; i += 4) {
            // Little-endian: low byte first, then high.
            expected[i / 2] = (byte) sine[i];
            expected[i / 2 + 1] = (byte) (sine[i] >> 8);
        }
        byte[] wav = writer.toWavBytes();
        assertWav(wav, 11025, 1, 16, expected);
        // The duration stays one second although the rate drops to a quarter.
        assertEquals(1.0f, writer.getDuration(), 0.001f);
    }

    @Test
    public void otherFormatsKeepTheirSamplesAndRate() throws Exception {
        // stereo is copied whole, so it keeps the input rate
        byte[] stereo = bytes(44100 * 4);
        WavWriter writer = new WavWriter(44100, 16, 2, 4096, 1f);
        for (int i = 0; i < stereo.length; i += 4096) {
            writer.write(stereo, i, Math.min(4096, stereo.length - i));
        }
        assertWav(writer.toWavBytes(), 44100, 2, 16, stereo);
        assertEquals(1.0f, writer.getDuration(), 0.001f);

        // 8 bit at 16 kHz is halved
        byte[] mono = bytes(16000);
        writer = new WavWriter(16000, 8, 1, 4096, 1f);
        writer.write(mono, 0, 8000);
        writer.write(mono, 8000, 8000);
        byte[] half = new byte[8000];
        for (int i = 0; i < half.length; i++) {
            // Every second byte: 8000 bytes at 8000 Hz, again one second.
            half[i] = mono[i * 2];
        }
        assertWav(writer.toWavBytes(), 8000, 1, 8, half);
        assertEquals(1.0f, writer.getDuration(), 0.001f);
    }

    @Test
    public void resamplersTakeWholeSamplesAtAnyLength() {
        // Each row is in rate, out rate, bits, and the input bytes stepped per output sample; 16
        // bit at 1/4 steps 8 bytes.
        int[][] formats = {{44100, 11025, 16, 8}, {44100, 11025, 8, 4}, {22050, 11025, 16, 4}, {22050, 11025, 8, 2}};
        byte[] source = bytes(40);
        for (int[] f : formats) {
            Resampler.Format format = new Resampler.Format();
            format.inRate = f[0];
            format.outRate = f[1];
            format.bitsPerSample = f[2];
            format.channels = 1;
            SampleTransform transform = Resampler.selectResampler(format);
            int sampleBytes = f[2] / 8;
            for (int length = 0; length <= 24; length++) {
                // Offset 3 checks that the offset is honoured; lengths 0 to 24 include ones that
                // split a sample.
                byte[] out = transform.transform(source, 3, length);
                String at = f[2] + " bit, 1/" + (f[3] / sampleBytes) + ", length " + length;
                assertEquals(at, 0, out.length % sampleBytes);
                for (int j = 0; j < out.length; j++) {
                    // Output byte j comes from its sample's stride plus its place in the sample:
                    // 16 bit at 1/4, j = 3 gives 8 + 1 = 9.
                    int from = (j / sampleBytes) * f[3] + j % sampleBytes;
                    assertEquals(at, source[3 + from], out[j]);
                    // Never reads past the given length.
                    assertTrue(at, from < length);
                }
                // at most the last whole sample is left out
                int step = f[3] / sampleBytes;
                int whole = length / sampleBytes;
                // Example: 16 bit at 1/4 with length 24 has 12 whole samples, ceil(12 / 4) = 3, so
                // at least 2 come out.
                assertTrue(at, out.length / sampleBytes >= (whole + step - 1) / step - 1);
            }
        }
    }

    private static byte[] bytes(int length) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++) {
            // Values run 1 to 251, so no byte is zero and a shifted or dropped byte shows.
            b[i] = (byte) (i % 251 + 1);
        }
        return b;
    }

    private static void assertWav(byte[] wav, int rate, int channels, int bits, byte[] samples) throws Exception {
        // The JDK's WAV reader checks the file independently of WavWriter.
        AudioInputStream in = AudioSystem.getAudioInputStream(new ByteArrayInputStream(wav));
        AudioFormat format = in.getFormat();
        assertEquals(rate, format.getSampleRate(), 0f);
        assertEquals(channels, format.getChannels());
        assertEquals(bits, format.getSampleSizeInBits());
        // Frame count is the data bytes over the frame size.
        assertEquals(samples.length / format.getFrameSize(), in.getFrameLength());
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        in.transferTo(data);
        assertArrayEquals(samples, data.toByteArray());
        // The RIFF size at bytes 4 to 7 is the file length less 8; byte 7 is left out, which holds
        // while files stay under 16 MB.
        assertEquals(wav.length - 8, (wav[4] & 0xFF) | (wav[5] & 0xFF) << 8 | (wav[6] & 0xFF) << 16);
        // Byte 32 is the block align, channels * bits / 8: 2 for 16-bit mono.
        assertEquals(channels * bits / 8, wav[32]);
    }
}
