/*
 * Callback that shows a loaded bitmap in an ImageView. The constructor tags the view with this
 * setter, so a newer setter on the same view takes over and act() ignores stale results.
 * completed() posts to a Handler, so the view is updated on the thread that built the setter,
 * which must have a Looper.
 */
package com.galnorix.utils.image;

import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

public class ImageSetter extends ImageCallback {
    protected volatile boolean enabled = true;
    protected ImageView target;
    protected Handler hdlSetBitmap;

    public ImageSetter(ImageView imager) {
        this.target = imager;
        this.target.setTag(this);
        this.hdlSetBitmap = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Checking enabled first also keeps act() away from the target that cancel() sets
                // to null.
                if (!enabled) {
                    return;
                }
                act();
                super.handleMessage(msg);
            }
        };
    }

    protected void act() {
        if (image().valid()) {
            if (this.target.getTag() == this) {
                this.target.setImageBitmap(image().bmp());
                this.target.setBackgroundDrawable(null);
            }
        }
    }

    public void cancel() {
        this.enabled = false;
        this.target = null;
    }

    @Override
    public void completed() {
        hdlSetBitmap.sendEmptyMessage(0);
        super.completed();
    }

    @Override
    public boolean continue_process() {
        return this.enabled;
    }

}
