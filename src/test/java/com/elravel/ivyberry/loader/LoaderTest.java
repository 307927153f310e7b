/*
 * Runs the loader end to end against a local HTTP update site, started as a separate java process
 * from stubs/UpdateServer.java. The site folder, user home and compiled StubApplication jar live
 * in temporary folders. Most tests start Loader.main in a child process whose user.home is the
 * temporary home, read its merged output until an expected line appears, and check files under
 * home/.elravel/<cacheName>/. A few tests drive Loader.main, CacheFetcher or LoaderFrame inside
 * this JVM, with this class's main as the application so its arguments can be read from appArgs.
 * The server process is killed after each test.
 */
package com.elravel.ivyberry.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.swing.JLabel;
import javax.swing.UIManager;
import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Drives Loader.main against the update-site stand-in (stubs/UpdateServer.java) on 127.0.0.1.
public class LoaderTest {
    /**
     * The running JVM's own launcher, so child processes, including the source launch of the
     * server, use the same Java.
     */
    private static final String JAVA = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    /**
     * Filled by main below when the loader starts this class inside the test JVM; only in-process
     * tests can read it.
     */
    private static String[] appArgs;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File site;
    private File home;
    private int port;
    private Process server;
    /**
     * Appended by the collector thread while tests read it, hence a synchronized StringBuffer;
     * cleared to check a single start's requests.
     */
    private final StringBuffer serverLog = new StringBuffer();

    // Stand-in main class for starts inside this JVM.
    public static void main(String[] args) {
        appArgs = args;
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.destroyForcibly();
        }
    }

    // A site holding code/app.jar (stubs/StubApplication) and code/notes.txt, served on a free port.
    private void startSite() throws Exception {
        site = tmp.newFolder("site");
        home = tmp.newFolder("home");
        File classes = tmp.newFolder("classes");
        // Compiles the application class with the system compiler, which needs a JDK, and packs it
        // as code/app.jar.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-d", classes.getPath(), "stubs/StubApplication.java"));
        new File(site, "code").mkdirs();
        JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(site, "code/app.jar")));
        jar.putNextEntry(new ZipEntry("StubApplication.class"));
        jar.write(Files.readAllBytes(new File(classes, "StubApplication.class").toPath()));
        jar.close();
        write("code/notes.txt", "first");
        // Port 0 lets the system choose a free port; the socket is closed at once so the server
        // process can bind that number.
        ServerSocket socket = new ServerSocket(0);
        port = socket.getLocalPort();
        socket.close();
        server = new ProcessBuilder(JAVA, "stubs/UpdateServer.java", String.valueOf(port), site.getPath())
                .redirectErrorStream(true).start();
        collect(server, serverLog);
        waitFor(server, serverLog, "Update site on");
    }

    private void write(String name, String text) throws IOException {
        Files.write(new File(site, name).toPath(), text.getBytes());
    }

    private String url() {
        return "http://127.0.0.1:" + port + "/";
    }

    /**
     * Reads the output on its own thread until the process ends, so the child never blocks on a
     * full pipe and tests can search the text while it runs.
     */
    private static void collect(final Process p, final StringBuffer out) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
                    for (String line; (line = r.readLine()) != null; ) {
                        out.append(line).append('\n');
                    }
                } catch (IOException ignored) {
                }
            }
        }).start();
    }

    /**
     * Polls every 100 ms for up to 60 seconds. If the process has already exited, a 200 ms pause
     * lets the collector take its last lines before the final check, whose failure message is the
     * whole output.
     */
    private static void waitFor(Process p, StringBuffer out, String text) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (out.indexOf(text) < 0 && System.currentTimeMillis() < end) {
            if (p.waitFor(100, TimeUnit.MILLISECONDS)) {
                Thread.sleep(200);
                break;
            }
        }
        assertTrue(out.toString(), out.indexOf(text) >= 0);
    }

    // Starts the loader as its own process; this test class is on its class path.
    private Process loader(boolean display, String... args) throws Exception {
        // The class path holds the loader's classes, the org.jdesktop.layout library and the test
        // classes, so LoaderTest can also serve as the main class.
        String cp = path(Loader.class) + File.pathSeparator + path(org.jdesktop.layout.GroupLayout.class)
                + File.pathSeparator + path(LoaderTest.class);
        List<String> cmd = new ArrayList<String>(Arrays.asList(JAVA, "-Duser.home=" + home, "-cp", cp,
                Loader.class.getName()));
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        // Without DISPLAY, AWT on X11 systems runs headless and JOptionPane throws, so the loader
        // prints its fallback text instead.
        if (!display) {
            pb.environment().remove("DISPLAY");
        }
        return pb.start();
    }

    // Starts the loader and returns what it printed once it shows `until`.
    private String start(String until, boolean display, String... args) throws Exception {
        Process p = loader(display, args);
        StringBuffer out = new StringBuffer();
        collect(p, out);
        try {
            waitFor(p, out, until);
        } finally {
            // Killed in any case, since an error path may sit at a modal dialog and never exit.
            p.destroyForcibly();
        }
        return out.toString();
    }

    private static String path(Class<?> c) throws Exception {
        return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    }

    private String flagsStart(String name) throws Exception {
        return start("StubApplication started", true, "-cachename", name, "-cacheurl", url(),
                "-mainclass", "StubApplication", "-arguments", "one", "two words");
    }

    private String read(String path) throws IOException {
        // The tests expect cached files under home/.elravel/<cacheName>/, so flag starts put code
        // in .elravel/app/code.
        return new String(Files.readAllBytes(new File(home, ".elravel/" + path).toPath()));
    }

    @Test
    public void flagsStartUnpacksCodeAndRunsMainClass() throws Exception {
        startSite();
        String out = flagsStart("app");
        assertTrue(out, out.contains("StubApplication started with [one, two words]"));
        assertEquals("first", read("app/code/notes.txt"));
        assertTrue(new File(home, ".elravel/app/code/app.jar").isFile());

        // The loader ends once an application's main returns.
        Process p = loader(true, "-cachename", "returns", "-cacheurl", url(), "-mainclass", LoaderTest.class.getName(),
                "-arguments");
        collect(p, new StringBuffer());
        boolean ended = p.waitFor(60, TimeUnit.SECONDS);
        p.destroyForcibly();
        assertTrue(ended);
    }

    @Test
    public void configStartUsesConfigAndKeepsIt() throws Exception {
        startSite();
        write("app.cfg", "cacheName\ncfgapp\ncacheUrl\n" + url() + "\nmainClass\nStubApplication\n"
                + "argLength\n2\narg0\nfirst arg\narg1\nsecond\n");
        String out = start("StubApplication started", true, "-configurl", url() + "app.cfg");
        assertTrue(out, out.contains("started with [first arg, second]"));
        assertTrue(new File(home, ".elravel/cfgapp/code/app.jar").isFile());

        // With the config gone the download fails, so the second start must use the copy saved by
        // the first.
        new File(site, "app.cfg").delete();
        out = start("StubApplication started", true, "-configurl", url() + "app.cfg");
        assertTrue(out, out.contains("Using cached config file for " + url() + "app.cfg"));
        assertTrue(out, out.contains("started with [first arg, second]"));
    }

    @Test
    public void updateFetchesOnlyTheChangedFile() throws Exception {
        startSite();
        flagsStart("app");
        write("code/notes.txt", "second");
        serverLog.setLength(0);
        flagsStart("app");
        // Site files sorted by path give code/app.jar id 0 and code/notes.txt id 1. The second
        // start therefore reads the crc and index again and fetches only 1.agf, the changed notes.
        assertEquals("200 /maincrc.agf\n200 /mainindex.agf\n200 /1.agf\n", serverLog.toString());
        assertEquals("second", read("app/code/notes.txt"));

        // A failed download leaves the worker serving the requests after it.
        System.setProperty("user.home", home.getPath());
        final List<Exception> errors = new Vector<Exception>();
        CacheFetcher cf = new CacheFetcher("worker", url(), new ExceptionHandler() {
            public void handleError(Exception ex) {
                errors.add(ex);
            }
        });
        cf.init(0);
        // Asking for maincrc.agf makes the server republish without app.jar, so notes.txt becomes
        // id 0 and 1.agf answers 404, while cf keeps the index it read in init.
        new File(site, "code/app.jar").delete();
        new URL(url() + "maincrc.agf").openStream().close();
        ResourceRequest missing = cf.requestEntry(1);
        ResourceRequest later = cf.requestEntry(0);
        // Waits up to 10 seconds for the later request. The test expects it ready, the missing one
        // not ready, and exactly one error reported.
        for (int i = 0; i < 100 && !later.isReady(); i++) {
            Thread.sleep(100);
        }
        assertTrue(later.isReady());
        assertFalse(missing.isReady());
        assertEquals(1, errors.size());
    }

    @Test
    public void offlineStartRunsFromCache() throws Exception {
        startSite();
        flagsStart("app");
        server.destroyForcibly().waitFor();
        String out = flagsStart("app");
        assertTrue(out, out.contains("Error connecting to update server."));
        assertTrue(out, out.contains("StubApplication started with [one, two words]"));
    }

    @Test
    public void downloadShowsTitleAndProgressText() throws Exception {
        startSite();
        write("app.cfg", "cacheName\nframeapp\ncacheUrl\n" + url() + "\nmainClass\n" + LoaderTest.class.getName()
                + "\nloaderTitle\nTest Title\narguments\na b\n");
        System.setProperty("user.home", home.getPath());
        // Runs in this JVM and returns once LoaderTest.main has returned; the arguments come from
        // splitting "a b".
        Loader.main(new String[]{"-configurl", url() + "app.cfg"});
        assertEquals(Arrays.asList("a", "b"), Arrays.asList(appArgs));
        LoaderFrame frame = null;
        for (Frame f : Frame.getFrames()) {
            if (f instanceof LoaderFrame && "Test Title".equals(f.getTitle())) {
                frame = (LoaderFrame) f;
            }
        }
        // Both entries are new to the frameapp cache, so the last text shows the second of two;
        // dispose has already hidden the frame.
        assertEquals("Downloading update (2 of 2) ...", label(frame.getContentPane()).getText());
        assertFalse(frame.isVisible());
        frame.dispose();
    }

    private static JLabel label(Container c) {
        for (Component child : c.getComponents()) {
            JLabel found = child instanceof JLabel ? (JLabel) child
                    : child instanceof Container ? label((Container) child) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void failuresEndInTheirMessages() throws Exception {
        startSite();
        // Each start waits for one failure message. bad.cfg lacks mainClass, so the configuration
        // check fails, and NoSuchClass cannot be loaded. With the server gone, the never-filled
        // "none" cache cannot be downloaded. No arguments and no DISPLAY print the headless
        // fallback.
        write("bad.cfg", "cacheName\nbad\ncacheUrl\n" + url() + "\n");
        start("Invalid application configuration.", true, "-configurl", url() + "bad.cfg");
        start("Error starting the application.", true, "-cachename", "app", "-cacheurl", url(),
                "-mainclass", "NoSuchClass", "-arguments");
        server.destroyForcibly().waitFor();
        start("Error downloading application.", true, "-cachename", "none", "-cacheurl", url(),
                "-mainclass", "StubApplication", "-arguments");
        start("No arguments specified.", false);
    }

    @Test
    public void loaderFrameMainShowsNimbusWindow() throws Exception {
        new LoaderFrame().main();
        // An empty task run through invokeAndWait lets events queued earlier, such as any posted
        // by main, finish before the checks.
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
        assertEquals("Nimbus", UIManager.getLookAndFeel().getName());
        // The test expects main to leave exactly one visible LoaderFrame, which is disposed here.
        int shown = 0;
        for (Frame f : Frame.getFrames()) {
            if (f instanceof LoaderFrame && f.isVisible()) {
                shown++;
                f.dispose();
            }
        }
        assertEquals(1, shown);
    }
}
