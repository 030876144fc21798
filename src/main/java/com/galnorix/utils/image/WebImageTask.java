/*
 * Loads a web image in stages: memory cache, then the file cache, then an HTTP download run on the
 * manager's network executor. Before each stage it asks the inherited checks (start, localcache,
 * network, decode) and reports cancelled when one says no. A decoded bitmap goes into the memory
 * cache under the hashed id, and downloads land in the file cache under that same id.
 */
package com.galnorix.utils.image;

import android.graphics.Bitmap;

import com.galnorix.utils.image.meta.WebMetaImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

class WebImageTask extends ImageTask {

    private WebMetaImage img() {
        return (WebMetaImage) image();
    }

    WebImageTask(ImageManager manager) {
        super(manager);
    }

    WebImageTask(ImageManager manager, ImageCallback callback) {
        super(manager, callback);
    }

    public void run() {
        final WebMetaImage target = img();
        // The id has to be derived from the URL with the manager's hasher before id() is read.
        target.id(this.manager.hasher);
        final String id = target.id();

        Bitmap bmp;
        if (!start()) {
            cancelled();
            return;
        }

        // try memCache first
        if ((bmp = this.manager.memCache.get(id)) != null) {
            target.bmp(bmp);
            // The file is set even on a memory hit, so callers can find the cached file path.
            target.file(this.manager.localCache.file(id));
            completed();
            return;
        }

        // no mem cache, try local cache
        final File localFile = this.manager.localCache.file(id);
        target.file(localFile);
        if (!localcache()) {
            cancelled();
            return;
        }

        if (target.file().exists()) { // maybe old local image exists, load old
            try {
                // not expired, or no refresh wanted: decode the local image
                if (!this.manager.localCache.expire(localFile) || !network()) {
                    if (!decode()) {
                        cancelled();
                        return;
                    }
                    bmp = this.decoder().decode(target.file().getAbsolutePath());
                    target.bmp(bmp);
                    this.manager.memCache.put(id, bmp);
                    completed();
                    return;
                }
            } catch (Exception e) { // decode old local image exception,
                // re-download
                if (!network()) { // decode exception and no network confirmed
                    failed(e);
                    return;
                }
            }
        }

        // Reached when no local file exists, when an expired file gets a refresh, or after a local
        // failure; network() is asked again.
        if (!network()) { // no need request, just cancel
            cancelled();
            return;
        }

        this.manager.inetExecutor.execute(new Runnable() {
            public void run() {
                // network ask update locally
                WebMetaImage target = img();
                String id = target.id();

                // Asked again because the task may wait in the network queue while its callbacks
                // change their minds.
                if (!network()) {
                    // no need request, just cancel
                    cancelled();
                    return;
                }

                try {
                    HttpGet request = new HttpGet(target.url());
                    HttpResponse response = manager.http.execute(request);
                    if (response.getStatusLine().getStatusCode() == 200) {
                        HttpEntity e = response.getEntity();
                        InputStream is = e.getContent();
                        FileOutputStream os = null;
                        try {
                            // Bytes are written to the stream from localCache.put(id); the decode
                            // below reads tmp(id), and acknowledge(id) follows only after that
                            // decode succeeds.
                            os = WebImageTask.this.manager.localCache.put(id);
                            byte[] data = new byte[1024];
                            long total = 0;
                            int count;
                            // HttpEntity reports a negative length when the size is unknown, so
                            // progress may receive a negative total.
                            long length = e.getContentLength();
                            while ((count = is.read(data)) != -1) {
                                total += count;
                                // Progress is reported once per read; a 3000-byte body read in
                                // full chunks reports 1024, 2048, then 3000.
                                progress(total, length);
                                os.write(data, 0, count);
                            }
                        } finally {
                            // release connection resource
                            if (os != null) {
                                os.close();
                            }
                            is.close();
                            e.consumeContent();
                        }

                        if (!decode()) {
                            cancelled();
                            return;
                        }
                        Bitmap bmp = WebImageTask.this.decoder().decode(manager.localCache.tmp(id).getAbsolutePath());
                        target.bmp(bmp);
                        WebImageTask.this.manager.localCache.acknowledge(id);
                        WebImageTask.this.manager.memCache.put(id, bmp);
                        completed();

                        // When persistence is declined the cached file is removed after
                        // completion, while the bitmap stays in the memory cache.
                        if (!persistence()) {
                            WebImageTask.this.manager.localCache.remove(id);
                        }
                    } else {
                        // release connection resource
                        HttpEntity entity = response.getEntity();
                        if (entity != null) {
                            entity.consumeContent();
                        }
                        // Thrown so that a non-200 status takes the same fallback as a network
                        // error below.
                        throw new Exception("Server Error");
                    }
                } catch (Exception e) {
                    // Fallback for any failed download: decode whatever file is cached under the
                    // id; a file that will not decode is deleted and the decode error is reported
                    // instead.
                    if (decode() && manager.localCache.exists(id)) { // decode old local image
                        Bitmap bmp;
                        try {
                            bmp = decoder().decode(manager.localCache.file(id).getAbsolutePath());
                            target.bmp(bmp);
                        } catch (Exception ee) {
                            manager.localCache.remove(id);
                            ee.printStackTrace();
                            failed(ee);
                            return;
                        }
                        completed();
                        return;
                    }
                    failed(e);
                    e.printStackTrace();
                } catch (OutOfMemoryError oom) {
                    failed(new Exception(oom));
                    oom.printStackTrace();
                }
            }
        });
    }
}
