package com.galnorix.utils.image.decoder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;

public class BitmapDecoder {
    /**
     * Throws when the file is missing or not an image.
     */
    public Bitmap decode(String path) throws IOException {
        Bitmap bmp = BitmapFactory.decodeFile(path);
        if (bmp == null) {
            throw new IOException("Cannot decode " + path);
        }
        return bmp;
    }
}
