/*
 * Starts an application whose code lives on an update server. main takes launch values from flags
 * or from a downloaded key/value config, and has a Fetcher refresh its cache from the server's
 * index. It waits while each entry under the code prefix is cached and a LoaderFrame shows
 * progress, then writes those entries to the cache's code folder. Finally it calls the named
 * class's main through a URLClassLoader over the written jars. Errors go through showError, which
 * can print, alert and exit. The Loader instance is passed to each helper it creates, and run
 * repeats the sequence with CacheFetcher, PropertyMap and a fixed /code/ prefix.
 */
package com.elravel.ivyberry.loader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

/**
 * Implements both callback interfaces so one instance can be passed to the download helpers;
 * onError ends the process, while handleError reports and returns.
 */
public class Loader implements ErrorListener, ExceptionHandler {
    /**
     * Prints msg to standard output and the stack trace to standard error. showAlert adds a
     * dialog, and exit ends the JVM with status 1, so code after a call with exit set never runs.
     */
    private static void showError(Exception ex, String msg, boolean showAlert, boolean exit) {
        System.out.println(msg);
        ex.printStackTrace();
        System.out.println("");
        if (showAlert)
            try {
                // Fallback text built from the exception type, for example "Sorry, an IOException
                // occured."; a non-empty msg replaces it.
                String alertMsg = "Sorry, an " + ex.getClass().getSimpleName() + " occured.";
                if (msg != null && !msg.equalsIgnoreCase(""))
                    alertMsg = msg;
                // A failure to show the dialog, such as when there is no display, is swallowed so
                // the exit below still happens.
                JOptionPane.showMessageDialog(null, alertMsg, "Error",
                        JOptionPane.ERROR_MESSAGE);
            } catch (Exception ignored) {
            }
        if (exit)
            System.exit(1);
    }

    /**
     * Every error reported here is fatal: a dialog, then exit with status 1.
     */
    public final void onError(Exception e) {
        showError(e, "Error processing updates.", true, true);
    }

    /**
     * Prints the trace and alerts but does not exit, so loading carries on after the reported
     * failure.
     */
    @Override
    public final void handleError(Exception ex) {
        ex.printStackTrace();
        JOptionPane.showMessageDialog(null, "Sorry, an " + ex.getClass().getSimpleName() + " occured while loading.",
                "Error", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Runs the launch in a fixed order: settle launch values, refresh the cache, wait for code
     * downloads, unpack, start the class. Each fatal step calls showError with exit set, so later
     * steps can assume earlier ones succeeded.
     */
    public static void main(String[] args) {
        String configUrl = null;
        String cacheName = "";
        String cacheUrl = "";
        String mainClass = "";
        if (args.length > 0) {
            /*
             * Parameters come either from separate flags (-cachename,
             * -cacheurl, -mainclass, then -arguments followed by the
             * application's own arguments) or from a config file given with
             * -configurl. The config file holds alternating key and value
             * lines (cacheName, cacheUrl, mainClass, arguments, loaderTitle,
             * codePrefix, argLength, arg0, arg1, ...).
             */
            int argSize = args.length;
            // Flags match case-insensitively, and each value flag takes the next element, so one
            // given as the last element throws ArrayIndexOutOfBoundsException. Parsing stops at
            // -arguments; everything after it belongs to the application.
            for (int i = 0; i < args.length; i++) {
                String arg = args[i];
                if (arg.equalsIgnoreCase("-configurl")) {
                    // There is no continue here, but of the later tests only the -arguments one
                    // applies, and it continues the loop for "-configurl".
                    configUrl = args[(i + 1)];
                    i++;
                }
                if (arg.equalsIgnoreCase("-cachename")) {
                    cacheName = args[(i + 1)];
                    i++;
                    continue;
                }
                if (arg.equalsIgnoreCase("-cacheurl")) {
                    cacheUrl = args[(i + 1)];
                    i++;
                    continue;
                }
                if (arg.equalsIgnoreCase("-mainclass")) {
                    mainClass = args[(i + 1)];
                    i++;
                    continue;
                }
                if (!arg.equalsIgnoreCase("-arguments")) {
                    continue;
                }
                // argSize becomes the index of the first application argument. For -cachename app
                // -cacheurl U -mainclass M -arguments one "two words", -arguments is at 6, so
                // argSize is 7 and arguments is [one, two words]. Without -arguments, argSize
                // stays args.length and arguments is empty.
                argSize = i + 1;
                break;
            }
            String[] arguments = new String[args.length - argSize];
            for (int i = 0; i < arguments.length; i++) {
                arguments[i] = args[(argSize + i)];
            }
            Loader loader = new Loader();
            
            // These defaults hold unless the config supplies values; flags alone cannot set the
            // title or the code prefix.
            String loaderTitle = "Loader";
            String codePrefix = "/code/";
            if (configUrl != null) {
                byte[] configBytes = configUrl.getBytes();
                // The Hasher.sha1 tag of the URL's bytes names the saved config file, so each
                // config URL gets its own file in the "loader" cache; this Fetcher is used only
                // for its cache path.
                String configTag = Hasher.sha1(configBytes);
                Fetcher loaderFetcher = new Fetcher("loader", "", loader);
                ConfigMap configMap = new ConfigMap();
                File confFile = new File(loaderFetcher.getCachePath() + configTag);
                // Downloads first and saves the raw bytes before parsing, so a later start can
                // reuse them when the server cannot be reached.
                try {
                    URL confUrl = new URL(configUrl);
                    InputStream confStream = confUrl.openStream();
                    byte[] bytes = Download.readStream(confStream);
                    confStream.close();
                    String confString = new String(bytes);
                    Download.writeFile(confFile, bytes);
                    configMap = ConfigMap.parse(confString, "\n");
                } catch (Exception ex) {
                    showError(ex, "Error downloading application configuration.",
                            false, false);
                    // Falls back to the saved copy when one exists, and a read failure there is
                    // fatal. With no saved copy, configMap stays empty, its keys come back null
                    // (as ConfigAndIndexTest expects of getValue), and the check below ends the
                    // run.
                    if (confFile.exists()) {
                        try {
                            String confString = new String(Download.readFile(confFile));
                            configMap = ConfigMap.parse(confString, "\n");
                        } catch (IOException exx) {
                            showError(exx,
                                    "Error downloading application configuration.", true, true);
                        }
                        System.out.println(
                                "Using cached config file for " + configUrl);
                    }
                }
                // Config values replace the flag values outright, even when a key is absent.
                cacheName = configMap.getValue("cacheName");
                cacheUrl = configMap.getValue("cacheUrl");
                mainClass = configMap.getValue("mainClass");
                String argumentsString = configMap.getValue("arguments");
                String titleString = configMap.getValue("loaderTitle");
                codePrefix = configMap.getValue("codePrefix");
                if (codePrefix == null) {
                    codePrefix = "/code/";
                }
                
                int argLength;
                if (titleString != null && !titleString.equalsIgnoreCase("")) {
                    loaderTitle = titleString;
                }

                // A single arguments line is split on single spaces, so "a b" gives [a, b], and
                // two spaces in a row leave an empty element between them.
                if (argumentsString != null && !argumentsString.equalsIgnoreCase("")) {
                    arguments = argumentsString.split(" ");
                }
                // A non-zero argLength overrides that split, and each argN line is one whole
                // argument. So argLength 2 with arg0 "first arg" and arg1 "second" gives [first
                // arg, second]. An absent argN leaves null in its slot, and getInt gives 0 for a
                // missing key, per ConfigAndIndexTest.
                if ((argLength = configMap.getInt("argLength")) != 0) {
                    arguments = new String[argLength];
                    for (int j = 0; j < arguments.length; j++)
                        arguments[j] = configMap.getValue("arg" + j);
                }
            }
            // Flag values start as empty strings, so only config values can be null here;
            // showError exits, so nothing below sees a null.
            if (cacheName == null || cacheUrl == null || mainClass == null) {
                showError(new IllegalArgumentException(),
                        "Invalid application configuration.", true, true);
            }
            Fetcher dlmgr = new Fetcher(cacheName, cacheUrl, loader);
            LoaderFrame lf = new LoaderFrame();
            lf.setTitle(loaderTitle);
            List<IndexEntry> codeEntries;
            // Failure to reach the server is only printed, so initialize can still work from an
            // earlier cache; LoaderTest expects an offline start to run this way.
            try {
                dlmgr.fetchMainIndex();
            } catch (Exception ex) {
                showError(ex, "Error connecting to update server.", false, false);
            }
            // When initialize fails, a FileNotFoundException is reported as a download failure and
            // anything else as an update check failure; both are fatal.
            try {
                dlmgr.initialize(false);
            } catch (FileNotFoundException ex) {
                showError(ex, "Error downloading application.", true, true);
            } catch (Exception ex) {
                showError(ex, "Error checking for updates.", true, true);
            }
            codeEntries = dlmgr.findEntries(codePrefix);
            // fnum counts every code entry from 1, cached or not. With two entries where only the
            // second is new, the text reads "Downloading update (2 of 2) ...".
            int fnum = 1;
            try {
                for (IndexEntry ie : codeEntries) {
                    Download dl = dlmgr.requestFile(ie.index);
                    // Only an uncached entry shows the frame and installs a new Hasher listener
                    // bound to it. The loop then polls every 200 ms, with no time limit, until the
                    // entry is cached.
                    if (!dl.isCached()) {
                        lf.setVisible(true);
                        lf.setText("Downloading update (" + fnum + " of " + codeEntries.size() + ")" + " ...");
                        dlmgr.setListener(new Hasher(loader, lf));
                        while (!dl.isCached()) {
                            try {
                                Thread.sleep(200);
                            } catch (Exception ignored) {
                            }
                        }
                        fnum++;
                        continue;
                    }
                    fnum++;
                }
            } catch (Exception ex) {
                showError(ex, "Error downloading updates.", true, true);
            }
            // Disposed whether or not it was ever shown.
            lf.dispose();
            // Code is unpacked into the code folder under the Fetcher's cache path, which is
            // created if missing.
            String codeDir = dlmgr.getCachePath() + "code" + File.separator;
            File codeFile = new File(codeDir);
            if (!codeFile.exists()) {
                codeFile.mkdirs();
            }
            List<URL> jarUrls = new ArrayList<URL>();
            try {
                for (IndexEntry ie : codeEntries) {
                    // Turns an index path into a local one. With prefix /code/, "/code/lib/a.jar"
                    // becomes "lib/a.jar", then "lib\a.jar" on Windows. Pattern.quote and
                    // quoteReplacement keep '/' and a backslash separator literal in the regex
                    // call.
                    String name = ie.path.substring(codePrefix.length(), ie.path.length());
                    name = name.replaceAll(Pattern.quote("/"), Matcher.quoteReplacement(File.separator));
                    File file = new File(codeDir + name);
                    // Canonical paths catch entries such as /code/../x that resolve outside the
                    // code folder; the IOException makes the whole load fatal rather than skipping
                    // the entry.
                    if (!file.getCanonicalPath().startsWith(codeFile.getCanonicalPath() + File.separator)) {
                        throw new IOException("Invalid code entry path: " + ie.path);
                    }
                    File parent = file.getParentFile();
                    if (!parent.exists()) {
                        parent.mkdirs();
                    }
                    // Every code entry is cached after the wait loop, so this reads stored data;
                    // the file is rewritten on every start.
                    Download dl = dlmgr.requestFile(ie.index);
                    Download.writeFile(file, dl.getData());
                    // Only .jar entries join the class path; other files, such as text resources,
                    // are just written out.
                    if (ie.path.endsWith(".jar")) {
                        jarUrls.add(file.toURI().toURL());
                    }
                }
            } catch (Exception ex) {
                showError(ex, "Error loading application code.", true, true);
            }
            // The parent is the loader's own class loader, so classes it can already see are
            // resolved there first.
            ClassLoader classLoader = URLClassLoader
                    .newInstance(jarUrls.toArray(new URL[0]), loader.getClass().getClassLoader());
            try {
                // getJarPath returns null when the class is not in a jar, and Properties rejects a
                // null value with NullPointerException. That exception is swallowed, so the launch
                // goes on without the property.
                System.getProperties().setProperty("com.elravel.loaderjar", loader.getJarPath());
            } catch (Exception ignored) {
            }
            try {
                // A missing class makes loadClass throw ClassNotFoundException, which ends in the
                // start error below.
                Class<?> appClass = classLoader.loadClass(mainClass);
                if (appClass == null) {
                    System.out.println("Cannot find class.");
                }
                // main must be declared on the class itself, not inherited. The array is wrapped
                // in Object[] so invoke passes it as one argument instead of spreading it. An
                // exception from the application's main arrives as InvocationTargetException and
                // is fatal.
                Method mainMethod = appClass.getDeclaredMethod("main", new Class[]{String[].class});
                mainMethod.invoke(null, new Object[]{arguments});
            } catch (Exception ex) {
                showError(ex, "Error starting the application.", true, true);
            }
        } else {
            // With no arguments, the loader alerts, or prints when no dialog can be shown, and
            // exits with status 0.
            try {
                JOptionPane.showMessageDialog(null,
                        "Please launch the loader from the included launch file.", "Error", JOptionPane.ERROR_MESSAGE);
            } catch (Exception exx) {
                System.out.println("No arguments specified.");
            }
            System.exit(0);
        }
    }

    // Directory holding the jar this class was loaded from, or null if it cannot be determined.
    private String getJarPath() {
        try {
            String path = getClass().getName();
            String rsrcPath = '/' + path.replace('.', '/') + ".class";
            URL url = getClass().getResource(rsrcPath);
            String jarPath = url.toString();
            jarPath = jarPath.replace('/', File.separatorChar);
            // Traced for a Unix jar: "jar:file:/home/u/loader.jar!/com/..." is cut after ".jar" to
            // "jar:file:/home/u/loader.jar". The last ':' is the one after "file", and starting
            // one character before it leaves "e:/home/u/loader.jar".
            jarPath = jarPath.substring(0, jarPath.indexOf(".jar") + 4);
            jarPath = jarPath.substring(jarPath.lastIndexOf(':') - 1);
            // Keeping up to the last separator gives "e:/home/u/", and the check below strips "e:"
            // to leave "/home/u/". On Windows the last ':' follows the drive letter, so
            // "C:\apps\loader.jar" becomes "C:\apps\" with nothing to strip.
            jarPath = jarPath.substring(0, jarPath.lastIndexOf(File.separatorChar) + 1);
            if (jarPath.startsWith("e:")) {
                jarPath = jarPath.substring(2);
            }
            return jarPath;
        } catch (Exception e) {
            // Reached, for example, for a class loaded from a directory. With no ".jar" in the URL
            // the cut keeps "fil", which has no ':', so substring(-2) throws.
            return null;
        }
    }

    /**
     * Compares and downloads the changes, then runs the main class.
     */
    private void run(String configUrl, String cacheName, String cacheUrl, String mainClass, String[] arguments) {
        // Follows the same steps as main with fewer fallbacks: no saved config, a fixed /code/
        // prefix, and entries outside the code folder skipped. Every exception is caught at the
        // end, which alerts and exits with status 1.
        try {
            /*
             * If a config url is given, we download the config and use it instead of the
             * command line values. The format is alternating lines of a key and its value.
             */
            String title = "Loader";

            if (configUrl != null) {
                URL url = new URL(configUrl);
                InputStream is = url.openStream();
                byte[] configData = ProgressListener.readAll(is);
                is.close();
                PropertyMap config = PropertyMap.parse(new String(configData), "\n");
                cacheName = config.getProperty("cacheName");
                cacheUrl = config.getProperty("cacheUrl");
                mainClass = config.getProperty("mainClass");
                String argumentsString = config.getProperty("arguments");
                String titleString = config.getProperty("loaderTitle");

                if (titleString != null && !titleString.equalsIgnoreCase("")) {
                    title = titleString;
                }
                if (argumentsString != null && !argumentsString.equalsIgnoreCase("")) {
                    arguments = argumentsString.split(" ");
                }
                // A non-numeric argLength throws NumberFormatException and ends the run; an empty
                // or absent one means 0 and keeps the split arguments.
                String strLength = config.getProperty("argLength");
                Integer length = strLength != null && !strLength.equalsIgnoreCase("") ?
                                                 Integer.parseInt(strLength) : null;
                int argLength = length == null ? 0 : length.intValue();
                if (argLength != 0) {
                    arguments = new String[argLength];
                    for (int i = 0; i < argLength; ++i)
                        arguments[i] = config.getProperty("arg" + i);
                }
            }

            // Initialize the cache, download any new files.
            CacheFetcher cf = new CacheFetcher(cacheName, cacheUrl, this);
            LoaderFrame frame = new LoaderFrame();
            frame.setTitle(title);
            cf.init(0);
            List<IndexEntry> list = cf.listEntries("/code/");
            int i = 1;
            // i counts every entry, as fnum does in main; each uncached entry shows the frame and
            // is polled every 200 ms until ready.
            for (IndexEntry e : list) {
                ResourceRequest request = cf.requestEntry(e.index);
                if (!request.isReady()) {
                    frame.setVisible(true);
                    frame.setText("Downloading update (" + i + " of " + list.size() + ") ...");
                    cf.setListener(new ProgressListener(this, frame));
                    while (!request.isReady()) {
                        try {
                            Thread.sleep(200);
                        } catch (Exception ex) {}
                    }
                }
                ++i;
            }
            frame.dispose();

            // Unpack the downloaded files to the directory for loading.
            String codeDir = cf.getDirectory() + "code" + File.separator;
            File file = new File(codeDir);
            if (!file.exists()) {
                file.mkdirs();
            }
            List<URL> jarUrls = new ArrayList<URL>();
            for (IndexEntry e : list) {
                // Get the real path to the file; converting the index path which uses '/'
                // to it's local system's path.
                String path = e.path.substring("/code/".length(), e.path.length());
                path = path.replaceAll(Pattern.quote("/"), Matcher.quoteReplacement(File.separator));
                file = new File(codeDir + path);
                // An entry resolving outside the code folder is skipped here, where main treats it
                // as fatal.
                if (!isInsideDirectory(new File(codeDir), file)) {
                    continue;
                }
                File folder = file.getParentFile();
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                byte[] data = cf.requestEntry(e.index).getData();
                // A failed write is ignored, and a .jar entry is still added to the class path
                // below.
                try {
                    FileOutputStream out = new FileOutputStream(file);
                    out.write(data);
                    out.flush();
                    out.close();
                } catch (Exception ex) {}
                if (e.path.endsWith(".jar")) {
                    jarUrls.add(file.toURI().toURL());
                }
            }

            // Load the unpacked jars and run the main class.
            ClassLoader loader = URLClassLoader.newInstance(jarUrls.toArray(new URL[0]),
                        getClass().getClassLoader());

            try {
                // getJarDirectory derives the same value as getJarPath; a null result makes
                // setProperty throw, and that exception is ignored.
                String loaderDir = getJarDirectory();
                System.getProperties().setProperty("com.elravel.loaderjar", loaderDir);
            } catch (Exception ex) {}

            Class gameClass = loader.loadClass(mainClass);
            if (gameClass == null) {
                System.out.println("Cannot find class.");
            }
            Method mainMethod = gameClass.getDeclaredMethod("main", String[].class);
            mainMethod.invoke(null, new Object[] { arguments });

        } catch (Exception ex) {
            ex.printStackTrace();
            try {
                JOptionPane.showMessageDialog(null, "Sorry, an " + ex.getClass().getSimpleName() + " occured.",
                        "Error", JOptionPane.ERROR_MESSAGE);
            } catch (Exception ignored) {
            }
            System.exit(1);
        }
    }

    // Returns whether the given file lies within the given directory.
    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        // The trailing separator stops sibling prefixes from matching: with base /c/code,
        // "/c/codeX/a.jar" starts with "/c/code" but not "/c/code/". The directory itself does not
        // count as inside.
        String basePath = directory.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

    // Returns the directory of the jar which this application is running from.
    private String getJarDirectory() {
        try {
            // Same steps and worked example as getJarPath, including stripping "e:" from Unix file
            // URLs.
            String classLoc = this.getClass().getName().replace('.', '/');
            String clazzPath = this.getClass().getResource("/" + classLoc + ".class").toString();
            clazzPath = clazzPath.replace('/', File.separatorChar);
            clazzPath = clazzPath.substring(0, clazzPath.indexOf(".jar") + 4);
            clazzPath = clazzPath.substring(clazzPath.lastIndexOf(':') - 1);
            clazzPath = clazzPath.substring(0, clazzPath.lastIndexOf(File.separatorChar) + 1);
            if (clazzPath.startsWith("e:")) {
                clazzPath = clazzPath.substring(2);
            }
            return clazzPath;
        } catch (Exception ex) {
            return null;
        }
    }
}
