/*
 * Fans one image request out to several ImageCallback children while acting as a single callback
 * itself. Events such as image, completed, failed, cancelled and progress go to every child first
 * and then to the inherited handling. Stage checks ask each child, send cancelled() to any child
 * that declines and drop it; the set goes on if at least one child still agrees. callback() makes
 * all children share one MetaImage.
 */
package com.galnorix.utils.image;

import com.galnorix.utils.image.meta.MetaImage;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class ImageCallbackSet extends ImageCallback {
    @Override
    public synchronized void image(MetaImage image) {
        for (ImageCallback c : this.callbacks) {
            c.image(image);
        }
        super.image(image);
    }

    @Override
    public MetaImage image() {
        return super.image();
    }

    @Override
    public void finished() {
        super.finished();
    }

    @Override
    public synchronized void completed() {
        for (ImageCallback c : this.callbacks) {
            c.completed();
        }
        super.completed();
    }

    @Override
    public synchronized void failed(Exception e) {
        for (ImageCallback c : this.callbacks) {
            c.failed(e);
        }
        super.failed(e);
    }

    @Override
    public synchronized void cancelled() {
        for (ImageCallback c : this.callbacks) {
            c.cancelled();
        }
        super.cancelled();
    }

    @Override
    public synchronized void progress(long complete, long total) {
        for (ImageCallback c : this.callbacks) {
            c.progress(complete, total);
        }
        super.progress(complete, total);
    }

    @Override
    public synchronized boolean continue_process() {
        // p starts false, so an empty set answers false; with children A (true) and B (false), B
        // is cancelled and removed and the result is true.
        boolean p = false;
        for (ImageCallback c : this.callbacks) {
            if (c.continue_process()) {
                p = true;
            } else {
                c.cancelled();
                // Removing during the loop is allowed because a CopyOnWriteArraySet iterator walks
                // a snapshot and never throws ConcurrentModificationException.
                callbacks.remove(c);
            }
        }
        return p;
    }

    @Override
    public synchronized boolean start() {
        boolean p = false;
        for (ImageCallback c : this.callbacks) {
            if (c.start()) {
                p = true;
            } else {
                c.cancelled();
                callbacks.remove(c);
            }
        }
        return p;
    }

    @Override
    public synchronized boolean localcache() {
        boolean p = false;
        for (ImageCallback c : this.callbacks) {
            if (c.localcache()) {
                p = true;
            } else {
                c.cancelled();
                callbacks.remove(c);
            }
        }
        return p;
    }

    @Override
    public synchronized boolean network() {
        boolean p = false;
        for (ImageCallback c : this.callbacks) {
            if (c.network()) {
                p = true;
            } else {
                c.cancelled();
                callbacks.remove(c);
            }
        }
        return p;
    }

    /**
     * Unlike the other stage checks, this stops at the first child that agrees, keeps children
     * that decline and is not synchronized.
     */
    @Override
    public boolean persistence() {
        for (ImageCallback c : this.callbacks) {
            if (c.persistence()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized boolean decode() {
        boolean p = false;
        for (ImageCallback c : this.callbacks) {
            if (c.decode()) {
                p = true;
            } else {
                c.cancelled();
                callbacks.remove(c);
            }
        }
        return p;
    }

    protected Set<ImageCallback> callbacks = new CopyOnWriteArraySet<ImageCallback>();

    ImageCallbackSet() {
    }

    ImageCallbackSet(ImageCallback callback) {
        callback(callback);
    }

    public synchronized void callback(ImageCallback callback) {
        // The first child supplies the set's image and each later child is handed that same image,
        // so all children share one MetaImage; a child already in the set is not added again but
        // still receives the image.
        if (this.callbacks.isEmpty()) {
            super.image(callback.image());
        } else {
            callback.image(super.image());
        }
        this.callbacks.add(callback);
    }
}
