/*
 * Volley image cache keyed by URL. Its budget counts bitmap bytes rather than entries, so LruCache
 * evicts the least recently used bitmaps once their total size passes maxBytes.
 */
package com.pelnetra.aparati;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Volley's image memory cache, sized in bytes.
 */
public class BitmapLruImageCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache
{
    public BitmapLruImageCache(int maxBytes)
    {
        super(maxBytes);
    }

    @Override
    protected int sizeOf(String url, Bitmap bitmap)
    {
        // A 1000 by 1000 ARGB_8888 bitmap counts 4,000,000 bytes, so a 4194304-byte cache holds
        // one such image and evicts it when a second is put.
        return bitmap.getByteCount();
    }

    public Bitmap getBitmap(String url)
    {
        return get(url);
    }

    public void putBitmap(String url, Bitmap bitmap)
    {
        put(url, bitmap);
    }
}
