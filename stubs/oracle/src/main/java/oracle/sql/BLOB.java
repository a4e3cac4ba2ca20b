// Stand-in for the vendor's Oracle JDBC class oracle.sql.BLOB, handing on to PostgreSQL.
package oracle.sql;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * A temporary BLOB kept in memory. The stand-in statement binds its bytes with setBytes, so the
 * PostgreSQL parameter must be bytea. Positions are 1-based, as in java.sql.Blob.
 */
public class BLOB extends Datum implements Blob {
    public static final int MODE_READONLY = 0;
    public static final int MODE_READWRITE = 1;

    private byte[] data = new byte[0];
    private int length;
    private boolean open;
    private boolean freed;

    private BLOB() {
    }

    /** The connection, cache flag and duration are ignored; nothing is created on the server. */
    public static BLOB createTemporary(Connection conn, boolean cache, int duration) throws SQLException {
        return new BLOB();
    }

    /**
     * mode is ignored, so writes still succeed after MODE_READONLY, whereas Oracle's BLOB rejects
     * writes to a LOB opened read-only.
     */
    public void open(int mode) throws SQLException {
        check();
        open = true;
    }

    public boolean isOpen() {
        return open;
    }

    public void close() throws SQLException {
        check();
        open = false;
    }

    /**
     * This only drops the in-memory bytes and makes every later call fail, whereas Oracle's BLOB
     * frees the temporary LOB on the server.
     */
    public void freeTemporary() throws SQLException {
        data = null;
        length = 0;
        freed = true;
    }

    public void free() throws SQLException {
        freeTemporary();
    }

    public long length() throws SQLException {
        check();
        return length;
    }

    /** A copy of all the bytes. */
    public byte[] getBytes() throws SQLException {
        check();
        return Arrays.copyOf(data, length);
    }

    public byte[] getBytes(long pos, int len) throws SQLException {
        int from = start(pos);
        if (len < 0) {
            throw new SQLException("Negative length " + len);
        }
        return Arrays.copyOfRange(data, from, from + Math.min(len, length - from));
    }

    public InputStream getBinaryStream() throws SQLException {
        return new ByteArrayInputStream(getBytes());
    }

    public InputStream getBinaryStream(long pos, long len) throws SQLException {
        return new ByteArrayInputStream(getBytes(pos, (int) Math.min(len, Integer.MAX_VALUE)));
    }

    public long position(byte[] pattern, long start) throws SQLException {
        int from = start(start);
        outer:
        for (int i = from; i + pattern.length <= length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i + 1;
        }
        return -1;
    }

    public long position(Blob pattern, long start) throws SQLException {
        return position(pattern.getBytes(1, (int) pattern.length()), start);
    }

    public int setBytes(long pos, byte[] bytes) throws SQLException {
        return setBytes(pos, bytes, 0, bytes.length);
    }

    public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
        write(start(pos), bytes, offset, len);
        return len;
    }

    /** Writes from pos on, overwriting and extending the stored bytes. */
    public OutputStream setBinaryStream(final long pos) throws SQLException {
        final int[] at = {start(pos)};
        return new OutputStream() {
            public void write(int b) {
                write(new byte[] {(byte) b}, 0, 1);
            }

            public void write(byte[] b, int off, int len) {
                BLOB.this.write(at[0], b, off, len);
                at[0] += len;
            }
        };
    }

    public void truncate(long len) throws SQLException {
        check();
        if (len < 0 || len > length) {
            throw new SQLException("Cannot truncate BLOB of length " + length + " to " + len);
        }
        length = (int) len;
    }

    private void write(int at, byte[] b, int off, int len) {
        if (freed) {
            throw new IllegalStateException("BLOB has been freed");
        }
        int end = at + len;
        if (end > data.length) {
            data = Arrays.copyOf(data, Math.max(end, data.length * 2));
        }
        System.arraycopy(b, off, data, at, len);
        length = Math.max(length, end);
    }

    /** Converts a 1-based position to an index, allowing the position just after the end. */
    private int start(long pos) throws SQLException {
        check();
        if (pos < 1 || pos > length + 1L) {
            throw new SQLException("Invalid BLOB position " + pos + " (length " + length + ")");
        }
        return (int) (pos - 1);
    }

    private void check() throws SQLException {
        if (freed) {
            throw new SQLException("BLOB has been freed");
        }
    }
}
