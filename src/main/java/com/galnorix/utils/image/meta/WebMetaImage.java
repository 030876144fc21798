package com.galnorix.utils.image.meta;

import com.galnorix.utils.hash.IHasher;

/**
 * Tagged by its url; its id, the url's hash, is set by id(IHasher) before use.
 */
public class WebMetaImage extends MetaImage {
    protected final String url;
    protected volatile String id;

    public WebMetaImage(String url) {
        this.url = url;
    }

    public String url() {
        return this.url;
    }

    public void id(IHasher hasher) {
        this.id = hasher.hash(this.url);
    }

    @Override
    public String id() {
        return this.id;
    }

    @Override
    public String tag() {
        return this.url;
    }
}
