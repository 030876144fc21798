package com.galnorix.utils.image.meta;

import java.io.File;

/**
 * Its id, tag and file are all the path.
 */
public class LocalMetaImage extends MetaImage {
    protected final String path;

    public LocalMetaImage(String path) {
        this.path = path;
        this.file = new File(path);
    }

    @Override
    public String id() {
        return this.path;
    }

    @Override
    public String tag() {
        return this.path;
    }
}
