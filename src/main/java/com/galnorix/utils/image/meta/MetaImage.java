package com.galnorix.utils.image.meta;

import android.graphics.Bitmap;

import java.io.File;

/**
 * One requested image: its id in the caches, the tag its running task is kept under, its file and,
 * once loaded, its bitmap.
 */
public abstract class MetaImage {
    protected volatile Bitmap bmp;
    protected volatile File file;

    public abstract String id();

    public abstract String tag();

    public boolean valid() {
        return this.bmp != null;
    }

    public Bitmap bmp() {
        return this.bmp;
    }

    public void bmp(Bitmap bmp) {
        this.bmp = bmp;
    }

    public File file() {
        return this.file;
    }

    public void file(File file) {
        this.file = file;
    }
}
