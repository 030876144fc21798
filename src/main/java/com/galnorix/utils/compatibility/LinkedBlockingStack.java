package com.galnorix.utils.compatibility;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * A work queue that hands out the newest task first, so the image asked for last starts first.
 */
public class LinkedBlockingStack extends LinkedBlockingDeque<Runnable> {
    @Override
    public boolean offer(Runnable r) {
        return offerFirst(r);
    }
}
