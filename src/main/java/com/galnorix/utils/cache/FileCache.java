package com.galnorix.utils.cache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * Files by id in one folder. A download is written to tmp(id) and becomes file(id) once
 * acknowledged.
 */
public class FileCache {
    public static final long LIFETIME = 24 * 60 * 60 * 1000L; // one day, in milliseconds

    protected final File dir;

    public FileCache(File dir) {
        this.dir = dir;
    }

    public File file(String id) {
        return new File(this.dir, id);
    }

    public File tmp(String id) {
        return new File(this.dir, id + ".tmp");
    }

    public FileOutputStream put(String id) throws FileNotFoundException {
        return new FileOutputStream(tmp(id));
    }

    public boolean acknowledge(String id) {
        return tmp(id).renameTo(file(id));
    }

    public boolean exists(String id) {
        return file(id).exists();
    }

    public boolean remove(String id) {
        return file(id).delete();
    }

    public boolean expire(File file) {
        return System.currentTimeMillis() - file.lastModified() > LIFETIME;
    }
}
