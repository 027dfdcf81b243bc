/*
 * Stand-in for Play Asset Delivery (com.google.android.play:asset-delivery), which no registry
 * here serves: the members that AnimationPacksPlugin calls. It does the store's work from a local
 * store folder, named by the system property "assetpacks.store" and laid out as
 * {store}/{pack}/...: a fetch copies a pack into the app's files (listeners see DOWNLOADING,
 * TRANSFERRING, then COMPLETED), a pack the store lacks ends FAILED, and removal deletes it.
 */
package com.google.android.play.core.assetpacks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Copies packs into files/assetpacks on one daemon worker thread, first into a hidden "."-prefixed
 * folder that is then renamed, and posts every state to the listeners on the main thread. Unlike
 * Play Asset Delivery, nothing is downloaded or waits on the network, and showConfirmationDialog
 * always returns false. getPackStates answers at once from memory or from the installed folder,
 * and the error codes are this stub's own constants on the manager, not the library's
 * AssetPackErrorCode values.
 */
public final class AssetPackManager {
    /** The error code of a pack that the store does not hold. */
    public static final int ERROR_PACK_UNAVAILABLE = 1;
    /** The error code of a pack that could not be copied in. */
    public static final int ERROR_INTERNAL = 2;

    final Context context;
    private final File installed;
    private final List<AssetPackStateUpdateListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, AssetPackState> states = new ConcurrentHashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "asset-packs");
        t.setDaemon(true);
        return t;
    });

    AssetPackManager(Context context) {
        this.context = context;
        this.installed = new File(context.getFilesDir(), "assetpacks");
    }

    public void registerListener(AssetPackStateUpdateListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(AssetPackStateUpdateListener listener) {
        listeners.remove(listener);
    }

    /** Where the pack was installed, or null while it is not. */
    public AssetPackLocation getPackLocation(String pack) {
        File dir = new File(installed, pack);
        return dir.isDirectory() ? new AssetPackLocation(dir.getPath()) : null;
    }

    public Task<AssetPackStates> getPackStates(List<String> packs) {
        return Tasks.forResult(statesOf(packs));
    }

    /** Queues the packs' delivery; their states reach the listeners as it goes. */
    public Task<AssetPackStates> fetch(List<String> packs) {
        for (String pack : packs) states.put(pack, new AssetPackState(pack, AssetPackStatus.PENDING, 0, 0, sizeOf(source(pack))));
        worker.execute(() -> {
            for (String pack : packs) deliver(pack);
        });
        return Tasks.forResult(statesOf(packs));
    }

    public Task<Void> removePack(String pack) {
        TaskCompletionSource<Void> done = new TaskCompletionSource<>();
        worker.execute(() -> {
            delete(new File(installed, pack));
            states.remove(pack);
            done.setResult(null);
        });
        return done.getTask();
    }

    /** The local store never asks the user, so there is no dialog to show. */
    public boolean showConfirmationDialog(ActivityResultLauncher<IntentSenderRequest> launcher) {
        return false;
    }

    private AssetPackStates statesOf(List<String> packs) {
        Map<String, AssetPackState> out = new HashMap<>();
        for (String pack : packs) {
            AssetPackState s = states.get(pack);
            if (s == null) {
                long size = sizeOf(new File(installed, pack));
                s = getPackLocation(pack) != null
                    ? new AssetPackState(pack, AssetPackStatus.COMPLETED, 0, size, size)
                    : new AssetPackState(pack, AssetPackStatus.NOT_INSTALLED, 0, 0, sizeOf(source(pack)));
            }
            out.put(pack, s);
        }
        return new AssetPackStates(out);
    }

    private static File source(String pack) {
        String store = System.getProperty("assetpacks.store");
        return store == null ? null : new File(store, pack);
    }

    private void deliver(String pack) {
        File from = source(pack);
        if (from == null || !from.isDirectory()) {
            update(pack, AssetPackStatus.FAILED, ERROR_PACK_UNAVAILABLE, 0, 0);
            return;
        }
        long total = sizeOf(from);
        long[] copied = {0};
        // Copied beside the final folder first, so a half-copied pack is never located.
        File part = new File(installed, "." + pack);
        delete(part);
        update(pack, AssetPackStatus.DOWNLOADING, 0, 0, total);
        try {
            copy(from, part, pack, total, copied);
            update(pack, AssetPackStatus.TRANSFERRING, 0, total, total);
            File dest = new File(installed, pack);
            delete(dest);
            if (!part.renameTo(dest)) throw new IOException("could not install " + pack);
            update(pack, AssetPackStatus.COMPLETED, 0, total, total);
        } catch (IOException e) {
            delete(part);
            update(pack, AssetPackStatus.FAILED, ERROR_INTERNAL, copied[0], total);
        }
    }

    private void copy(File from, File to, String pack, long total, long[] copied) throws IOException {
        if (from.isDirectory()) {
            Files.createDirectories(to.toPath());
            File[] files = from.listFiles();
            if (files == null) throw new IOException("cannot read " + from);
            for (File f : files) copy(f, new File(to, f.getName()), pack, total, copied);
            return;
        }
        Files.copy(from.toPath(), to.toPath());
        copied[0] += from.length();
        update(pack, AssetPackStatus.DOWNLOADING, 0, copied[0], total);
    }

    /** Keeps the pack's new state and hands it to the listeners on the main thread. */
    private void update(String pack, int status, int error, long done, long total) {
        AssetPackState s = new AssetPackState(pack, status, error, done, total);
        states.put(pack, s);
        main.post(() -> {
            for (AssetPackStateUpdateListener l : listeners) l.onStateUpdate(s);
        });
    }

    private static long sizeOf(File f) {
        if (f == null || !f.exists()) return 0;
        if (f.isFile()) return f.length();
        long total = 0;
        File[] files = f.listFiles();
        if (files != null) for (File c : files) total += sizeOf(c);
        return total;
    }

    private static void delete(File f) {
        File[] files = f.listFiles();
        if (files != null) for (File c : files) delete(c);
        f.delete();
    }
}
