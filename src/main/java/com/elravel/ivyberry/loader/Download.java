/*
 * Represents one indexed resource that the Fetcher serves from its disk cache, and supplies static
 * helpers to read streams and files and to parse the binary main index. A Download counts as
 * cached once a non-null path is set. The Fetcher sets it either at once, when the file already
 * exists, or from its worker thread after downloading. getData then reads the gzipped cached copy
 * back through the Fetcher.
 */
package com.elravel.ivyberry.loader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Download {
    private Fetcher fetcher;
    /**
     * Volatile because the Fetcher's worker thread sets it while other threads call isCached.
     */
    private volatile String cachedPath;
    public IndexEntry entry;

    public static byte[] readStream(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] data = new byte[4096];
        int read = 0;
        while ((read = is.read(data)) >= 0)
            bos.write(data, 0, read);
        return bos.toByteArray();
    }

    public static byte[] readFile(File file) throws IOException {
        InputStream is = new FileInputStream(file);
        byte[] data = new byte[(int) file.length()];
        int off = 0, read = 0;
        // Reads until the buffer sized from file.length() is full; a stream that ends early leaves
        // off short and raises IOException.
        while ((off < data.length) && ((read = is.read(data, off, data.length - off)) >= 0))
            off += read;
        if (off < data.length)
            throw new IOException("Could not completely read file " + file.getName());
        is.close();
        return data;
    }

    public static void writeFile(File f, byte[] data) {
        try {
            FileOutputStream fos = new FileOutputStream(f);
            fos.write(data);
            fos.flush();
            fos.close();
        } catch (Exception ignored) {
        }
    }

    protected Download(Fetcher fetcher, IndexEntry entry) {
        this.fetcher = fetcher;
        this.entry = entry;
    }

    public boolean isCached() {
        if (cachedPath != null) {
            return true;
        }
        return false;
    }

    public byte[] getData() throws IOException {
        if (!isCached()) {
            throw new FileNotFoundException();
        }
        // The cached file is named by entry index, e.g. index 7 reads "7.agf", and is inflated as
        // gzip.
        return fetcher.readCached(entry.index + ".agf", true);
    }

    protected void setCachedPath(String path) {
        cachedPath = path;
    }

    public static Map<String, Integer> indexByUrl(Collection<IndexEntry> entries) {
        Map<String, Integer> result = new HashMap<String, Integer>();
        for (IndexEntry entry : entries) {
            // A path that repeats in the entries keeps the index of the last one.
            result.put(entry.path, entry.index);
        }
        return result;
    }

    public static List<IndexEntry> readIndex(String indexFile) throws IOException {
        List<IndexEntry> result = new ArrayList<IndexEntry>();
        FileInputStream fis = new FileInputStream(indexFile);
        byte[] data = new byte[fis.available()];
        fis.read(data);
        fis.close();
        PacketBuffer gp = new PacketBuffer(data);
        // Each record is an int index, a length-prefixed path string and a length-prefixed digest,
        // read until no bytes remain.
        while (gp.remaining() > 0) {
            IndexEntry e = new IndexEntry(gp.readInt(), gp.readString(), gp.readBytes());
            result.add(e);
        }
        return result;
    }

    public Download() {
    }
}
