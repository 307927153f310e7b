/*
 * Stand-in for the loader's update site, not part of the loader: a small HTTP server
 * on 127.0.0.1 that publishes every file under FOLDER as maincrc.agf, mainindex.agf
 * and N.agf, and serves any other path as the file under FOLDER.
 * Start: java stubs/UpdateServer.java PORT FOLDER
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.GZIPOutputStream;

public class UpdateServer {
    private final Path folder;
    private List<byte[]> packed = new ArrayList<byte[]>();
    private byte[] index = new byte[0];

    UpdateServer(Path folder) {
        this.folder = folder;
    }

    public static void main(String[] args) throws Exception {
        UpdateServer site = new UpdateServer(Paths.get(args[1]).toAbsolutePath().normalize());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", site::handle);
        server.start();
        System.out.println("Update site on http://127.0.0.1:" + args[0] + "/ for " + site.folder);
    }

    // Gzips every file under the folder and writes the index: id, path, md5 of the gzip.
    private synchronized void publish() throws Exception {
        List<Path> files;
        try (Stream<Path> walk = Files.walk(folder)) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        List<byte[]> gz = new ArrayList<byte[]>();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int id = 0; id < files.size(); id++) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream zip = new GZIPOutputStream(zipped)) {
                zip.write(Files.readAllBytes(files.get(id)));
            }
            gz.add(zipped.toByteArray());
            String path = "/" + folder.relativize(files.get(id)).toString().replace('\\', '/');
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(zipped.toByteArray())) {
                hex.append(String.format("%02x", b));
            }
            out.writeInt(id);
            writeBytes(out, path.getBytes("UTF-8"));
            writeBytes(out, hex.toString().getBytes("UTF-8"));
        }
        packed = gz;
        index = bytes.toByteArray();
    }

    private static void writeBytes(DataOutputStream out, byte[] b) throws IOException {
        out.writeInt(b.length);
        out.write(b);
    }

    private synchronized byte[] answer(String name) throws Exception {
        if (name.equals("maincrc.agf")) {
            publish();
            CRC32 crc = new CRC32();
            crc.update(index);
            return String.valueOf(crc.getValue()).getBytes("UTF-8");
        }
        if (name.equals("mainindex.agf")) {
            return index;
        }
        if (name.matches("\\d+\\.agf") && Integer.parseInt(name.substring(0, name.length() - 4)) < packed.size()) {
            return packed.get(Integer.parseInt(name.substring(0, name.length() - 4)));
        }
        Path file = folder.resolve(name).normalize();
        return file.startsWith(folder) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] body;
        try {
            body = answer(ex.getRequestURI().getPath().substring(1));
        } catch (Exception e) {
            throw new IOException(e);
        }
        int code = body == null ? 404 : 200;
        if (body == null) {
            body = "Not found".getBytes("UTF-8");
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
        System.out.println(code + " " + ex.getRequestURI().getPath());
    }
}
