/*
 * Keeps a local cache of numbered resources under the user's home directory and downloads missing
 * ones from a base URL on a background daemon thread. initialize must run first: it loads the main
 * index into an array keyed by index, deletes cached files whose md5 no longer matches, builds the
 * path-to-index map and starts the worker. requestFile then hands out Download objects, marking
 * them cached at once if the file exists or queuing them. doWork drains that queue one file per
 * pass and sets each Download's cached path when done, while progress goes as a percentage to an
 * optional Hasher listener.
 */
package com.elravel.ivyberry.loader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.zip.GZIPInputStream;

public final class Fetcher extends Task {
    private final String baseUrl;
    private final File cacheDir;
    /**
     * Queue shared between callers of requestFile and the worker thread running doWork.
     */
    private final ConcurrentLinkedQueue<Download> pending;
    private Map<String, Integer> indexMap;
    private IndexEntry[] entries;
    private int progress;
    private Hasher progressListener;

    public Fetcher(String strCacheName, String strBaseUrl, ErrorListener listener) {
        this(strCacheName, strBaseUrl, listener, false);
    }

    private Fetcher(String strCacheName, String strBaseUrl, ErrorListener listener, boolean unusedFlag) {
        super(listener);
        if (!strBaseUrl.endsWith("/"))
            strBaseUrl += "/";
        cacheDir = new File(System.getProperty("user.home") + File.separator + ".elravel" + File.separator
                + strCacheName);
        if (!cacheDir.exists())
            cacheDir.mkdirs();
        baseUrl = strBaseUrl;
        pending = new ConcurrentLinkedQueue<Download>();
    }

    /**
     * The crc file is always downloaded again; the main index is fetched only when the crc
     * contents differ from the previous copy or the index file is missing, and a missing old crc
     * file counts as empty.
     */
    public final void fetchMainIndex() throws IOException {
        String oldCrcData = "";
        try {
            oldCrcData = new String(readCached("maincrc.agf", false));
        } catch (FileNotFoundException ignored) {
        }
        downloadFile("maincrc.agf");
        String newCrcData = new String(readCached("maincrc.agf", false));
        File mainIndex = new File(cacheDir.getAbsolutePath() + File.separator + "mainindex.agf");

        if ((!newCrcData.equals(oldCrcData)) || (!mainIndex.exists()))
            downloadFile("mainindex.agf");
    }

    public final void initialize(boolean verify) throws IOException {
        boolean refreshIndex = false;
        if (refreshIndex)
            fetchMainIndex();
        long v = 0L;
        List<IndexEntry> entryList = Download
                .readIndex(cacheDir.getAbsolutePath() + File.separator + "mainindex.agf");
        entries = new IndexEntry[entryList.size()];
        for (IndexEntry e : entryList) {
            // Entries are stored at their own index, so indexes must lie between 0 and the entry
            // count minus one or this throws.
            entries[e.index] = e;
            String filePath = pathFor(e.index);
            File file = new File(filePath);

            // Cached files whose md5 no longer matches the index are discarded
            if (file.exists()) {
                FileInputStream fis = new FileInputStream(filePath);
                byte[] fileData = new byte[fis.available()];
                fis.read(fileData);
                fis.close();

                // The lowercase hex md5 of the file is compared with the digest bytes taken as a
                // string, so the index must store the digest as hex text.
                if (!new String(Hasher.hexDigest(fileData, "md5").getBytes())
                        .equals(new String(e.digest))) {
                    file.delete();
                }
            }
        }
        if (v != 0L)
            try {
                Thread.sleep(v);
            } catch (Exception ignored) {
            }
        // indexMap is set only after the array is filled, and requestFile treats it as the sign
        // that initialization finished.
        indexMap = Download.indexByUrl(entryList);
        // A daemon thread lets the JVM exit even though doWork never returns.
        Thread worker = new Thread(this);
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * For example "12.agf" becomes the base URL plus "12.agf" and is saved as "12.agf" in the
     * cache directory; a name ending in a slash throws.
     */
    private void downloadFile(String url) throws IOException {
        url = baseUrl + url;
        int i = url.lastIndexOf('/');
        if ((i < 0) || (i >= url.length() - 1))
            throw new RuntimeException("Bad URL");

        download(url, url.substring(i + 1));
    }


    private void download(String url, String filename) throws IOException {
        URL remoteUrl = new URL(url);
        URLConnection urlconn = remoteUrl.openConnection();

        int filesize = urlconn.getContentLength();
        int downloaded = 0;
        int byteRead;

        InputStream is = urlconn.getInputStream();

        FileOutputStream fos = new FileOutputStream(cacheDir.getAbsolutePath() + File.separator + filename);

        byte[] data = new byte[1024];

        while ((byteRead = is.read(data)) > 0) {
            downloaded += byteRead;
            // For example 512 of 2048 bytes gives 25.
            progress = (int) (((double) downloaded / filesize) * 100);

            if (progressListener != null) {
                progressListener.setProgress(progress);
            }

            fos.write(data, 0, byteRead);
        }

        is.close();
        fos.flush();
        fos.close();
    }

    public final void setListener(Hasher h) {
        progressListener = h;
    }

    /**
     * Plain files are read to exactly their on-disk length; gzip files are inflated until the
     * stream reports no more bytes, since the inflated size is not known in advance.
     */
    protected final byte[] readCached(String filename, boolean isGzip) throws IOException {
        InputStream is = new FileInputStream(cacheDir.getAbsolutePath() + File.separator + filename);
        if (isGzip)
            is = new GZIPInputStream(is);

        if (!isGzip) {
            File file = new File(cacheDir.getAbsolutePath() + File.separator + filename);

            byte[] data = new byte[(int) file.length()];
            int off = 0;
            int read = 0;
            while ((off < data.length) && ((read = is.read(data, off, data.length - off)) >= 0))
                off += read;
            if (off < data.length)
                throw new IOException("Could not completely read file " + file.getName());
            is.close();
            return data;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int read = 0;
        while ((read = is.read(buf)) > 0) {
            baos.write(buf, 0, read);
        }
        baos.flush();
        baos.close();
        is.close();
        return baos.toByteArray();
    }

    public final Download requestFile(Integer i) throws FileNotFoundException {
        if (indexMap == null)
            throw new RuntimeException("Fetcher is not done initilizing.");
        // Null, -1 and indexes past the array end are reported as FileNotFoundException.
        if ((i == null) || (i == -1) || (i >= entries.length))
            throw new FileNotFoundException();

        IndexEntry e = entries[i.intValue()];

        // Returning the queued Download for the same index keeps one resource from being queued
        // twice.
        for (Download dl : pending) {
            if (dl.entry.index == i.intValue()) {
                return dl;
            }
        }
        Download dl = new Download(this, e);
        String filePath = pathFor(i.intValue());
        File file = new File(filePath);
        // A file already on disk needs no download, so the Download is marked cached without
        // entering the queue.
        if (file.exists()) {
            dl.setCachedPath(filePath);
            return dl;
        }
        pending.add(dl);
        return dl;
    }

    private String pathFor(int i) {
        return cacheDir.getAbsolutePath() + File.separator + String.valueOf(i) + ".agf";
    }

    public final String getCachePath() {
        return cacheDir.getAbsolutePath() + File.separator;
    }

    @Override
    public final void doWork() throws IOException {
        // Takes at most one queued item per pass and then sleeps a second, so downloads run one
        // after another; an IOException from downloadFile ends the loop and reaches the
        // ErrorListener through Task.run.
        while (true) {
            if (pending.peek() != null) {
                Download download = pending.poll();
                int id = download.entry.index;
                if (id != -1) {
                    downloadFile(String.valueOf(id) + ".agf");
                    download.setCachedPath(pathFor(download.entry.index));
                }
                progress = 0;
            }
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException ignored) {
            }
        }
    }

    public final List<IndexEntry> findEntries(String prefix) {
        List<IndexEntry> entries = new ArrayList<IndexEntry>();
        // Matches on the start of the path, e.g. prefix "img/" picks every entry whose path begins
        // with it; null array slots are skipped.
        for (int i = 0; i < this.entries.length; i++) {
            IndexEntry e = this.entries[i];
            if (e != null)
                if (e.path.startsWith(prefix)) {
                    entries.add(e);
                }
        }
        return entries;
    }
}
