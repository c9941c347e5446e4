package com.mideto.player;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;

/**
 * Reads display feeds and keeps downloaded media for offline playback. Each cached file lives in
 * one folder, named by the SHA-256 of its URL; a download is written to a temporary file first
 * and renamed into place, so a cached file is always complete.
 */
final class MediaStore {
    /**
     * The server answered 404: it no longer knows the display.
     */
    static final class MissingDisplay extends IOException {
        MissingDisplay(String message) {
            super(message);
        }
    }

    private final File dir;

    MediaStore(File dir) {
        this.dir = new File(dir, "media");
    }

    static String readFeed(String url) throws IOException {
        HttpURLConnection connection = open(url);
        try {
            int code = connection.getResponseCode();
            if (code == 404) throw new MissingDisplay("Display not found: " + url);
            if (code / 100 != 2) throw new IOException("Feed request failed: HTTP " + code);
            return text(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    File download(String url) throws IOException {
        File target = file(url);
        if (target.isFile()) return target;
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Unable to create " + dir);
        File temp = File.createTempFile("download", ".part", dir);
        HttpURLConnection connection = open(url);
        try {
            int code = connection.getResponseCode();
            if (code / 100 != 2) throw new IOException("Download failed: HTTP " + code + " " + url);
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                copy(in, out);
            }
            if (!temp.renameTo(target)) throw new IOException("Unable to store " + url);
            return target;
        } finally {
            connection.disconnect();
            temp.delete();
        }
    }

    File existing(String url) {
        File file = file(url);
        return file.isFile() ? file : null;
    }

    /**
     * Deletes every cached file whose URL is not kept. Downloads still in progress are left alone.
     */
    void prune(Set<String> keepUrls) {
        Set<String> keep = new HashSet<>();
        for (String url : keepUrls) keep.add(file(url).getName());
        File[] cached = dir.listFiles();
        if (cached == null) return;
        for (File file : cached) if (!keep.contains(file.getName()) && !file.getName().endsWith(".part")) file.delete();
    }

    static Bitmap bitmap(File file) {
        return BitmapFactory.decodeFile(file.getPath());
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[16384];
        for (int read; (read = in.read(buffer)) >= 0; ) out.write(buffer, 0, read);
    }

    /**
     * Reads a whole body as UTF-8 and closes it; a missing body reads as empty.
     */
    static String text(InputStream body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (body != null) try (InputStream in = body) {
            copy(in, bytes);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        return connection;
    }

    private File file(String url) {
        try {
            return new File(dir, BoxIdentity.hex(MessageDigest.getInstance("SHA-256").digest(url.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }
}
