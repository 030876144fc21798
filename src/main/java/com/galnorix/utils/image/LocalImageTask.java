package com.galnorix.utils.image;

import android.graphics.Bitmap;

import com.galnorix.utils.image.meta.MetaImage;

/**
 * Runs the stages of a local file in order: start, memory cache, decode. Any refused stage ends in
 * cancelled().
 */
class LocalImageTask extends ImageTask {

    LocalImageTask(ImageManager manager, ImageCallback callback) {
        super(manager, callback);
    }

    public void run() {
        final MetaImage target = image();
        final String id = target.id();

        Bitmap bmp;
        if (!start()) {
            cancelled();
            return;
        }

        if ((bmp = this.manager.memCache.get(id)) != null) {
            target.bmp(bmp);
            completed();
            return;
        }

        if (!decode()) {
            cancelled();
            return;
        }
        try {
            bmp = this.decoder().decode(target.file().getAbsolutePath());
        } catch (Exception e) {
            failed(e);
            return;
        }
        target.bmp(bmp);
        this.manager.memCache.put(id, bmp);
        completed();
    }
}
