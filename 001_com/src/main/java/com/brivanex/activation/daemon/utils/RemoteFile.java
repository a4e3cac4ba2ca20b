/*
 * Runs file operations on a Daemon host through a socket, with the same class serving as client
 * and as Daemon handler. On the client side, each public operation opens a connection,
 * authenticates, writes a request byte and path info, waits for the Daemon's reply and closes the
 * connection in a finally block. The exceptions are get() and getBufferedReader(), which leave the
 * connection open on success so the caller can read the file content from it. On the Daemon side,
 * process() maps the request byte to a do* handler, which reads the same fields in the same order,
 * acts on the local file and replies with file info, raw content, or a success or error state. The
 * constructors that take a path fetch a FileInfo snapshot once, and the java.io.File-like getters
 * read only that snapshot.
 */
package com.brivanex.activation.daemon.utils;

import com.brivanex.activation.connector.resource.spi.ASAPDataSource;
import com.brivanex.activation.server.Diagnostic;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * Which fields matter depends on the constructor: the client constructors fill the remote path and
 * snapshot, and the Daemon constructor relies on m_locPath being set by the handlers.
 */
public class RemoteFile extends RemoteAccess {
    /**
     * Sent inside the path info of every request, so changing it redirects all later operations.
     */
    private String m_remPath;       // remote path
    /**
     * Passed to the Daemon together with the path, where formPath combines the two into a local OS
     * path.
     */
    private byte m_pathBase;        // remote path base
    /**
     * Filled only by the two client constructors; it stays null on Daemon-side instances, so the
     * File-like getters need a client instance.
     */
    private FileInfo m_rem_fi;      // info about remote file
    /**
     * Set by doOpen and doLoad to the path that formPath produced from the client's path info.
     */
    private String m_locPath;       // path of local (Daemon side) file

// ============== public part ( methods as in java.io.File ) ==============

    // ================== RemoteFile side only ===================

    // remote file accessor
    public RemoteFile(ASAPDataSource ds, String remotePath, int pathBase) throws IOException {
        // Opens its own connection only to fetch file info and closes it in finally, so every
        // later operation reconnects and authenticates again.
        super(ds);
        m_remPath = remotePath;
        // The cast keeps only the low 8 bits, so 300 becomes 44 on the wire.
        m_pathBase = (byte) pathBase;
        try {
            openConnection();
            authenticate();
            sendOpenRequest();
            m_rem_fi = waitFileInfo();
        } catch (IOException ex) {
            // Any IOException from connect, authenticate or the open exchange is rethrown with
            // this message and the original as its cause.
            IOException exx = new IOException("Can't get Connection to Daemon!!!");
            exx.initCause(ex);
            throw exx;
        } finally {
            closeConnection();
        }
    }
    /**
     * Reuses a socket the caller already holds; it neither authenticates nor closes, and
     * IOExceptions reach the caller unwrapped.
     */
    public RemoteFile(Socket socket, String remotePath, byte pathBase) throws IOException {
        super(socket);
        m_remPath = remotePath;
        m_pathBase = pathBase;
        sendOpenRequest();
        m_rem_fi = waitFileInfo();
    }

    // Daemon side accessor
    public RemoteFile(Socket socket) throws IOException {
        super(socket);
        m_locPath = null;
    }

    /**
     * Only the path for later requests changes; m_rem_fi is not refreshed, so the getters still
     * describe the file opened at construction.
     */
    public void setRemotePath(String remotePath, byte pathBase) { // change path
        m_remPath = remotePath;
        m_pathBase = pathBase;
    }
    public String getRemotePath() { return m_remPath; }  // get path
    public byte getRemotePathBase() { return m_pathBase; } // get path base

    public void setLocalPath(String locPath) { // change path
        m_locPath = locPath;
    }
    public String getLocalPath() { return m_locPath; }  // get path
    public boolean canRead() { return m_rem_fi.canRead(); }
    public boolean canWrite() { return m_rem_fi.canWrite(); }
    public boolean exists() { return m_rem_fi.exists(); }
    public boolean isFile() { return m_rem_fi.isFile(); }
    public boolean isDirectory() { return m_rem_fi.isDirectory(); }
    public boolean isHidden() { return m_rem_fi.isHidden(); }
    public boolean isAbsolute() { return m_rem_fi.isAbsolute(); }
    public long lastModified() { return m_rem_fi.lastModified(); }
    public long length() { return m_rem_fi.length(); }
    @Override
    public String toString() { return m_rem_fi.getPath(); }
    public String getPath() { return m_rem_fi.getPath(); }

    /**
     * Splits only on '/', applied to the Daemon's local path. "a/b.txt" gives "b.txt", and a path
     * with no '/' is returned whole because lastIndexOf gives -1 and -1+1 is 0.
     */
    public String getName() {
        String path = getPath();
        return path.substring(path.lastIndexOf('/')+1);
    }
    /**
     * "a/b.txt" gives "a" and "/b" gives "". A path with no '/' makes substring(0, -1) throw
     * StringIndexOutOfBoundsException.
     */
    public String getParent() {
        String path = getPath();
        return path.substring(0, path.lastIndexOf('/'));
    }

    // ================== own interface ========================

    // ================== RemoteFile side only ===================

    // make InputStream with content of a file
    public InputStream get() throws IOException {
        // There is no finally block: on success the connection must stay open, because the
        // returned stream is the connection's own input.
        InputStream is = null;
        try {
            openConnection();
            authenticate();
            sendLoadRequest();
            is = waitLoadContent();
            return is;
        } catch (IOException ex) {
            IOException exx = new IOException("Can't get Connection to Daemon!!!");
            exx.initCause(ex);
            // The connection is closed only on failure, before the wrapped exception is thrown.
            closeConnection();
            throw exx;
        }
    }
    // make BufferedReader with content of a file
    public BufferedReader getBufferedReader() throws IOException {
        BufferedReader br = null;
        try {
            openConnection();
            authenticate();
            sendLoadRequest();
            // Wraps the base class reader m_isr, so the character decoding is whatever that reader
            // uses.
            br = waitLoadContentReader();
            return br;
        } catch (IOException ex) {
            IOException exx = new IOException("Can't get Connection to Daemon!!!");
            exx.initCause(ex);
            closeConnection();
            throw exx;
        }
    }
    // write byte array into file
    public void put(byte buffer[]) throws IOException {
        // Rejected before any connection is opened, with an unchecked exception that the
        // IOException handler below does not wrap.
        if(buffer == null) {
            throw new IllegalArgumentException("put(): error: buffer is null");
        }
        try {
            openConnection();
            authenticate();
            // Order matters: the request carries the length, the Daemon answers with the start
            // marker, and only then are the raw bytes sent, followed by a wait for the final
            // state.
            sendSaveRequest(buffer.length);
            waitSaveStart();
            sendSaveContent(buffer);
            StringBuffer ret_msg = new StringBuffer();
            byte state = waitState(ret_msg);
            // A Daemon-side failure becomes IllegalStateException, which bypasses the IOException
            // catch, but finally still closes the connection.
            if(state == STATE_ERROR) {
                throw new IllegalStateException("put(): error: " + ret_msg.toString());
            }
        } catch (IOException ex) {
            IOException exx = new IOException("Can't get Connection to Daemon!!!");
            exx.initCause(ex);
            throw exx;
        } finally {
            closeConnection();
        }
    }

    /**
     * Rejects null, an empty path or a missing file; a directory is not checked here and fails
     * when FileInputStream opens it.
     */
    public void put(String localFilePath) throws IOException {
        if(localFilePath == null || localFilePath.length() == 0) {
            throw new IllegalArgumentException("Invalid argument specified.");
        }

        File localFile = new File(localFilePath);

        if(!localFile.exists()) {
            throw new IllegalArgumentException("Invalid argument specified, file does not exist: " + localFile.toURI());
        }

        // The length is taken before reading starts, and sendSaveContent sends at most this many
        // bytes even if the file grows meanwhile.
        long size = localFile.length();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(localFile);
            // The local stream is closed in finally after the transfer, whether or not it
            // succeeded.
            put(fis, size);
        } finally {
            if (fis != null) fis.close();
        }
    }

    // write content of InputStream into file
    public void put(InputStream is, long size) throws IOException, IllegalStateException {
        if(is == null) {
            throw new IllegalArgumentException("put(): error: InputStream is null");
        }
        try {
            openConnection();
            authenticate();
            sendSaveRequest(size);
            waitSaveStart();
            sendSaveContent(is, size);
            StringBuffer ret_msg = new StringBuffer();
            byte state = waitState(ret_msg);
            if(state == STATE_ERROR) {
                throw new IllegalStateException("put(): error: " + ret_msg.toString());
            }
        } catch (IOException ex) {
            IOException exx = new IOException("Can't get Connection to Daemon!!!");
            exx.initCause(ex);
            throw exx;
        } finally {
            closeConnection();
        }
    }
    // delete file
    public boolean delete() throws IOException {
        boolean ret = true;
        try {
            openConnection();
            authenticate();
            sendDeleteRequest();
            StringBuffer ret_msg = new StringBuffer();
            byte state = waitState(ret_msg);
            if(state == STATE_ERROR) {
                Diagnostic.diag(Diagnostic.LOW, this, "delete(): " + ret_msg.toString());
                ret = false;
            }
        } catch (IOException ex) {
            IOException exx = new IOException("Can't get Connection to Daemon!!!");
            exx.initCause(ex);
            throw exx;
        } finally {
            closeConnection();
        }
        return ret;
    }
    // make directory
    public boolean mkdir() throws IOException {
        boolean ret = true;
        try {
            openConnection();
            authenticate();
            sendMkdirRequest();
            StringBuffer ret_msg = new StringBuffer();
            byte state = waitState(ret_msg);
            if(state == STATE_ERROR) {
                Diagnostic.diag(Diagnostic.LOW, this, "mkdir(): " + ret_msg.toString());
                ret = false;
            }
        } catch (IOException ex) {
            IOException exx = new IOException("Can't get Connection to Daemon!!!");
            exx.initCause(ex);
            throw exx;
        } finally {
            closeConnection();
       }
        return ret;
    }
    // make directory ( including all intermediates )
    public boolean mkdirs() throws IOException {
        boolean ret = true;
        try {
            openConnection();
            authenticate();
            sendMkdirsRequest();
            StringBuffer ret_msg = new StringBuffer();
            byte state = waitState(ret_msg);
            if(state == STATE_ERROR) {
                Diagnostic.diag(Diagnostic.LOW, this, "mkdirs(): " + ret_msg.toString());
                ret = false;
            }
        } catch (IOException ex) {
            IOException exx = new IOException("Can't get Connection to Daemon!!!");
            exx.initCause(ex);
            throw exx;
        } finally {
            closeConnection();
        }
        return ret;
    }
    // renames file to toPath
    public boolean renameTo(String toPath, byte toBase) throws IOException {
        boolean ret = true;
        try {
            openConnection();
            authenticate();
            sendRenameToRequest(toPath, toBase);
            StringBuffer ret_msg = new StringBuffer();
            byte state = waitState(ret_msg);
            if(state == STATE_ERROR) {
                Diagnostic.diag(Diagnostic.LOW, this, "renameTo(): " + ret_msg.toString());
                ret = false;
            }
        } catch (IOException ex) {
            IOException exx = new IOException("Can't get Connection to Daemon!!!");
            exx.initCause(ex);
            throw exx;
        } finally {
            closeConnection();
        }
        return ret;
    }

    // ============== interface for TCP receiving loop ===============

    // ================= Daemon side only ======================

    // process request which is not recognized by receiving TCP loop
    // used by Daemon side
    @Override
    public void process(byte entry_req) throws java.io.IOException {
        if(entry_req == REM_REQ_OPEN_FILE) { // request open
            Diagnostic.diag(Diagnostic.LOW, this, "RemoteFile: " + "REM_REQ_OPEN_FILE received.");
            doOpen();
        } else if(entry_req == REM_REQ_LOAD_FILE) { // request load
            Diagnostic.diag(Diagnostic.LOW, this, "RemoteFile: " + "REM_REQ_LOAD_FILE received.");
            doLoad();
        } else if(entry_req == REM_REQ_SAVE_FILE) { // request save
            Diagnostic.diag(Diagnostic.LOW, this, "RemoteFile: " + "REM_REQ_SAVE_FILE received.");
            doSave();
        } else if(entry_req == REM_REQ_DELETE_FILE) { // request delete
            Diagnostic.diag(Diagnostic.LOW, this, "RemoteFile: " + "REM_REQ_DELETE_FILE received.");
            doDelete();
        } else if(entry_req == REM_REQ_RENAME_FILE) { // request rename
            Diagnostic.diag(Diagnostic.LOW, this, "RemoteFile: " + "REM_REQ_RENAME_FILE received.");
            doRenameTo();
        } else if(entry_req == REM_REQ_MAKE_DIR) { // request mkdir
            Diagnostic.diag(Diagnostic.LOW, this, "RemoteFile: " + "REM_REQ_MAKE_DIR received.");
            doMkdir();
        } else if(entry_req == REM_REQ_MAKE_DIRS) { // request mkdirs
            Diagnostic.diag(Diagnostic.LOW, this, "RemoteFile: " + "REM_REQ_MAKE_DIRS received.");
            doMkdirs();
        } else {
            // For an unknown request byte nothing is written back, so the client gets no response
            // for it.
            Diagnostic.diag(Diagnostic.LOW, this, "RemoteFile: " + "Entry request for process not implemented.");
        }
    }

// ============= private part  ================

    private void sendOpenRequest() throws IOException {
        // The request byte comes first and the path info second, the same order in which doOpen
        // reads them.
        writeByte(REM_REQ_OPEN_FILE); // send request
        sendPathInfo(m_remPath, m_pathBase);
    }
    /**
     * Reads fields in exactly the order sendFileInfo writes them, so a change on one side must be
     * matched on the other.
     */
    private FileInfo waitFileInfo() throws IOException {
        byte response = waitResponse();
        if(response != REM_FEED_FILE_INFO) {
            throw new IOException("waitFileInfo: response not REM_FEED_FILE_INFO.");
        }
        FileInfo fi = new FileInfo();
        // The value read here is the byte count plus one that sendFileInfo wrote, passed to
        // decodeString as is.
        int len = decodeInt();
        fi.fullPath = decodeString(len);
        fi.exists = readByte();
        // Flags and timestamp are on the wire only when exists is 1, and the length only for
        // non-directories. A directory therefore sends six flag bytes and a timestamp, and its
        // length keeps the FileInfo default.
        if(fi.exists == 1) {
            fi.isFile = readByte();
            fi.isDirectory = readByte();
            fi.canRead = readByte();
            fi.canWrite = readByte();
            fi.isHidden = readByte();
            fi.isAbsolute = readByte();
            fi.time_stamp = decodeLong();
            if(fi.isDirectory == 0) {
                fi.length = decodeLong();
            }
        }
        return fi;
    }
    /**
     * Records the resolved path as m_locPath and replies with REM_FEED_FILE_INFO for it, even when
     * the file does not exist.
     */
    private void doOpen() throws IOException {
        // create OS path
        PathInfo pi = readPathInfo();
        String realPath = formPath(pi);
        Diagnostic.diag(Diagnostic.LOW, this, "RemoteFile: path=[" + realPath + "].");
        setLocalPath(realPath);
        FileInfo fi = getFileInfo(realPath);
        sendFileInfo(fi);
    }
    /**
     * Turns java.io.File state into 0/1 bytes; for a missing file only fullPath and exists are
     * set.
     */
    private FileInfo getFileInfo(String local_path) throws IOException {
        FileInfo fi = new FileInfo();
        File file = new File(local_path);
        fi.fullPath = local_path;
        fi.exists = file.exists() ? (byte)1 : (byte)0;
        if(file.exists()) {
            fi.isFile = file.isFile() ? (byte)1 : (byte)0;
            fi.isDirectory = file.isDirectory() ? (byte)1 : (byte)0;
            fi.canRead = file.canRead() ? (byte)1 : (byte)0;
            fi.canWrite = file.canWrite() ? (byte)1 : (byte)0;
            fi.isHidden = file.isHidden() ? (byte)1 : (byte)0;
            fi.isAbsolute = file.isAbsolute() ? (byte)1 : (byte)0;
            fi.time_stamp = file.lastModified();
            // Directories get no length, which matches the condition used by both sendFileInfo and
            // waitFileInfo.
            if(!file.isDirectory()) {
                fi.length = file.length();
            }
        }
        return fi;
    }
    private void sendFileInfo(FileInfo fi) throws IOException {
        writeByte(REM_FEED_FILE_INFO); // send response
        // getBytes() uses the platform default charset and counts bytes, not characters, so a
        // two-byte character adds 2. The value sent is that count plus one.
        int len = fi.fullPath.getBytes().length;
        encodeInt(len + 1);
        encodeString(fi.fullPath);
        writeByte(fi.exists);
        if(fi.exists == 1) {
            writeByte(fi.isFile);
            writeByte(fi.isDirectory);
            writeByte(fi.canRead);
            writeByte(fi.canWrite);
            writeByte(fi.isHidden);
            writeByte(fi.isAbsolute);
            encodeLong(fi.time_stamp);
            if(fi.isDirectory == 0) {
                encodeLong(fi.length);
            }
        }
    }
    /**
     * The load request has only the path info; the Daemon replies with raw content and no header.
     */
    private void sendLoadRequest() throws IOException {
        writeByte(REM_REQ_LOAD_FILE); // send request
        sendPathInfo(m_remPath, m_pathBase);
    }
    /**
     * Streams the file to m_os in FILE_BUFF_LEN chunks with no response byte or length. If the
     * file cannot be opened, the exception leaves process without any message to the client.
     */
    private void doLoad() throws IOException {
        PathInfo pi = readPathInfo();
        String realPath = formPath(pi);
        setLocalPath(realPath);
        // The FileInfo result is not used here; the content is read directly from realPath.
        getFileInfo(realPath);
        Diagnostic.diag(Diagnostic.LOW, this, "RemoteFile:  to load [" + realPath + "].");
        FileInputStream fis = new FileInputStream(realPath);
        byte buffer[] = new byte[FILE_BUFF_LEN];
        int bytes_read = 0;
        while((bytes_read = fis.read(buffer)) != -1) {
            m_os.write(buffer, 0, bytes_read);
        }
        m_os.flush();
        fis.close();
        Diagnostic.diag(Diagnostic.LOW, this, "RemoteFile:  [" + realPath + "] loaded.");
    }
    /**
     * No waiting happens: the socket's input stream is handed over and the caller reads the raw
     * content from it.
     */
    private InputStream waitLoadContent() throws IOException {
        return m_is;
    }
    private BufferedReader waitLoadContentReader() throws IOException {
        return new BufferedReader(m_isr);
    }
    /**
     * The size is encoded as a long after the path info, the order in which doSave reads them.
     */
    private void sendSaveRequest(long size) throws IOException {
        writeByte(REM_REQ_SAVE_FILE); // send request
        sendPathInfo(m_remPath, m_pathBase);
        encodeLong(size);
    }
    /**
     * The only check is that the first response is REM_SAVE_FILE_START; any other byte aborts the
     * save with an IOException.
     */
    private byte waitSaveStart() throws IOException {
        byte response = waitResponse();
        if(response != REM_SAVE_FILE_START) {
            throw new IOException("waitSaveStart: response not REM_SAVE_FILE_START.");
        }
        return response;
    }
    /**
     * Writes the whole array; the length was already sent by sendSaveRequest, so the two must
     * match.
     */
    private void sendSaveContent(byte buffer[]) throws IOException {
        if(buffer == null) {
            throw new IOException("sendSaveContent: buffer is null");
        }
        m_os.write(buffer, 0, buffer.length);
        m_os.flush();
    }
    /**
     * Stops after size bytes. With size 10 and two full 8-byte reads, the total reaches 16,
     * bytes_read drops by 6 to 2, those 2 bytes are written and the loop ends. With size 0, one
     * chunk is read and 0 bytes are written.
     */
    private void sendSaveContent(InputStream is, long size) throws IOException {
        if(is == null) {
            throw new IllegalArgumentException("sendSaveContent: InputStream is null");
        }
        byte buffer[] = new byte[FILE_BUFF_LEN];
        int bytes_read = 0;
        long bytes_total = 0;
        while((bytes_read = is.read(buffer)) != -1) {
            bytes_total += bytes_read;
            if(bytes_total > size) {
                bytes_read -= (bytes_total - size);
            }
            m_os.write(buffer, 0, bytes_read);
            // no more than size bytes are sent
            if(bytes_total >= size) {
                break;
            }
        }
        m_os.flush();
    }
    /**
     * Appends ".temp" until the name is unused: if "a.txt.temp" exists, "a.txt.temp.temp" is tried
     * next.
     */
    private String makeTempFilePath(String orig_path) throws IOException {
        String tempPath = orig_path + ".temp";
        File tempFile = new File(tempPath);
        while(tempFile.exists()) {
            tempPath += ".temp";
            tempFile = new File(tempPath);
        }
        return tempPath;
    }
    /**
     * Receives content into a temporary file and only then moves it over the target, so a broken
     * transfer leaves the target as it was. Failures are reported to the client with
     * sendErrorMessage rather than thrown.
     */
    private void doSave() throws IOException {
        // create OS path
        String msg = null;
        String tempPath = null;
        try {
            PathInfo pi = readPathInfo();
            String realPath = formPath(pi);

            // read size
            long size = decodeLong();

            File saveFile = new File(realPath);
            // make temp file name
            tempPath = makeTempFilePath(realPath);
            File tempFile = new File(tempPath);

            Diagnostic.diag(Diagnostic.LOW, this, "RemoteFile:  to save [" + realPath + "].");

            // The start marker goes out only after the path and size have been read and a temp
            // name chosen; the client sends no content before seeing it.
            writeByte(REM_SAVE_FILE_START);

            // write content into temporary file
            FileOutputStream fos = new FileOutputStream(tempFile);
            byte buffer[] = new byte[FILE_BUFF_LEN];
            int bytes_read = 0;

            long bytes_total = 0;
            // Reading stops once size bytes have arrived or the stream ends; the client then waits
            // for a state byte, so no further bytes follow the content.
            while(bytes_total < size && (bytes_read = m_is.read(buffer)) != -1) {
                fos.write(buffer, 0, bytes_read);
                bytes_total += bytes_read;
                if(bytes_total >= size) {
                    break;    
                }
            }
            fos.flush();
            fos.close();
            // A short transfer becomes an IOException, which the catch below turns into an error
            // message; finally removes the partial temp file.
            if(bytes_total < size) {
                throw new IOException("connection closed before the whole content was received.");
            }

            // The Windows branch is chosen when os.name contains "Windows".
            boolean isWindows = false;
            String osName = System.getProperty("os.name");
            if (osName.indexOf("Windows") != -1){
                isWindows = true;
            }
            // rename temp
            if(!isWindows) { // if non-Windows OS
                tempFile.renameTo(saveFile);
                File testTemp = new File(tempPath);
                if(testTemp.exists() || !saveFile.exists()) {
                    testTemp.delete();
                    msg = "Daemon doSave: file rename failed.";
                    sendErrorMessage(msg);
                    return;
                }
            } else { // if Windows OS
                // The existing target is first moved to a backup name so the temp file can take
                // its place; the backup is restored if that second rename fails.
                File origFile = new File(realPath);
                // For a temp path "a.txt.temp" the backup is "a.txt.temp2"; a stale backup left
                // from before is deleted first.
                String backupPath = tempPath + "2";
                File backupFile = new File(backupPath);
                if(backupFile.exists()) {
                    backupFile.delete();
                    backupFile = new File(backupPath);
                }
                // backup existing file ( for Windows only )
                origFile.renameTo(backupFile);
                origFile = new File(realPath);
                // If the original is still there after the backup rename, the save stops with an
                // error and finally deletes the temp file.
                if(origFile.exists()) {
                    msg = "Daemon doSave: file rename failed.";
                    sendErrorMessage(msg);
                    return;
                }
                // rename temp
                tempFile.renameTo(origFile);
                File testTemp = new File(tempPath);
                if(testTemp.exists() || !saveFile.exists()) {
                    // The backup is moved back only when it exists and nothing took the original
                    // name.
                    if(backupFile.exists() && !origFile.exists()) {
                        backupFile.renameTo(origFile);
                    }
                    testTemp.delete();
                    msg = "Daemon doSave: file rename failed.";
                    sendErrorMessage(msg);
                    return;
                }
                // rename temp file succesful
                // delete backup
                if(backupFile.exists()) {
                    backupFile.delete();
                }
            }
            Diagnostic.diag(Diagnostic.LOW, this, "RemoteFile:  [" + realPath + "] saved.");
            sendSuccessState();
        } catch(IOException ex) {
            msg = "Daemon doSave: " + ex.getMessage();
            sendErrorMessage(msg);
            return;
        } finally {
            // delete temp if it exists
            if(tempPath != null) {
                File tempFile = new File(tempPath);
                if(tempFile.exists()) {
                    tempFile.delete();
                }
            }
        }
    }

    private void sendDeleteRequest() throws IOException {
        writeByte(REM_REQ_DELETE_FILE); // send request
        sendPathInfo(m_remPath, m_pathBase);
    }
    /**
     * File.delete returns false for a missing file or a non-empty directory, and either case is
     * reported as an error state.
     */
    private void doDelete() throws IOException {
        // create OS path
        PathInfo pi = readPathInfo();
        String realPath = formPath(pi);
        Diagnostic.diag(Diagnostic.LOW, this, "RemoteFile:  to delete [" + realPath + "].");
        File tmp = new File(realPath);
        if(!tmp.delete()) {
            String msg = "Daemon doDelete: file delete failed.";
            sendErrorMessage(msg);
            return;
        }
        sendSuccessState();
    }
    private void sendMkdirRequest() throws IOException {
        writeByte(REM_REQ_MAKE_DIR); // send request
        sendPathInfo(m_remPath, m_pathBase);
    }
    /**
     * File.mkdir fails when the parent is missing or the path already exists, and both cases give
     * an error state.
     */
    private void doMkdir() throws IOException {
        // create OS path
        PathInfo pi = readPathInfo();
        String realPath = formPath(pi);
        Diagnostic.diag(Diagnostic.LOW, this, "RemoteFile:  to mkdir [" + realPath + "].");
        File tmp = new File(realPath);
        if(!tmp.mkdir()) {
            String msg = "Daemon doMkdir: file mkdir failed.";
            sendErrorMessage(msg);
            return;
        }
        sendSuccessState();
    }
    private void sendMkdirsRequest() throws IOException {
        writeByte(REM_REQ_MAKE_DIRS); // send request
        sendPathInfo(m_remPath, m_pathBase);
    }
    /**
     * Unlike doMkdir, missing parents are created, but a path that already exists still yields
     * false and an error state.
     */
    private void doMkdirs() throws IOException {
        // create OS path
        PathInfo pi = readPathInfo();
        String realPath = formPath(pi);
        Diagnostic.diag(Diagnostic.LOW, this, "RemoteFile:  to mkdirs [" + realPath + "].");
        File tmp = new File(realPath);
        if(!tmp.mkdirs()) {
            String msg = "Daemon doMkdirs: file mkdirs failed.";
            sendErrorMessage(msg);
            return;
        }
        sendSuccessState();
    }
    /**
     * The source path info is followed by the destination path info, the order doRenameTo reads
     * them in.
     */
    private void sendRenameToRequest(String toPath, byte toBase) throws IOException {
        writeByte(REM_REQ_RENAME_FILE); // send request
        sendPathInfo(m_remPath, m_pathBase);
        sendPathInfo(toPath, toBase);
    }
    /**
     * Both path infos are read from the stream before any file is touched, so the stream stays in
     * step even when the rename fails.
     */
    private void doRenameTo() throws IOException {
        // create OS path
        PathInfo s_pi = readPathInfo();
        String srcPath = formPath(s_pi);
        PathInfo d_pi = readPathInfo();
        String destPath = formPath(d_pi);
        Diagnostic.diag(Diagnostic.LOW, this, "RemoteFile:  rename from [" + srcPath + "].");
        Diagnostic.diag(Diagnostic.LOW, this, "RemoteFile:  rename to   [" + destPath + "].");
        File srcF = new File(srcPath);
        File destF = new File(destPath);

        boolean isWindows = false;
        String osName = System.getProperty("os.name");
        if (osName.indexOf("Windows") != -1){
            isWindows = true;
        }

        // On Windows an existing destination is first moved to destPath + ".temp"; the source is
        // then renamed, and on failure that backup is moved back.
        if(isWindows) { // if Windows OS
            File destTemp = null;
            if(destF.exists()) {
                destTemp = new File(destPath + ".temp");
                if(destTemp.exists()) {
                    if(!destTemp.delete()) {
                        String msg = "Daemon doRenameTo: file renameTo failed due to unable to delete backup file.";
                        sendErrorMessage(msg);
                        return;
                    }
                    destTemp = new File(destPath + ".temp");
                }
                // When the destination cannot be moved aside, the error is reported and the source
                // and destination are left untouched.
                if(!destF.renameTo(destTemp)) {
                    String msg = "Daemon doRenameTo: file renameTo failed due to unable to backup file.";
                    sendErrorMessage(msg);
                    return;
                }
                // After a successful backup rename the destination normally no longer exists, so
                // this delete runs only if it is still there.
                if(destF.exists() && !destF.delete()) {
                    String msg = "Daemon doRenameTo: file renameTo failed due to unable to delete original file.";
                    sendErrorMessage(msg);
                    return;
                }
                destF = new File(destPath);
            }
            if(!srcF.renameTo(destF)) {
               if(destTemp != null && destTemp.exists()) {
                   destTemp.renameTo(destF);
               }
               String msg = "Daemon doRenameTo: file renameTo failed.";
               sendErrorMessage(msg);
               return;
            } else {
               if(destTemp != null && destTemp.exists()) {
                  destTemp.delete();
               }
               // After a successful rename the source name normally no longer exists, and the
               // result of this delete is ignored.
               srcF.delete();
            }
            sendSuccessState();
        } else { // non-Windows OS
            // Outside Windows only the renameTo result counts; whether an existing destination is
            // replaced depends on the platform's rename behavior.
            if(!srcF.renameTo(destF)) {
                String msg = "Daemon doRenameTo: file renameTo failed.";
                sendErrorMessage(msg);
                return;
            } else {
                sendSuccessState();
            }
        }
    }
}
