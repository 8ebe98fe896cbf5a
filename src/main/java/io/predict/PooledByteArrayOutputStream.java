package io.predict;

import com.android.volley.toolbox.ByteArrayPool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A ByteArrayOutputStream whose buffers are taken from and returned to a ByteArrayPool. It must be
 * closed to hand its buffer back.
 */
public class PooledByteArrayOutputStream extends ByteArrayOutputStream {

    private static final int DEFAULT_SIZE = 256;

    private final ByteArrayPool pool;

    /**
     * Creates a new byte array output stream with the default buffer capacity.
     *
     * @param pool pool
     */
    public PooledByteArrayOutputStream(ByteArrayPool pool) {
        this(pool, DEFAULT_SIZE);
    }

    /**
     * Creates a new byte array output stream, with a buffer capacity of
     * at least the specified size, in bytes.
     *
     * @param size the initial size.
     */
    public PooledByteArrayOutputStream(ByteArrayPool pool, int size) {
        this.pool = pool;
        // Sizes below DEFAULT_SIZE are raised to 256 bytes.
        buf = this.pool.getBuf(Math.max(size, DEFAULT_SIZE));
    }

    @Override
    public void close() throws IOException {
        pool.returnBuf(buf);
        // After close, buf is null, so any later write throws NullPointerException in
        // ensureCapacity.
        buf = null;
        super.close();
    }

    @Override
    public void finalize() {
        pool.returnBuf(buf);
    }


    /**
     * Check if the buffer can hold the new count
     * else allocate more bytes
     * @param additionalBytes number of bytes about to be written
     */
    private void ensureCapacity(int additionalBytes) {
        if (count + additionalBytes <= buf.length) {
            return;
        } else {
            // Grows to twice the needed size: 200 bytes held plus a 100-byte write asks for 600.
            // The old bytes up to count are copied, then the old buffer is returned.
            int newSize = (count + additionalBytes) * 2;
            byte[] newbuff = pool.getBuf(newSize);
            System.arraycopy(buf, 0, newbuff, 0, count);
            pool.returnBuf(buf);     // return back old byte buffer
            buf = newbuff;
        }
    }

    @Override
    public synchronized void write(byte[] b, final int off, final int len) {
        // check if capacity is available
        ensureCapacity(len);
        // write data
        super.write(b, off, len);
    }

    @Override
    public synchronized void write(final int b) {
        // check if capacity is available
        ensureCapacity(1);
        // write data
        super.write(b);
    }
}
