// Stands in for the maker's server (issue 7): a plain file server on the JDK's own
// com.sun.net.httpserver, bound to 127.0.0.1 only, serving a data folder named at start. It
// computes nothing of the game's own: every answer is a file someone put in the folder.
//   GET  a ".php" endpoint answers the file of that name at the top of the folder (query and
//        path prefix such as "r/" or "f//" ignored); any other path answers the file at that
//        path below the folder (percent-decoded, empty segments dropped). "Range:
//        bytes=a-b" (also "a-" and "-n") answers 206 with Content-Range; a missing file 404.
//   POST stores the request body as "<that file>.post" (last one wins) and answers 200.
// Each request is printed. The port is the one setting shared with the BaseUtil stand-in, the
// system property lebian.server.port: start() sets it to the port bound, main() binds to it.
// With lebian.upload.port set, it also takes the package fingerprint upload on that port (plain
// TCP): a header line "len=..;md5=..;chid=..;uflag=..", answered "off=<bytes already held for
// that md5>"; what follows is appended to the file named by the md5 at the top of the folder.
//   java -Dlebian.server.port=PORT [-Dlebian.upload.port=PORT2] -cp target/test-classes com.galtenor.lebian.server.LocalServer DATA_DIR
package com.galtenor.lebian.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LocalServer {
    public static final String PORT_PROPERTY = "lebian.server.port";
    private static final String UPLOAD_PORT_PROPERTY = "lebian.upload.port";

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
    private static final Pattern UPLOAD_MD5 = Pattern.compile("(?:^|;)md5=(\\w+)(?:;|$)");

    private static HttpServer server;
    private static ExecutorService executor;
    private static ServerSocket uploads;

    private LocalServer() {
    }

    /**
     * Serves dataDir on 127.0.0.1:port (0 = any free port) and sets lebian.server.port to the
     * port bound, which it returns.
     */
    public static synchronized int start(File dataDir, int port) throws IOException {
        if (server != null) {
            throw new IllegalStateException("already started");
        }
        final File root = dataDir.getCanonicalFile();
        if (!root.isDirectory()) {
            throw new IOException("not a folder: " + root);
        }
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        s.createContext("/", exchange -> handle(root, exchange));
        executor = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "LocalServer");
            t.setDaemon(true);
            return t;
        });
        s.setExecutor(executor);
        s.start();
        server = s;
        int bound = s.getAddress().getPort();
        System.setProperty(PORT_PROPERTY, String.valueOf(bound));
        Integer uploadPort = Integer.getInteger(UPLOAD_PORT_PROPERTY);
        if (uploadPort != null) {
            uploads = new ServerSocket(uploadPort, 5, InetAddress.getByName("127.0.0.1"));
            System.setProperty(UPLOAD_PORT_PROPERTY, String.valueOf(uploads.getLocalPort()));
            ServerSocket listening = uploads;
            executor.execute(() -> {
                while (!listening.isClosed()) {
                    try {
                        Socket socket = listening.accept();
                        executor.execute(() -> upload(root, socket));
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            });
        }
        return bound;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            if (uploads != null) {
                try {
                    uploads.close();
                } catch (IOException e) {
                    // already closed
                }
                uploads = null;
            }
            executor.shutdownNow();
            server = null;
            executor = null;
        }
    }

    public static void main(String[] args) throws IOException {
        String port = System.getProperty(PORT_PROPERTY);
        if (args.length != 1 || port == null) {
            System.err.println("usage: java -D" + PORT_PROPERTY + "=PORT -cp ... "
                    + LocalServer.class.getName() + " DATA_DIR");
            System.exit(2);
        }
        int bound = start(new File(args[0]), Integer.parseInt(port.trim()));
        System.out.println("LocalServer: serving " + new File(args[0]).getCanonicalPath()
                + " on http://127.0.0.1:" + bound + "/"
                + (uploads != null ? ", uploads on 127.0.0.1:" + uploads.getLocalPort() : ""));
        // The server's dispatcher thread keeps the process running until it is stopped.
    }

    private static void handle(File root, HttpExchange exchange) {
        String method = exchange.getRequestMethod();
        String range = exchange.getRequestHeaders().getFirst("Range");
        int status = 500;
        try {
            File file = fileFor(root, exchange.getRequestURI().getPath());
            if (file == null) {
                status = 403;
                exchange.sendResponseHeaders(status, -1);
            } else if ("POST".equals(method)) {
                status = store(exchange, new File(file.getPath() + ".post"));
            } else if ("GET".equals(method) || "HEAD".equals(method)) {
                status = serve(exchange, file, range, "HEAD".equals(method));
            } else {
                status = 405;
                exchange.sendResponseHeaders(status, -1);
            }
        } catch (Exception e) {
            System.out.println("LocalServer: " + e);
        } finally {
            exchange.close();
        }
        System.out.println("LocalServer: " + method + " " + exchange.getRequestURI()
                + (range != null ? " [" + range + "]" : "") + " -> " + status);
    }

    /** The file a (decoded) path names, or null for a path that would leave the folder. */
    private static File fileFor(File root, String path) {
        List<String> segments = new ArrayList<>();
        for (String segment : (path == null ? "" : path).split("/")) {
            if (segment.isEmpty()) {
                continue;
            }
            if (segment.equals(".") || segment.equals("..") || segment.contains("\\")) {
                return null;
            }
            segments.add(segment);
        }
        if (segments.isEmpty()) {
            return root;
        }
        String last = segments.get(segments.size() - 1);
        if (last.endsWith(".php")) {
            return new File(root, last);
        }
        return new File(root, String.join(File.separator, segments));
    }

    private static int serve(HttpExchange exchange, File file, String range, boolean head)
            throws IOException {
        Headers headers = exchange.getResponseHeaders();
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return 404;
        }
        long total = file.length();
        long start = 0;
        long end = total - 1;
        int status = 200;
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
            if (m.group(1).isEmpty()) {
                start = Math.max(0, total - Long.parseLong(m.group(2)));
            } else {
                start = Long.parseLong(m.group(1));
                if (!m.group(2).isEmpty()) {
                    end = Math.min(Long.parseLong(m.group(2)), total - 1);
                }
            }
            if (start >= total || start > end) {
                headers.set("Content-Range", "bytes */" + total);
                exchange.sendResponseHeaders(416, -1);
                return 416;
            }
            status = 206;
            headers.set("Content-Range", "bytes " + start + "-" + end + "/" + total);
        }
        long length = end - start + 1;
        headers.set("Accept-Ranges", "bytes");
        headers.set("Content-Type", file.getName().endsWith(".php")
                ? "text/xml; charset=utf-8" : "application/octet-stream");
        if (head) {
            headers.set("Content-Length", String.valueOf(length));
            exchange.sendResponseHeaders(status, -1);
            return status;
        }
        exchange.sendResponseHeaders(status, length > 0 ? length : -1);
        if (length > 0) {
            try (RandomAccessFile in = new RandomAccessFile(file, "r");
                 OutputStream out = exchange.getResponseBody()) {
                in.seek(start);
                byte[] buffer = new byte[64 * 1024];
                long left = length;
                while (left > 0) {
                    int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                    if (n < 0) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    left -= n;
                }
            }
        }
        return status;
    }

    private static int store(HttpExchange exchange, File target) throws IOException {
        File parent = target.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        // Written beside the target and moved in whole, so a reader never sees a partial body.
        File part = new File(target.getPath() + ".part");
        try (InputStream in = exchange.getRequestBody();
             OutputStream out = new FileOutputStream(part)) {
            in.transferTo(out);
        }
        Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        exchange.sendResponseHeaders(200, -1);
        return 200;
    }

    /**
     * One upload: the header line, the reply with the bytes already held for its md5, then the
     * data appended to that file until the sender half-closes.
     */
    private static void upload(File root, Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
                if (c != '\r') {
                    line.write(c);
                }
            }
            String header = line.toString(StandardCharsets.UTF_8);
            Matcher md5 = UPLOAD_MD5.matcher(header);
            if (!md5.find()) {
                System.out.println("LocalServer: upload refused, header \"" + header + "\"");
                return;
            }
            File file = new File(root, md5.group(1));
            long held = file.length();
            s.getOutputStream().write(("off=" + held + "\r\n").getBytes(StandardCharsets.US_ASCII));
            s.getOutputStream().flush();
            long received;
            try (OutputStream out = new FileOutputStream(file, true)) {
                received = in.transferTo(out);
            }
            System.out.println("LocalServer: upload \"" + header + "\" from offset " + held + ": "
                    + received + " bytes received, " + file.length() + " held in " + file.getName());
        } catch (IOException e) {
            System.out.println("LocalServer: upload " + e);
        }
    }
}
