/*
 * ensure forks a second JVM on main, with ROOT as the folder it serves. Every request then goes
 * through serve, which takes at most one line from the file's .fail queue via nextFault; nextFault
 * is synchronized so two parallel requests never take the same line. For example, a Range of
 * bytes=100- on a 1000-byte file gets a 206 response with Content-Range bytes 100-999/1000.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the game's content server (not rebuilt): serves the files of one folder over HTTPS
 * on 127.0.0.1:443 for both game-portal.example and content-host.example, answering a Range
 * request with 206 and an exact Content-Range. A test can queue faults for a file in a sibling
 * "NAME.fail" file, one per line and one per request: a status code, or "short" for a body cut in
 * half. It runs in its own JVM (see ensure) and exits when its parent's pipe closes.
 */
public final class ContentServer {
    public static final File ROOT = new File("target/content-root");
    static final File KEYSTORE = new File("target/stub-server.p12");
    static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    public static void main(String[] args) throws Exception {
        File root = new File(args[0]);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) { keys.load(in, "changeit".toCharArray()); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try { serve(root, exchange); } catch (Exception ended) { }
            exchange.close();
        });
        server.start();
        // The parent holds our standard input: when it ends, so does this server.
        while (System.in.read() != -1) { }
        System.exit(0);
    }

    static void serve(File root, HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        File file = new File(root, path);
        if (path.contains("..") || !file.isFile()) { exchange.sendResponseHeaders(404, -1); return; }
        String fault = nextFault(new File(file.getPath() + ".fail"));
        if (fault != null && !fault.equals("short")) { exchange.sendResponseHeaders(Integer.parseInt(fault), -1); return; }
        long total = file.length(), start = 0, end = total - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher matcher = range == null ? null : RANGE.matcher(range);
        boolean ranged = matcher != null && matcher.matches();
        if (ranged) {
            start = Long.parseLong(matcher.group(1));
            if (!matcher.group(2).isEmpty()) end = Math.min(end, Long.parseLong(matcher.group(2)));
            if (start > end) { exchange.sendResponseHeaders(416, -1); return; }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + total);
        }
        long length = end - start + 1;
        // A short body is sent chunked, so it ends cleanly after half of the bytes.
        long send = "short".equals(fault) ? length / 2 : length;
        exchange.sendResponseHeaders(ranged ? 206 : 200, send < length ? 0 : length);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[65536];
            for (int n; send > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, send))) > 0; send -= n) out.write(buffer, 0, n);
        }
    }

    static synchronized String nextFault(File faults) throws Exception {
        if (!faults.isFile()) return null;
        List<String> lines = new ArrayList<>(Files.readAllLines(faults.toPath(), StandardCharsets.UTF_8));
        if (lines.isEmpty()) return null;
        String next = lines.remove(0).trim();
        Files.write(faults.toPath(), lines, StandardCharsets.UTF_8);
        return next;
    }

    /** Starts the server in its own JVM unless one already answers on 127.0.0.1:443. */
    public static synchronized void ensure() throws Exception {
        if (answers()) return;
        ROOT.mkdirs();
        Process started = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", "target/test-classes", ContentServer.class.getName(), ROOT.getPath())
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
        for (int i = 0; i < 200 && !answers(); i++) Thread.sleep(50);
        if (!answers()) throw new IllegalStateException("content server did not start");
    }

    static boolean answers() {
        try (Socket socket = new Socket("127.0.0.1", 443)) { return true; } catch (Exception closed) { return false; }
    }
}
