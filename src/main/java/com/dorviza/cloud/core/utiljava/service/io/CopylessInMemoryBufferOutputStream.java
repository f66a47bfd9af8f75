package com.dorviza.cloud.core.utiljava.service.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * An {@link OutputStream} that buffers writes to in-memory buffers without resizing the buffer
 *
 * <p>This {@link OutputStream} can be used to create in-memory copies of streams
 * without having to resize a single (large) buffer nor having to copy the buffer.
 *
 * Instead of maintaining a single underlying byte array that needs to grow to be able
 * to fit any content, this implementation stores content into a list of byte arrays
 * (buffers) of a fixed size (defaults to 1M). When more data must be written, this
 * implementation will:
 * <br/>
 * 1) append more data in the last allocated byte array if that array is not full
 * <br/>
 * 2) append more data in a newly allocated byte array.
 * <br/>
 *
 * Once this {@link OutputStream} is closed, an {@link InputStream} can be retrieved
 * that reads the content directly from the same buffers, so no copy of the buffers is made.
 */
public class CopylessInMemoryBufferOutputStream extends OutputStream {

    // The size of one buffer; this value will always be > 0
    private final int bufferSize;

    // the list of byte arrays holding the written data
    private final List<BufferEntry> buffer = new LinkedList<>();

    // Indicator whether the stream has already been closed or not
    private volatile boolean closed = false;

    // the intrinsic lock for write opertions
    private final Object WRITELOCK = new Object();

    // pointer to the current buffer
    private volatile BufferEntry current = null;

    /**
     * Default constructor using the default buffersize (1M).
     */
    public CopylessInMemoryBufferOutputStream() {
        // Default buffer size: 1024*1024 = 1,048,576 bytes per entry.
        this(1024*1024);
    }

    /**
     * Construct it with the given buffersize
     * @param bufferSize the size of each internal byte array, must be strictly positive
     */
    public CopylessInMemoryBufferOutputStream(int bufferSize) {
        if(bufferSize < 1) throw new IllegalArgumentException("buffer size needs to be strictly postive, got" + bufferSize);
        this.bufferSize = bufferSize;
        // Allocating the first entry here means current is never null, which write(), size() and
        // the reader all rely on.
        newEntry();
    }

    /**
     * Write a single byte to the internal buffers
     * @param b the byte to write
     * @throws IOException
     */
    @Override
    public void write(int b) throws IOException {
        // A single byte goes through the array path so the lock and the closed check still apply.
        write(new byte[] {(byte)b});
    }

    /**
     * Write len bytes of a byte array to the internal buffers
     * @param b a byte array
     * @param off the offset in the byte array to start reading from
     * @param len the number of bytes to be read from off
     * @throws IOException
     */
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        synchronized(WRITELOCK) {
            // Writes after close are rejected, so the list an input stream walks no longer
            // changes.
            if(closed) throw new IOException("CopylessInMemoryBufferOutputStream closed");
            while(len > 0) {
                // A new entry is allocated only when the current one is full, so every entry
                // except the last holds exactly bufferSize bytes; size() depends on this.
                if(current.fill == current.buffer.length) newEntry();
                else {
                    if(len <= (current.buffer.length - current.fill)) {
                        // the data can be completed written in the current byte array
                        System.arraycopy(b, off, current.buffer, current.fill, len);
                        current.fill+= len;
                        len = 0;
                    } else {
                        // Only the free room is copied and the loop continues into a new entry.
                        // Example: bufferSize 4, fill 3, len 5 copies 1 byte here, then 4 into the
                        // next entry.
                        int p = current.buffer.length - current.fill;
                        System.arraycopy(b, off, current.buffer, current.fill, p);
                        current.fill+= p;
                        off+=p;
                        len-=p;
                    }
                }
            }
        }
    }

    @Override
    public void close() throws IOException {
        synchronized (WRITELOCK) {
            // Setting the flag under the lock lets a write in progress finish before the stream
            // counts as closed.
            closed = true;
        }
    }

    private void newEntry() {
        current = new BufferEntry();
        buffer.add(current);
    }

    public long size() {
        // Once closed nothing changes, so the total can be read without taking the lock.
        if(!closed) {
            synchronized (WRITELOCK) {
                // All entries but the last are full. Example: bufferSize 4, three entries, last
                // fill 2 gives 2*4+2 = 10.
                return ((long) buffer.size() -1) * bufferSize + current.fill;
            }
        }
        return ((long) buffer.size() -1) * bufferSize + current.fill;
    }

    public CopylessInMemoryBufferInputStream getInputStream() throws IOException {
        // Readers are handed out only after close, so they iterate a list that is no longer
        // appended to.
        if(!closed) {
            synchronized (WRITELOCK) {
                if (!closed)
                    throw new IOException("CopylessInMemoryBufferOutputStream not closed yet");
            }
        }
        // Each call returns a reader with its own position over the same buffers; no bytes are
        // copied.
        return new CopylessInMemoryBufferInputStream();
    }

    /**
     * fill counts the valid bytes in buffer, from 0 up to bufferSize.
     */
    private class BufferEntry {
        int fill = 0;
        byte buffer[] = new byte[bufferSize];
    }

    public class CopylessInMemoryBufferInputStream extends InputStream {

        private final Object READLOCK = new Object();

        private volatile BufferEntry current = null;

        /**
         * Each reader keeps its own cursor over the shared list of entries.
         */
        private final ListIterator<BufferEntry> iterator = buffer.listIterator();

        /**
         * Offset within the current entry; -1 marks that every entry has been consumed.
         */
        private volatile int read = 0;

        private CopylessInMemoryBufferInputStream() {
            // Positions on the first entry, which the constructor of the outer stream always
            // creates.
            nextEntry();
        }

        @Override
        public int read() throws IOException {
            byte[] bytes = new byte[1];
            if(read(bytes) < 1) {
                // reached end of bytebuffer
                return -1;
            }
            // The mask maps the signed byte to 0..255.
            return bytes[0] & 0xFF;
        }

        /**
         * Read up to len bytes from the internal buffers to the result byte array
         * @param result the array to copy the data into
         * @param off the offset in result to start writing at
         * @param len the maximum number of bytes to read
         */
        @Override
        public int read(byte[] result, int off, int len) throws IOException {
            synchronized (READLOCK) {
                // Once the reader has run past the last entry every later call returns -1.
                if(read < 0) return -1;
                int r = 0;
                while(read >= 0 & r < len) {
                    // Entries are left as soon as read reaches fill, so an entry with fill 0 is
                    // skipped at once.
                    if(read==current.fill) {
                        // interal buffer exhausted
                        nextEntry();
                    } else {
                        if((len - r) <= (current.fill - read)) {
                            // there is more data in the current byte array
                            // than we need to read now
                            int p = len-r;
                            System.arraycopy(current.buffer, read, result, off+r, p);
                            r += p;
                            read += p;
                       } else {
                            // there is less data in the current byte array
                            // than than we're trying to read, so complete
                            // the current byte array and move to the next
                            // byte array
                            int p = current.fill - read;
                            System.arraycopy(current.buffer, read, result, off+r, p);
                            r += p;
                            read += p;
                        }
                    }
                }
                // At the end of the data nothing was read: that is -1, not 0.
                return (r == 0 && read < 0 && len > 0) ? -1 : r;
            }
        }

        @Override
        public int available() throws IOException {
            // The total can exceed Integer.MAX_VALUE, so the long value is clamped to the int
            // range.
            return (int) Math.min(availableLong(), Integer.MAX_VALUE);
        }

        public long availableLong() throws IOException {
            synchronized (READLOCK) {
                if (read < 0) return 0;
                // While read >= 0, consumed bytes are the full entries before the current one plus
                // read. Example: bufferSize 4, size 10, current index 1, read 2 leaves 10-4-2 = 4.
                return size() - ((long) iterator.previousIndex() * bufferSize) - read;
            }
        }

        public long size() {
            return CopylessInMemoryBufferOutputStream.this.size();
        }


        /**
         * Moves to the next entry with read reset to 0, or sets read to -1 and returns false when
         * none is left.
         */
        private boolean nextEntry() {
            if(iterator.hasNext()) {
                current = iterator.next();
                read = 0;
                return true;
            } else {
                read = -1;
                return false;
            }
        }

    }
}
