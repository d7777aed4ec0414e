package com.selretro.http;

import com.android.volley.toolbox.ByteArrayPool;

/**
 * Volley's pooled output stream under this package's name; a size of -1 (unknown length) starts
 * with the default buffer.
 */
class PoolingByteArrayOutputStream extends com.android.volley.toolbox.PoolingByteArrayOutputStream {

    PoolingByteArrayOutputStream(ByteArrayPool pool, int size) {
        super(pool, size);
    }
}
