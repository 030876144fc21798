/*
 * Entry point for loading images from HTTP(S) URLs or local paths. Requests are looked up in a
 * task map, so a repeat request while a task is registered joins that task instead of starting
 * another. New tasks run on the local executor, and web tasks hand their downloads to the network
 * executor. The manager owns the bitmap memory cache, the file cache, the hasher that turns URIs
 * into cache ids and the HTTP client; the try methods check only the memory cache and return at
 * once.
 */
package com.galnorix.utils.image;

import android.content.Context;
import android.graphics.Bitmap;

import com.galnorix.utils.cache.FileCache;
import com.galnorix.utils.cache.MemCache;
import com.galnorix.utils.compatibility.LinkedBlockingStack;
import com.galnorix.utils.hash.IHasher;
import com.galnorix.utils.hash.MD5Hasher;
import com.galnorix.utils.image.decoder.BitmapDecoder;
import com.galnorix.utils.image.meta.LocalMetaImage;
import com.galnorix.utils.image.meta.WebMetaImage;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpProtocolParams;

public class ImageManager {
    public static final String HTTP_PREFIX = "http://";
    public static final String HTTPS_PREFIX = "https://";
    /**
     * Thread counts used by defaultExecutor for the local and network pools in the convenience
     * constructors.
     */
    public static final int DEFAULT_LOCALWORK_THREAD = 2;
    public static final int DEFAULT_NETWORK_THREAD = 2;

    /**
     * The hash is the cache id under which both the memory cache and the file cache store an
     * image.
     */
    public String id(String uri) {
        return this.hasher.hash(uri);
    }

    public FileCache filecache() {
        return this.localCache;
    }

    public MemCache<Bitmap> memcache() {
        return this.memCache;
    }

    /**
     * Builds a manager whose file cache lives in the app's cache directory, using the internally
     * created HTTP client.
     */
    public static ImageManager defaultManager(Context context) {
        return new ImageManager(new FileCache(context.getCacheDir()));
    }

    public ImageManager(FileCache localCache) {
        this(new MD5Hasher(), BitmapDecoder.class, new MemCache<Bitmap>(), localCache,
                defaultExecutor(DEFAULT_LOCALWORK_THREAD), defaultExecutor(DEFAULT_NETWORK_THREAD), defaultHttpClient());
        // Set after delegation, since the field initializer runs inside the delegated-to
        // constructor; only this constructor builds its own client, so only it lets shutdown()
        // close the client's connections.
        this.isInternalClient = true;
    }

    public ImageManager(FileCache localCache, HttpClient http) {
        this(new MD5Hasher(), BitmapDecoder.class, new MemCache<Bitmap>(), localCache,
                defaultExecutor(DEFAULT_LOCALWORK_THREAD), defaultExecutor(DEFAULT_NETWORK_THREAD), http);
    }

    public ImageManager(Class<? extends BitmapDecoder> decoder, FileCache localCache, HttpClient http) {
        this(new MD5Hasher(), decoder, new MemCache<Bitmap>(), localCache,
                defaultExecutor(DEFAULT_LOCALWORK_THREAD), defaultExecutor(DEFAULT_NETWORK_THREAD), http);
    }

    /**
     * Every other constructor ends here; no argument is checked, and a null one fails later at
     * first use.
     */
    public ImageManager(IHasher hasher, Class<? extends BitmapDecoder> decoder, MemCache<Bitmap> memCache, FileCache localCache, ExecutorService executor, ExecutorService inetExecutor, HttpClient http) {
        this.hasher = hasher;
        this.decoder = decoder;
        this.memCache = memCache;
        this.localCache = localCache;
        this.executor = executor;
        this.inetExecutor = inetExecutor;
        this.http = http;
    }

    protected boolean isInternalClient = false;

    /**
     * A client passed in by the caller is left open; the executors stop accepting work but run
     * tasks already submitted, and the memory cache is emptied.
     */
    public void shutdown() {
        if (this.isInternalClient) {
            this.http.getConnectionManager().shutdown();
        }
        this.inetExecutor.shutdown();
        this.executor.shutdown();
        this.memCache.clear();
    }

    public void requestImageAsync(final String uri, ImageCallback callback) {
        requestImageAsync(uri, callback, null);
    }

    public void requestImageAsync(final String uri, ImageCallback callback, BitmapDecoder decoder) {
        String lowerUri = uri.toLowerCase();
        if (lowerUri.startsWith(HTTP_PREFIX) || lowerUri.startsWith(HTTPS_PREFIX)) {
            requestHttpImageAsync(uri, callback, decoder);
        } else {
            requestFileImageAsync(uri, callback, decoder);
        }
    }

    public void requestHttpImageAsync(String url, ImageCallback callback, BitmapDecoder decoder) {
        // Lookup and insert are separate steps: the task is found by url but stored under its
        // image's tag, so joining works only when the two keys match.
        ImageTask t = this.tasks.get(url);
        if (t == null) {
            // The callback's image must be set before the task is built, because the map key is
            // read back from t.image().
            callback.image(new WebMetaImage(url));
            t = new WebImageTask(this, callback);
            t.decoder(decoder);
            this.tasks.put(t.image().tag(), t);
            // Web tasks also start on the local executor; the download itself is moved to
            // inetExecutor inside WebImageTask.
            this.executor.execute(t);
        } else {
            // Later callers are attached to the running task rather than starting a new download.
            t.callback(callback);
        }
    }

    /**
     * Synchronous memory-cache check: the returned callback's image has a bitmap and file only on
     * a hit, and nothing is fetched on a miss.
     */
    public ImageCallback tryRequestHttpImage(String url) {
        ImageCallback callback = new ImageCallback();
        WebMetaImage img = new WebMetaImage(url);
        callback.image(img);
        // The id must be computed with the hasher before id() is read, since it keys the memory
        // cache.
        img.id(this.hasher);
        String id = img.id();
        Bitmap bmp;
        if ((bmp = this.memCache.get(id)) != null) {
            img.bmp(bmp);
            img.file(this.localCache.file(id));
        }
        return callback;
    }

    public void requestFileImageAsync(final String path, ImageCallback callback, BitmapDecoder decoder) {
        ImageTask t = this.tasks.get(path);
        if (t == null) {
            callback.image(new LocalMetaImage(path));
            t = new LocalImageTask(this, callback);
            t.decoder(decoder);
            this.tasks.put(t.image().tag(), t);
            this.executor.execute(t);
        } else {
            t.callback(callback);
        }
    }

    public ImageCallback tryRequestLocalImage(String path) {
        ImageCallback callback = new ImageCallback();
        LocalMetaImage img = new LocalMetaImage(path);
        callback.image(img);
        String id = img.id();
        Bitmap bmp;
        if ((bmp = this.memCache.get(id)) != null) {
            img.bmp(bmp);
            img.file(this.localCache.file(id));
        }
        return callback;
    }

    protected final HttpClient http;
    protected final Class<? extends BitmapDecoder> decoder;
    protected final IHasher hasher;
    protected final MemCache<Bitmap> memCache;
    protected final FileCache localCache;
    protected final ExecutorService executor;
    protected final ExecutorService inetExecutor; // executor for network image downloads
    /**
     * Holds requests in progress keyed by image tag, shared by the HTTP and file request paths.
     */
    protected final ConcurrentHashMap<Object, ImageTask> tasks = new ConcurrentHashMap<Object, ImageTask>();

    /**
     * Core and maximum sizes are equal, so the pool never grows past nThreads and the zero
     * keep-alive has no threads to reclaim; extra work waits in the LinkedBlockingStack.
     */
    public static ExecutorService defaultExecutor(int nThreads) {
        return new ThreadPoolExecutor(nThreads, nThreads,
                0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingStack());
    }

    public static HttpClient defaultHttpClient() {
        BasicHttpParams params = new BasicHttpParams();
        // Allows up to 100 connections overall and 10 per host route, with HTTP/1.1 and Expect:
        // 100-continue.
        ConnManagerParams.setMaxTotalConnections(params, 100);
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setUseExpectContinue(params, true);

        ConnPerRouteBean cpr = new ConnPerRouteBean();
        cpr.setDefaultMaxPerRoute(10);
        ConnManagerParams.setMaxConnectionsPerRoute(params, cpr);

        // Plain http on port 80 and https on port 443, with the default trust and host checks.
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory
                .getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory
                .getSocketFactory(), 443));
        // Create an HttpClient with the ThreadSafeClientConnManager.
        // This connection manager must be used if more than one thread will
        // be using the HttpClient.
        return new DefaultHttpClient(new ThreadSafeClientConnManager(params,
                schemeRegistry), params);
    }
}
