package com.galnorix.utils.image;

import com.galnorix.utils.image.decoder.BitmapDecoder;

/**
 * A running load: the callbacks that share it, and the stages run by a subclass's run().
 */
abstract class ImageTask extends ImageCallbackSet implements Runnable {
    protected final ImageManager manager;
    protected BitmapDecoder decoder;

    ImageTask(ImageManager manager) {
        this.manager = manager;
    }

    ImageTask(ImageManager manager, ImageCallback callback) {
        super(callback);
        this.manager = manager;
    }

    public void decoder(BitmapDecoder decoder) {
        this.decoder = decoder;
    }

    /**
     * The decoder passed in, else a new one of the manager's decoder class.
     */
    public BitmapDecoder decoder() throws ReflectiveOperationException {
        if (this.decoder == null) {
            this.decoder = this.manager.decoder.getDeclaredConstructor().newInstance();
        }
        return this.decoder;
    }

    @Override
    public void finished() {
        // An ended task leaves the manager, so a later request starts anew instead of joining it.
        this.manager.tasks.remove(image().tag(), this);
        super.finished();
    }
}
