/*
 * Downloads a remote file into a partial file that can be resumed, and computes a SHA-256 hex
 * digest of a finished file. fetch is the retry loop: it first tries ContentParallel.fetch, and
 * when that returns false it falls back to fetchOnce, a single HTTP request that resumes with a
 * Range header. IO failures are retried with growing waits until MAX_RETRIES attempts pass without
 * 4 MiB of new data. The caller's AtomicBoolean is both the cancel flag and the key into
 * connections, so cancel() on another thread can disconnect the request in flight, and check()
 * turns the flag into an InterruptedIOException between steps.
 */
package br.com.prinelin.mobile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

final class ContentTransfer {
    static final int MAX_RETRIES = 5;
    /**
     * Keyed by the AtomicBoolean instance, since AtomicBoolean keeps Object identity equality;
     * fetchOnce adds its connection before connecting and removes only that same connection when
     * done.
     */
    static final ConcurrentHashMap<AtomicBoolean, HttpURLConnection> connections = new ConcurrentHashMap<>();

    static final class InvalidResponse extends IOException {
        InvalidResponse(String message) { super(message); }
    }

    interface Progress {
        void update(String phase, long done, long total) throws IOException;
        default void received(long bytes) {}
    }

    /**
     * The flag is set before disconnecting, so the read that fails because of the disconnect hits
     * check() and reports a pause instead of being retried.
     */
    static void cancel(AtomicBoolean cancel) {
        if (cancel == null) return;
        cancel.set(true);
        ContentParallel.disconnect(cancel);
        final HttpURLConnection connection = connections.get(cancel);
        if (connection != null) connection.disconnect();
    }

    /**
     * A thread interrupt counts as a cancel too, so the sleep loop in fetch can stop through the
     * interrupt flag.
     */
    static void check(AtomicBoolean cancel) throws InterruptedIOException {
        if (cancel.get() || Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Download pausado. Toque em Retomar para continuar.");
        }
    }

    /** Baixa retomando do arquivo parcial e tenta de novo, com espera crescente,
     *  após falhas de conexão. */
    static void fetch(URL url, File partial, long total, AtomicBoolean cancel, Progress progress)
        throws Exception {
        // last is the byte count at the most recent reset of stalled; a failure only clears the
        // counter after at least 4 MiB more are cached, so with MAX_RETRIES 5 the sixth failure in
        // a row without that much progress gives up.
        long last = ContentParallel.cached(partial, total);
        int stalled = 0;
        while (true) {
            check(cancel);
            try {
                if (!ContentParallel.fetch(url, partial, total, cancel, progress)) {
                    ContentParallel.clean(partial, total);
                    fetchOnce(url, partial, total, cancel, progress);
                    ContentParallel.clean(partial, total);
                }
                return;
            } catch (IOException e) {
                // Checked first so that errors caused by cancel() disconnecting the socket surface
                // as a pause, not as a retry.
                check(cancel);
                // These two mean the server refused or the resource is gone, so retrying cannot
                // help and the error goes straight to the caller.
                if (e instanceof InvalidResponse || e instanceof FileNotFoundException) {
                    throw e;
                }
                // Below 512 KiB free in the download folder, the failure is reported as full
                // storage instead of being retried.
                if (partial.getParentFile().getUsableSpace() < 512L * 1024L) {
                    throw new IOException("O armazenamento ficou cheio. Libere espaço e toque em Retomar.", e);
                }
                long done = ContentParallel.cached(partial, total);
                if (done - last >= 4L * 1024L * 1024L) { stalled = 0; last = done; }
                if (++stalled > MAX_RETRIES) {
                    throw new IOException("A conexão continua instável. Seu progresso foi salvo. Confira a rede e toque em Retomar. ("
                        + e.getClass().getSimpleName() + ")", e);
                }
                progress.update("retry:" + stalled, done, total);
                // The wait doubles and is capped: stalled 1 waits 1000 ms, 2 waits 2000, 3 waits
                // 4000, 4 waits 8000, and 5 waits 12000 instead of 16000.
                long wait = Math.min(12000L, 1000L << (stalled - 1));
                // Sleeping in steps of at most 200 ms lets a cancel stop the wait within about 200
                // ms.
                while (wait > 0) {
                    check(cancel);
                    long step = Math.min(200L, wait);
                    // Restoring the interrupt flag makes the check right after it throw, ending
                    // the wait.
                    try { Thread.sleep(step); } catch (InterruptedException interrupt) {
                        Thread.currentThread().interrupt();
                        check(cancel);
                    }
                    wait -= step;
                }
            }
        }
    }

    static void fetchOnce(URL url, File partial, long total, AtomicBoolean cancel, Progress progress)
        throws Exception {
        // The partial file's length is the resume offset; if it is longer than total it cannot be
        // valid, so it is deleted and the download starts over.
        long done = partial.isFile() ? partial.length() : 0L;
        if (done > total) {
            if (!partial.delete()) throw new IOException("Não foi possível reiniciar o arquivo");
            done = 0L;
        }
        progress.update("download", done, total);
        // The progress update goes out before this return, so an already-complete file still
        // reports done equal to total without opening a connection.
        if (done == total) return;
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Redirects are not followed, so a 3xx reply lands in the code-below-500 branch and
        // becomes an InvalidResponse.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(30000);
        // Identity encoding keeps the received byte count equal to the file size that the total
        // and Range checks rely on.
        connection.setRequestProperty("Accept-Encoding", "identity");
        if (done > 0) connection.setRequestProperty("Range", "bytes=" + done + "-");
        // Registered before getResponseCode so that cancel() can also abort a connect or header
        // wait.
        connections.put(cancel, connection);
        try {
            check(cancel);
            int code = connection.getResponseCode();
            // A 200 means the server ignored Range and is sending the whole body, so done resets
            // and the output below opens without append, overwriting the partial file.
            if (code == HttpURLConnection.HTTP_OK) {
                done = 0L;
            } else if (code != HttpURLConnection.HTTP_PARTIAL) {
                // 408, 429 and any 5xx are treated as temporary and thrown as a plain IOException
                // that fetch retries; any other code stops the download.
                if (code != 408 && code != 429 && code < 500) {
                    throw new InvalidResponse("O servidor recusou o download (" + code + "). Toque em Tentar novamente para conferir a versão.");
                }
                throw new IOException("Servidor temporariamente indisponível (" + code + ")");
            } else {
                // For done 1000 and total 5000 the header must start with "bytes 1000-" and end
                // with "/5000", such as "bytes 1000-4999/5000".
                String contentRange = connection.getHeaderField("Content-Range");
                String expected = "bytes " + done + "-";
                if (contentRange == null || !contentRange.startsWith(expected)
                    || !contentRange.endsWith("/" + total)) {
                    throw new InvalidResponse("O servidor não confirmou a retomada. Seu progresso foi mantido.");
                }
            }
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(partial, done > 0)) {
                byte[] buffer = new byte[131072];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    check(cancel);
                    done += read;
                    // Checked before writing, so bytes past total never reach the partial file.
                    if (done > total) throw new InvalidResponse("Tamanho de download inválido");
                    output.write(buffer, 0, read);
                    progress.received(read);
                    progress.update("download", done, total);
                }
                // Syncing makes sure the length read on the next resume matches data really on
                // disk.
                output.getFD().sync();
            }
            check(cancel);
            // A body that ended early throws a plain IOException, which fetch retries from the new
            // length.
            if (done != total) throw new IOException("Conexão interrompida. O download pode ser retomado.");
        } finally {
            // Two-argument remove leaves a connection that a later fetchOnce has since registered
            // under the same flag untouched.
            connections.remove(cancel, connection);
            connection.disconnect();
        }
    }

    /**
     * Progress is measured against the length taken before reading; the result is 64 lowercase hex
     * characters.
     */
    static String hash(File file, AtomicBoolean cancel, Progress progress) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        final long size = file.length();
        progress.update("verify", 0L, size);
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[256 * 1024];
            long done = 0L;
            int read;
            while ((read = input.read(buffer)) != -1) {
                check(cancel);
                digest.update(buffer, 0, read);
                done += read;
                progress.update("verify", done, size);
            }
        }
        StringBuilder result = new StringBuilder();
        // Masking with 255 formats each signed byte as its unsigned two-digit hex value.
        for (byte value : digest.digest()) result.append(String.format(Locale.ROOT, "%02x", value & 255));
        return result.toString();
    }
}
