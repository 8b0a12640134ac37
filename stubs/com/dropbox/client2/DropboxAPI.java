// Stand-in for the Dropbox Core SDK client: the account's files live in a local folder, named by
// the system property "dropbox.stub.root" (default: <java.io.tmpdir>/dropbox-stub), and Dropbox
// paths such as "/" or "/contact_x.vcf" map below that folder.
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DropboxAPI<SESS_T extends Session> {

    /** Called while a file is written, with the bytes so far and the expected total. */
    public static abstract class ProgressListener {
        public abstract void onProgress(long bytes, long total);
    }

    /** A file or folder in the account. */
    public static class Entry {
        public String path;
        public String size;
        public long bytes;
        public String modified;
        public boolean isDir;
        public List<Entry> contents;

        /** The last segment of the path ("" for the root). */
        public String fileName() {
            int slash = path.lastIndexOf('/');
            return slash < 0 ? path : path.substring(slash + 1);
        }
    }

    /** A stream over a file's contents. */
    public static class DropboxInputStream extends FilterInputStream {
        public DropboxInputStream(InputStream in) {
            super(in);
        }
    }

    private final SESS_T session;

    public DropboxAPI(SESS_T session) {
        this.session = session;
    }

    public SESS_T getSession() {
        return session;
    }

    /**
     * Describes the file or folder at the path. For a folder with list true, contents holds its
     * entries sorted by name, at most fileLimit of them when fileLimit is positive. The hash and
     * rev are not used.
     */
    public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev)
            throws DropboxException {
        checkLinked();
        File file = toLocalFile(path);
        if (!file.exists()) {
            throw new DropboxException("Not found: " + path);
        }
        String dropboxPath = toDropboxPath(file);
        Entry entry = makeEntry(file, dropboxPath);
        if (entry.isDir && list) {
            File[] children = file.listFiles();
            if (children == null) {
                throw new DropboxException("Cannot list folder: " + path);
            }
            Arrays.sort(children, (a, b) -> a.getName().compareTo(b.getName()));
            String prefix = dropboxPath.endsWith("/") ? dropboxPath : dropboxPath + "/";
            entry.contents = new ArrayList<Entry>();
            for (File child : children) {
                if (fileLimit > 0 && entry.contents.size() >= fileLimit) {
                    break;
                }
                entry.contents.add(makeEntry(child, prefix + child.getName()));
            }
        }
        return entry;
    }

    /** Opens the file at the path for reading. The rev is not used. */
    public DropboxInputStream getFileStream(String path, String rev) throws DropboxException {
        checkLinked();
        File file = toLocalFile(path);
        if (!file.isFile()) {
            throw new DropboxException("No such file: " + path);
        }
        try {
            return new DropboxInputStream(new FileInputStream(file));
        } catch (IOException e) {
            throw new DropboxException(e);
        }
    }

    /**
     * Writes the stream into the file at the path, replacing a file of the same name. The
     * listener, if not null, hears the bytes written so far against length.
     */
    public Entry putFileOverwrite(String path, InputStream is, long length,
            ProgressListener listener) throws DropboxException {
        checkLinked();
        File file = toLocalFile(path);
        if (file.isDirectory()) {
            throw new DropboxException("A folder is at: " + path);
        }
        File parent = file.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new DropboxException("Cannot create folder for: " + path);
        }
        long written = 0;
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = is.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                written += count;
                if (listener != null) {
                    listener.onProgress(written, length);
                }
            }
        } catch (IOException e) {
            throw new DropboxException(e);
        }
        return makeEntry(file, toDropboxPath(file));
    }

    private void checkLinked() throws DropboxException {
        if (session == null || !session.isLinked()) {
            throw new DropboxException("Session is not linked");
        }
    }

    private static File root() throws DropboxException {
        String name = System.getProperty("dropbox.stub.root");
        File root = name != null ? new File(name)
                : new File(System.getProperty("java.io.tmpdir"), "dropbox-stub");
        if (!root.isDirectory() && !root.mkdirs()) {
            throw new DropboxException("Cannot create folder: " + root);
        }
        try {
            return root.getCanonicalFile();
        } catch (IOException e) {
            throw new DropboxException(e);
        }
    }

    /** Maps a Dropbox path below the root folder, refusing paths that leave it. */
    private static File toLocalFile(String path) throws DropboxException {
        if (path == null) {
            throw new DropboxException("No path given");
        }
        File root = root();
        for (String part : path.split("[/\\\\]")) {
            if (part.equals("..")) {
                throw new DropboxException("Path leaves the account: " + path);
            }
        }
        String relative = path.replaceFirst("^/+", "");
        File file = relative.isEmpty() ? root : new File(root, relative);
        try {
            file = file.getCanonicalFile();
        } catch (IOException e) {
            throw new DropboxException(e);
        }
        if (!file.equals(root) && !file.getPath().startsWith(root.getPath() + File.separator)) {
            throw new DropboxException("Path leaves the account: " + path);
        }
        return file;
    }

    /** The Dropbox path ("/a/b") of a file below the root folder. */
    private static String toDropboxPath(File file) throws DropboxException {
        String rootPath = root().getPath();
        String relative = file.getPath().substring(rootPath.length()).replace(File.separatorChar, '/');
        return relative.isEmpty() ? "/" : relative;
    }

    private static Entry makeEntry(File file, String dropboxPath) {
        Entry entry = new Entry();
        entry.path = dropboxPath;
        entry.isDir = file.isDirectory();
        entry.bytes = entry.isDir ? 0 : file.length();
        entry.size = humanSize(entry.bytes);
        entry.modified = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US)
                .format(new Date(file.lastModified()));
        return entry;
    }

    /** For example "532 bytes", "1.2 KB" or "3.4 MB". */
    private static String humanSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " bytes";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes;
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }
}
