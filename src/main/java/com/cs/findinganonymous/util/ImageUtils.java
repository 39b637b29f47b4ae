/*
 * Static helpers that move Android Bitmap pixels between files, logs and byte arrays. Images are
 * loaded from disk as mutable ARGB_8888 copies and written back as JPEG. Pixels travel to and from
 * byte arrays in two pairs. readPixels and putPixels use the bitmap's own stored byte order.
 * readPixels2 and putPixels2 use big-endian ARGB ints. Bytes given to a put method should come
 * from its matching read method for a bitmap of the same size.
 */
package com.cs.findinganonymous.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImageUtils {

    /** Fill a given integer array with a given color in argb8888 format. */
    public static void fillPixels(int[] pixels, int color) {
        for (int i=0; i<pixels.length; ++i) {
            pixels[i] = color;
        }
    }

    public static String buildFileName() {
        // Create an image file name
        String filename = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        filename = filename + ".jpg";

        return filename;

    }

    public static void pritPixels(Bitmap bmp) {
        int[] pixels;
        // The stride equals the width, so pixel (x, y) lands at index y*width+x; a 3x2 bitmap
        // fills 6 entries.
        pixels = new int[ bmp.getWidth()*bmp.getHeight() ];

        bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        // Arrays do not override hashCode, so this logs the array's identity hash, not a digest of
        // its content.
        Log.d(ImageUtils.class.getName(), "Pixels : " + new Integer(pixels.hashCode()).toString());

        for (Integer x=0; x<pixels.length; x++) {
            Log.d(ImageUtils.class.getName(), x.toString() + ": " + new Integer(pixels[x]).toString());
        }
    }


    /** Logs at least the first 16 bytes of the given array, or all of a shorter one. */
    public static void printBytes(byte[] imgBytes, int len) {
        if (len < 16) {
            len = 16;
        }
        // For example, len 4 with a 10-byte array is raised to 16, then capped at 10.
        len = Math.min(len, imgBytes.length);

        Log.d(ImageUtils.class.getName(), "-");

        for (Integer x=0; x<len; x++) {
            Log.d(ImageUtils.class.getName(), new Integer(imgBytes[x]).toString() + ",");

            // Index 7 is followed by a line break and index 3 by a double space, grouping the
            // bytes in fours and eights.
            if ((x+1) % (8) == 0) {
                Log.d(ImageUtils.class.getName(), "\n");
            }
            else if ((x+1) % (4) == 0) {
                Log.d(ImageUtils.class.getName(), "  ");
            }
        }

        Log.d(ImageUtils.class.getName(), " ");
    }

    public static File saveBitmap(Bitmap bmp, String filename) throws IOException {
        File pictureFile = new File(filename);

        FileOutputStream fOut = new FileOutputStream(pictureFile);

        // Quality 50 is on the 0–100 JPEG scale; the boolean result is only logged, and the File
        // is returned either way.
        Boolean bCompress = bmp.compress(Bitmap.CompressFormat.JPEG, 50, fOut);

        fOut.close();

        Log.d(ImageUtils.class.getName(), "Save bitmap " + filename + ": " + bCompress.toString());

        return pictureFile;
    }

    public static byte[] readPixels(Bitmap bmp) {
        // Four bytes per pixel suits ARGB_8888; a 2x3 bitmap needs 24 bytes.
        byte pixels[] = new byte[ bmp.getWidth() * bmp.getHeight() * 4 ];

        ByteBuffer pixelBytepBuffer = ByteBuffer.allocate(pixels.length);

        // Copies bytes in the bitmap's stored order, not in the ARGB int order that readPixels2
        // produces.
        bmp.copyPixelsToBuffer(pixelBytepBuffer);

        printBytes(pixelBytepBuffer.array(), 32);

        return pixelBytepBuffer.array();
    }

    public static byte[] readPixels2(Bitmap bmp) {

        int[] pixels;
        pixels = new int[ bmp.getWidth()*bmp.getHeight() ];
        // ByteBuffer is big-endian by default, so each int pixel is written as its A, R, G, B
        // bytes in that order.
        ByteBuffer bb = ByteBuffer.allocate(pixels.length * 4);
        IntBuffer ib = bb.asIntBuffer();

        bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        ib.put(pixels);
        ((Buffer) ib).flip();

        return bb.array();
    }

    public static void putPixels2(Bitmap bmp, byte[] pixels) {
        ByteBuffer bb = ByteBuffer.allocate(pixels.length);

        // After put the position sits at the end; flipping returns it to 0, so the int view covers
        // every byte, e.g. 8 bytes give 2 ints.
        bb.put(pixels);
        ((Buffer) bb).flip();

        IntBuffer ib = bb.asIntBuffer();
        // The int view has no accessible backing array, so copy the ints out
        int[] intPixels = new int[ib.remaining()];
        ib.get(intPixels);

        // Needs at least width*height ints.
        bmp.setPixels(intPixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());

    }

    public static void putPixels(Bitmap bmp, byte pixels[]) {
        ByteBuffer buf = ByteBuffer.allocate(pixels.length);

        buf.put(pixels);
        ((Buffer) buf).flip();
        // Without the preceding flip the buffer would have no remaining bytes to copy from.
        bmp.copyPixelsFromBuffer(buf);

        printBytes(pixels, 32);
    }

    public static Bitmap getMutableBitmap(String filename) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Keeps the file's pixel dimensions instead of scaling them for screen density.
        options.inScaled = false;

        Bitmap bmpUnmutable = BitmapFactory.decodeFile(filename, options);
        // decodeFile returns null when the file is missing or cannot be decoded.
        if (bmpUnmutable == null) {
            return null;
        }
        // Decoded bitmaps are immutable by default; a mutable copy is needed before setPixels or
        // copyPixelsFromBuffer can write to it.
        Bitmap bmpMutable = bmpUnmutable.copy(Bitmap.Config.ARGB_8888, true);
        bmpMutable.setHasAlpha(true);

        return bmpMutable;
    }

}
