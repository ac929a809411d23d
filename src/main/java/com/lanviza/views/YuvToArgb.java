/*
 * Converts an NV21 frame into packed, fully opaque ARGB ints using only integer arithmetic.
 */
package com.lanviza.views;

/**
 * Converts a YUV (actually, NV21) frame to an ARGB frame
 *
 */
public class YuvToArgb {
    /**
     * Expects yuv to hold width*height luma bytes followed by interleaved V,U byte pairs, one pair
     * for each two columns of each two rows; rgb must hold at least width*height entries.
     */
    public static void nv21ToArgb(int[] rgb, byte[] yuv, int width, int height) {
        final int total = width * height;
        int outOffset = 0;
        int u=0, v=0;
        for(int j=0; j<height; j++) {
            // each chroma row is shared by two luma rows
            int uvIndex = (j>>1)*width + total;
            for(int i=0; i<width; i++) {
                // Luma values below 16 are clamped to 0.
                final int y1 = (yuv[outOffset] & 0xFF) - 16;
                final int y  = (y1<0) ? 0 : y1;

                // A new V,U pair is read at each even column, so two adjacent pixels share one
                // pair.
                if( (i&1)==0 ) {
                    v = (yuv[uvIndex++]&0xff);
                    u = (yuv[uvIndex++]&0xff);
                    v-=128;
                    u-=128;
                }

                final int y1192 = 1192*y;
                int r = (y1192 + 1634*v);
                int g = (y1192 - 833*v - 400*u);
                int b = (y1192 + 2066*u);

                // Clamping to 0..262143 (18 bits) lets the shifts below take bits 10 to 17 as each
                // 8-bit channel; for example, r=262143 gives (r<<6)&0xff0000 = 0xff0000.
                r = (r<0) ? 0 : ((r>262143) ? 262143 : r);
                g = (g<0) ? 0 : ((g>262143) ? 262143 : g);
                b = (b<0) ? 0 : ((b>262143) ? 262143 : b);

                rgb[outOffset++] = 0xff000000 | ((r<<6) & 0xff0000) | ((g>>2) & 0xff00) | ((b>>10) & 0xff);
            }
        }
    }
}
