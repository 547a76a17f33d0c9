/*
 * full zips a folder into a release under ROOT, patch adds patch fields to such a plan, and latest
 * writes the plan where ContentServer serves latest.json. full always sets min_app_version 1 and
 * an https url, so tests override these with put.
 */
package stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

/**
 * The content server's publish step (part of its stand-in): zips a folder into a release under
 * ContentServer.ROOT and describes it as a plan with the real bytes, unpacked_bytes and sha256.
 */
public final class Publish {
    public static final String RELEASES = "mobile/content/releases/";

    /** A full release of every file below folder. */
    public static JSONObject full(File folder, String name) throws Exception {
        File zip = new File(ContentServer.ROOT, RELEASES + name + ".zip");
        zip.getParentFile().mkdirs();
        long unpacked;
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            unpacked = add(out, folder, "");
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(zip.toPath()));
        StringBuilder sha = new StringBuilder();
        for (byte value : digest) sha.append(String.format("%02x", value & 255));
        return new JSONObject().put("schema", 1).put("data_only", true).put("bytes", zip.length())
                .put("unpacked_bytes", unpacked).put("sha256", sha.toString()).put("min_app_version", 1)
                .put("url", "https://content-host.example/" + RELEASES + name + ".zip");
    }

    /** A patch release of folder that applies over base. */
    public static JSONObject patch(File folder, String name, JSONObject base) throws Exception {
        return full(folder, name).put("patch_only", true).put("base_sha256", base.getString("sha256"))
                .put("base", base);
    }

    /** Makes plan the one that latest.json offers. */
    public static JSONObject latest(JSONObject plan) throws Exception {
        File latest = new File(ContentServer.ROOT, "mobile/content/latest.json");
        latest.getParentFile().mkdirs();
        Files.write(latest.toPath(), plan.toString().getBytes("UTF-8"));
        return plan;
    }

    static long add(ZipOutputStream out, File folder, String prefix) throws Exception {
        long total = 0;
        File[] children = folder.listFiles();
        java.util.Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) { total += add(out, child, prefix + child.getName() + "/"); continue; }
            byte[] data = Files.readAllBytes(child.toPath());
            // Stored, not deflated, so that a release is as large as its files.
            ZipEntry entry = new ZipEntry(prefix + child.getName());
            CRC32 crc = new CRC32();
            crc.update(data);
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(data.length);
            entry.setCrc(crc.getValue());
            out.putNextEntry(entry);
            out.write(data);
            out.closeEntry();
            total += data.length;
        }
        return total;
    }
}
