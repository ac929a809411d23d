package com.lanviza.audio;

/**
 * An audio sample transformation
 */
public interface SampleTransform {

    /**
     * Transforms the source array into a transformed array. The transformed array may be of a different size.
     *
     * @param source The source bytes
     * @param fromIndex The source position
     * @param length The number of bytes to transform
     * @return The transform array
     */
    byte[] transform(byte[] source, int fromIndex, int length);

}
