/*
 * Installs game content from a zip archive into a "data" folder under a root directory. It works
 * through a "data-staging" folder and, for full installs, a "data-retired" folder that lets the
 * previous tree be restored. A full install extracts every entry into staging, checks the size and
 * two required files, writes the metadata file, then swaps staging into place by renames. Patch
 * installs first check that the active tree matches a base hash, then move the staged files over
 * the active ones. Each entry point calls recover and clears staging first, and all deletion goes
 * through remove.
 */
package br.com.prinelin.mobile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

final class ContentFiles {
    /**
     * Goes through remove, so the same guard that limits deletion to the work folders under root
     * applies here.
     */
    static void clearStaging(File root) throws Exception {
        remove(root, new File(root, "data-staging"));
    }

    /**
     * Rejects empty, absolute, backslash, colon and NUL names and any "." or ".." segment. Names
     * ending in "/" pass as directories; other names pass only with a listed extension or as the
     * exact path profile/sequence.bin. Example: "fonts/A.TTF" gives ".ttf" after lowercasing and
     * passes, while "a/../b.txt" fails on its segment.
     */
    static boolean safe(String name) {
        if (name.isEmpty() || name.startsWith("/") || name.contains("\\") || name.contains(":") ||
            name.indexOf('\0') >= 0) return false;
        for (String piece : name.split("/")) if (piece.equals("..") || piece.equals(".")) return false;
        if (name.endsWith("/")) return true;
        int dot = name.lastIndexOf('.');
        String extension = dot < 0 ? "" : name.substring(dot).toLowerCase(Locale.ROOT);
        return Arrays.asList(".txt", ".json", ".mp3", ".mse", ".snd", ".ttf", ".glb", ".png", ".jpg",
            ".argb", ".ref", ".atr", ".raw", ".wtr", ".mde", ".msf").contains(extension) ||
            name.equals("profile/sequence.bin");
    }

    /**
     * Restores the previous tree when an install was interrupted between retiring the active data and
     * activating the staged one.
     */
    static void recover(File root) throws Exception {
        File active = new File(root, "data");
        File retired = new File(root, "data-retired");
        // Only the state where data is missing but data-retired survives is repaired; every other
        // combination is left as it is.
        if (active.exists() || !retired.exists()) return;
        if (!retired.renameTo(active))
            throw new IOException("Não foi possível recuperar os arquivos anteriores");
    }

    /**
     * Takes the directory holding "data", not "data" itself. Any read or parse failure, including
     * a missing metadata file, yields the empty string.
     */
    static String installedSha(File files) {
        try {
            JSONObject metadata = new JSONObject(new String(
                Files.readAllBytes(new File(new File(files, "data"),
                ".armageddon-content.json").toPath()), "UTF-8"));
            return metadata.optString("sha256", "");
        } catch (Exception ignored) { return ""; }
    }

    /**
     * Same install with a progress callback that ignores every update.
     */
    static void install(File archive, File root, long expectedBytes, String sha) throws Exception {
        install(archive, root, expectedBytes, sha, (phase, done, total) -> {
        });
    }

    static void install(File archive, File root, long expectedBytes, String sha,
        ContentTransfer.Progress progress) throws Exception {
        recover(root);
        File staging = new File(root, "data-staging");
        File retired = new File(root, "data-retired");
        File active = new File(root, "data");
        // A leftover staging tree from an earlier attempt is erased first, so a false mkdirs means
        // the folder really could not be created.
        remove(root, staging);
        if (!staging.mkdirs()) throw new IOException("Não foi possível preparar os arquivos");
        // 1 << 17 gives a 131072-byte read buffer.
        byte[] buffer = new byte[1 << 17];
        Set<String> names = new HashSet<>();
        long total = 0;
        int entries = 0;
        progress.update("install", total, expectedBytes);
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(archive))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                String name = entry.getName();
                // Because of short-circuiting, the entry counter only advances for names that are
                // safe and not yet seen; any duplicate name or the 100001st entry aborts.
                if (!safe(name) || !names.add(name) || ++entries > 100000)
                    throw new IOException("Arquivo de conteúdo inválido");
                File target = new File(staging, name);
                // Catches paths that escape staging through existing links even after safe()
                // passed. The appended separator stops a sibling such as "data-staging2" from
                // matching the prefix.
                if (!target.getCanonicalPath().startsWith(staging.getCanonicalPath() + File.separator))
                    throw new IOException("Caminho inválido");
                if (entry.isDirectory()) {
                    if (!target.isDirectory() && !target.mkdirs())
                        throw new IOException("Pasta inválida");
                    continue;
                }
                File parent = target.getParentFile();
                if (!parent.isDirectory() && !parent.mkdirs())
                    throw new IOException("Não foi possível criar pasta");
                long file = 0;
                try (FileOutputStream out = new FileOutputStream(target)) {
                    for (int n; (n = in.read(buffer)) != -1;) {
                        total += n;
                        file += n;
                        // The check runs before the write, so the chunk that crosses a limit is
                        // never written. 512L << 20 is 536870912 bytes per file.
                        if (total > expectedBytes || file > 512L << 20)
                            throw new IOException("Conteúdo maior que o informado");
                        progress.update("install", total, expectedBytes);
                        out.write(buffer, 0, n);
                    }
                }
                in.closeEntry();
            }
        }
        // The byte count must equal the declared size exactly, not just stay under it.
        if (total != expectedBytes || !new File(staging, "fonts/tahoma.ttf").isFile() ||
            !new File(staging, "text/item_table.txt").isFile())
            throw new IOException("O conteúdo está incompleto");
        // The hash is written and synced inside staging before the swap, so the tree that becomes
        // active already carries it.
        try (FileOutputStream out = new FileOutputStream(new File(staging,
            ".armageddon-content.json"))) {
            out.write(sha.getBytes("UTF-8"));
            out.getFD().sync();
        }
        progress.update("install", expectedBytes, expectedBytes);
        // A stale retired tree would make the rename of active fail, so it is cleared first.
        remove(root, retired);
        boolean hadActive = active.exists();
        // If the process stops between these two renames, data is missing and data-retired
        // remains, which is the state recover restores on the next call.
        if (hadActive && !active.renameTo(retired))
            throw new IOException("Não foi possível preparar a atualização");
        if (!staging.renameTo(active)) {
            // Puts the old tree back when activation fails, so a failed swap leaves data as it
            // was.
            if (hadActive) retired.renameTo(active);
            throw new IOException("Não foi possível ativar os arquivos");
        }
        // The retired tree is erased only once the new tree is active.
        remove(root, retired);
    }

    /**
     * Overlays the archive's files on the existing tree instead of replacing it. Unlike a full
     * install, the two required files are not checked in staging, since they already exist in the
     * active tree.
     */
    static void installPatch(File archive, File root, long expectedBytes, String baseSha,
        String sha, ContentTransfer.Progress progress) throws Exception {
        recover(root);
        File active = new File(root, "data");
        // Checked before extraction, so a mismatched base fails before any work is done.
        verifyBase(active, baseSha);
        File staging = new File(root, "data-staging");
        remove(root, staging);
        if (!staging.mkdirs()) throw new IOException("Não foi possível preparar a atualização");
        byte[] buffer = new byte[1 << 17];
        Set<String> names = new HashSet<>();
        long total = 0;
        int entries = 0;
        progress.update("install", total, expectedBytes);
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(archive))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                String name = entry.getName();
                if (!safe(name) || !names.add(name) || ++entries > 100000)
                    throw new IOException("Pacote de correção inválido");
                File target = new File(staging, name);
                if (!target.getCanonicalPath().startsWith(staging.getCanonicalPath() + File.separator))
                    throw new IOException("Caminho inválido");
                if (entry.isDirectory()) {
                    if (!target.isDirectory() && !target.mkdirs())
                        throw new IOException("Pasta inválida");
                    continue;
                }
                File parent = target.getParentFile();
                if (!parent.isDirectory() && !parent.mkdirs())
                    throw new IOException("Não foi possível preparar a correção");
                long file = 0;
                try (FileOutputStream out = new FileOutputStream(target)) {
                    for (int n; (n = in.read(buffer)) != -1;) {
                        total += n;
                        file += n;
                        if (total > expectedBytes || file > 512L << 20)
                            throw new IOException("Correção maior que o informado");
                        progress.update("install", total, expectedBytes);
                        out.write(buffer, 0, n);
                    }
                }
                in.closeEntry();
            }
        }
        // An archive with no entries is rejected; directory entries also count toward this
        // minimum.
        if (entries < 1 || total != expectedBytes)
            throw new IOException("A correção está incompleta");
        commitOverlayPatch(root, active, staging, baseSha, sha);
    }

    /**
     * Patches only the item catalog, reading it from a stream into staging at text/item_table.txt,
     * with no zip archive involved.
     */
    static void installLocalPatch(File root, long expectedBytes, String baseSha,
        String sha, InputStream catalogInput, ContentTransfer.Progress progress) throws Exception {
        recover(root);
        File active = new File(root, "data");
        verifyBase(active, baseSha);
        File staging = new File(root, "data-staging");
        remove(root, staging);
        if (!staging.mkdirs()) throw new IOException("Não foi possível preparar a atualização");
        File catalog = new File(staging, "text/item_table.txt");
        // Staging was just created empty, so the text folder must be newly made here; false means
        // it could not be created.
        if (!catalog.getParentFile().mkdirs())
            throw new IOException("Não foi possível preparar o catálogo");
        byte[] buffer = new byte[1 << 17];
        long total = 0;
        progress.update("install", total, expectedBytes);
        // The caller's stream is closed by this try when copying ends or fails.
        try (InputStream in = catalogInput;
             FileOutputStream out = new FileOutputStream(catalog)) {
            for (int n; (n = in.read(buffer)) != -1;) {
                total += n;
                // With a single file, the per-file 512 MiB cap applies to the running total.
                if (total > expectedBytes || total > 512L << 20)
                    throw new IOException("Catálogo maior que o informado");
                progress.update("install", total, expectedBytes);
                out.write(buffer, 0, n);
            }
        }
        if (total != expectedBytes)
            throw new IOException("A correção do catálogo está incompleta");
        commitPatch(root, active, staging, catalog, baseSha, sha);
    }

    static void verifyBase(File active, String baseSha) throws Exception {
        if (!active.isDirectory() || !new File(active, "fonts/tahoma.ttf").isFile() ||
            !new File(active, "text/item_table.txt").isFile())
            throw new IOException("A instalação atual precisa ser preparada primeiro");
        // Passes the parent of active because installedSha appends "data" itself.
        if (!baseSha.equals(installedSha(active.getParentFile())))
            throw new IOException("A versão dos arquivos não corresponde à correção. Abra o atualizador novamente.");
    }

    static void commitPatch(File root, File active, File staging,
        File catalog, String baseSha, String sha) throws Exception {
        // Re-checked right before the active tree is modified.
        verifyBase(active, baseSha);
        byte[] patchedCatalog = Files.readAllBytes(catalog.toPath());
        // ISO-8859-1 maps every byte to one character, so decoding never fails whatever the
        // catalog's bytes are.
        String text = new String(patchedCatalog, "ISO-8859-1");
        // The patched catalog must list entries 27007 and 27008 (the XXL potions) before it is published.
        if (!text.contains("27007\t") || !text.contains("27008\t"))
            throw new IOException("O catálogo não contém as poções XXL");
        File staged = new File(staging, ".armageddon-content.json");
        try (FileOutputStream out = new FileOutputStream(staged)) {
            out.write(sha.getBytes("UTF-8"));
            out.getFD().sync();
        }
        File activeCatalog = new File(active, "text/item_table.txt");
        File activeMetadata = new File(active, ".armageddon-content.json");
        // The catalog is moved before the metadata, so the recorded hash changes only after the
        // new catalog is in place.
        replace(catalog, activeCatalog);
        replace(staged, activeMetadata);
        remove(root, staging);
    }

    static void commitOverlayPatch(File root, File active, File staging,
        String baseSha, String sha) throws Exception {
        verifyBase(active, baseSha);
        // Files are moved out of staging into active here, so staging holds nothing but the
        // metadata afterwards.
        applyPatchTree(staging, active);
        File staged = new File(staging, ".armageddon-content.json");
        try (FileOutputStream out = new FileOutputStream(staged)) {
            out.write(sha.getBytes("UTF-8"));
            out.getFD().sync();
        }
        replace(staged, new File(active, ".armageddon-content.json"));
        remove(root, staging);
    }

    /**
     * Walks the patch tree recursively: directories are merged into existing ones, files replace
     * their counterparts, and active files absent from the patch stay. Symbolic links anywhere in
     * the patch abort the walk.
     */
    static void applyPatchTree(File patch, File active) throws Exception {
        File[] children = patch.listFiles();
        if (children == null) throw new IOException("Falha ao preparar a correção");
        for (File child : children) {
            if (Files.isSymbolicLink(child.toPath()))
                throw new IOException("Arquivo de correção inválido");
            File target = new File(active, child.getName());
            if (child.isDirectory()) {
                if (!target.isDirectory() && !target.mkdirs())
                    throw new IOException("Não foi possível criar pasta");
                applyPatchTree(child, target);
            } else
                replace(child, target);
        }
    }

    /**
     * Tries an atomic move that overwrites the target, and falls back to a plain overwriting move
     * only when the file system cannot move atomically.
     */
    static void replace(File source, File target) throws Exception {
        try {
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException exception) {
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Throws without deleting unless the canonical target lies strictly under the canonical root
     * and is named data-staging or data-retired.
     */
    static void remove(File root, File target) throws Exception {
        File base = root.getCanonicalFile();
        File canonical = target.getCanonicalFile();
        if (!canonical.getPath().startsWith(base.getPath() + File.separator) ||
            (!target.getName().equals("data-staging") && !target.getName().equals("data-retired")))
            throw new IOException("Limpeza inválida");
        erase(target);
    }

    /**
     * Deletes depth-first. A symbolic link to a directory is deleted as a link without descending
     * into what it points to.
     */
    static void erase(File target) throws Exception {
        if (!target.exists()) return;
        if (target.isDirectory() && !Files.isSymbolicLink(target.toPath())) {
            File[] children = target.listFiles();
            if (children == null) throw new IOException("Falha ao limpar pasta");
            for (File child : children) erase(child);
        }
        if (!target.delete()) throw new IOException("Falha ao limpar arquivo");
    }

}
