/*
 * Base listener for an image request: it holds the MetaImage being loaded, funnels completed,
 * failed and cancelled into finished(), and answers every stage check through continue_process(),
 * which returns true, so all stages proceed unless a subclass overrides it.
 */
package com.galnorix.utils.image;

import com.galnorix.utils.image.meta.MetaImage;

public class ImageCallback {
    MetaImage image;

    public void image(MetaImage image) {
        this.image = image;
    }

    public MetaImage image() {
        return this.image;
    }

    public void completed() {
        finished();
    }

    public void failed(Exception e) {
        finished();
    }

    public void cancelled() {
        finished();
    }

    public void finished() {
    }

    public void progress(long complete, long total) { // progress event
    }

    public boolean continue_process() {
        return true;
    }

    public boolean start() {
        return continue_process();
    }

    public boolean localcache() {
        return continue_process();
    }

    public boolean network() {
        return continue_process();
    }

    public boolean persistence() {
        return continue_process();
    }

    public boolean decode() {
        return continue_process();
    }
}
