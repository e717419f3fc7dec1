package com.mivorio.dev653890.app649692.stubs.robolectric;

import android.content.Context;
import android.content.res.AssetManager;
import android.media.MediaMetadataRetriever;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the device's media decoding under Robolectric: reads a WAV's
 * duration and RIFF INFO tags and registers them with ShadowMediaPlayer and
 * ShadowMediaMetadataRetriever, keyed by the data source the app passes (URL, file path, or an
 * asset's file descriptor mapped to its asset path).
 */
public final class WavMedia {
    /** Base URL of the stub media server serving stubs/media. */
    public static final String SERVER = "http://localhost:8765/";
    /** Live streams get one hour, so no completion happens during a test. */
    public static final int LIVE_DURATION_MS = 3600000;

    /** Asset descriptors are recognised by their bytes: content key to asset path. */
    private static final Map<String, String> assetsByContent = new HashMap<>();

    public final int durationMs;
    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    private WavMedia(int durationMs, Map<String, String> info) {
        this.durationMs = durationMs;
        this.title = info.get("INAM");
        this.artist = info.get("IART");
        this.album = info.get("IPRD");
        this.year = info.get("ICRD");
    }

    /** Duration from the data chunk size and the fmt chunk's byte rate; tags from LIST/INFO. */
    public static WavMedia parse(byte[] bytes) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        if (bytes.length < 12 || !"RIFF".equals(fourCc(b, 0)) || !"WAVE".equals(fourCc(b, 8))) {
            throw new IOException("not a WAV file");
        }
        long byteRate = 0;
        long dataSize = 0;
        Map<String, String> info = new HashMap<>();
        int pos = 12;
        while (pos + 8 <= bytes.length) {
            String id = fourCc(b, pos);
            int size = b.getInt(pos + 4);
            int body = pos + 8;
            if ("fmt ".equals(id)) {
                byteRate = b.getInt(body + 8) & 0xffffffffL;
            } else if ("data".equals(id)) {
                dataSize = size & 0xffffffffL;
            } else if ("LIST".equals(id) && "INFO".equals(fourCc(b, body))) {
                int p = body + 4;
                while (p + 8 <= Math.min(body + size, bytes.length)) {
                    int len = b.getInt(p + 4);
                    String value = new String(bytes, p + 8, Math.min(len, bytes.length - p - 8), "UTF-8");
                    int nul = value.indexOf('\0');
                    info.put(fourCc(b, p), nul >= 0 ? value.substring(0, nul) : value);
                    p += 8 + len + (len & 1);
                }
            }
            pos = body + size + (size & 1);
        }
        if (byteRate == 0) {
            throw new IOException("WAV without fmt chunk");
        }
        return new WavMedia((int) (dataSize * 1000 / byteRate), info);
    }

    private static String fourCc(ByteBuffer b, int pos) {
        byte[] id = new byte[4];
        for (int i = 0; i < 4; i++) {
            id[i] = b.get(pos + i);
        }
        return new String(id, StandardCharsets.US_ASCII);
    }

    /**
     * Registers every WAV asset, every WAV under stubs/media (as its URL on the stub server) and
     * every live stream ("live/stream" next to "live/stream.wav"), and installs the file
     * descriptor transform. Call it in each test's setup: Robolectric resets the shadows' tables
     * between tests.
     */
    public static void registerAll(Context context) throws IOException {
        DataSource.setFileDescriptorTransform(WavMedia::describe);
        registerAssetDir(context.getAssets(), "");
        registerServerDir(new File("stubs/media"), "");
    }

    private static void registerAssetDir(AssetManager assets, String dir) throws IOException {
        String[] names = assets.list(dir);
        if (names == null) {
            return;
        }
        for (String name : names) {
            String path = dir.isEmpty() ? name : dir + "/" + name;
            if (name.toLowerCase().endsWith(".wav")) {
                registerAsset(assets, path);
            } else if (!name.contains(".")) {
                registerAssetDir(assets, path);
            }
        }
    }

    /** One asset, opened by the app with AssetManager.openFd(path). */
    public static void registerAsset(AssetManager assets, String path) throws IOException {
        byte[] bytes;
        try (InputStream in = assets.open(path)) {
            bytes = readAll(in);
        }
        long riffLength = (ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt(4) & 0xffffffffL) + 8;
        assetsByContent.put(contentKey(Arrays.copyOf(bytes, (int) Math.min(riffLength, bytes.length))), path);
        register(DataSource.toDataSource(path), parse(bytes));
    }

    private static void registerServerDir(File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                registerServerDir(f, prefix + f.getName() + "/");
            } else if (f.getName().equals("stream.wav")) {
                registerLive(SERVER + prefix + "stream");
            } else if (f.getName().toLowerCase().endsWith(".wav")) {
                register(DataSource.toDataSource(SERVER + prefix + f.getName()), parse(Files.readAllBytes(f.toPath())));
            }
        }
    }

    /** A local file (for example a downloaded cache file), opened with setDataSource(path). */
    public static void registerFile(String path) throws IOException {
        register(DataSource.toDataSource(path), parse(Files.readAllBytes(new File(path).toPath())));
    }

    /** A live stream URL: playable for an hour, no tags. */
    public static void registerLive(String url) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(LIVE_DURATION_MS, 0));
    }

    private static void register(DataSource ds, WavMedia wav) {
        ShadowMediaPlayer.addMediaInfo(ds, new ShadowMediaPlayer.MediaInfo(wav.durationMs, 0));
        addTag(ds, MediaMetadataRetriever.METADATA_KEY_TITLE, wav.title);
        addTag(ds, MediaMetadataRetriever.METADATA_KEY_ARTIST, wav.artist);
        addTag(ds, MediaMetadataRetriever.METADATA_KEY_ALBUM, wav.album);
        addTag(ds, MediaMetadataRetriever.METADATA_KEY_YEAR, wav.year);
        addTag(ds, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(wav.durationMs));
    }

    private static void addTag(DataSource ds, int key, String value) {
        if (value != null) {
            ShadowMediaMetadataRetriever.addMetadata(ds, key, value);
        }
    }

    /**
     * The file descriptor transform: the WAV bytes at the offset name the asset they came from;
     * anything else keeps Robolectric's default key.
     */
    private static String describe(FileDescriptor fd, long offset) {
        try {
            FileChannel channel = new FileInputStream(fd).getChannel();
            ByteBuffer head = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
            channel.read(head, offset);
            long length = (head.getInt(4) & 0xffffffffL) + 8;
            if (length > 8 && length < 64 * 1024 * 1024) {
                ByteBuffer all = ByteBuffer.allocate((int) length);
                while (all.hasRemaining() && channel.read(all, offset + all.position()) > 0) {
                    // keep reading
                }
                String path = assetsByContent.get(contentKey(all.array()));
                if (path != null) {
                    return path;
                }
            }
        } catch (IOException | RuntimeException e) {
            // not a readable WAV: fall through
        }
        return fd.toString() + offset;
    }

    private static String contentKey(byte[] bytes) {
        return bytes.length + ":" + Arrays.hashCode(bytes);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
