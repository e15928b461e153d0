/*
 * Watches directory trees for file changes and reports them to a FileChangeListener. updateRoots
 * registers every directory under the given roots and reports each existing entry as created, then
 * stops watching directories outside all roots. The thread's run loop takes each signalled
 * WatchKey and hands it to the listener's submit as a WatchKeyTask, which calls back into
 * handleEvent. The watchKeys map, keyed by canonical directory, is shared with WatchKeyTask, and
 * every access synchronizes on the map itself. Events are only dispatched while the thread is
 * running, and interrupting it closes the watch service and ends the loop.
 */
package com.zalvolin.ibintegrator.codegen;

import static java.nio.file.StandardWatchEventKinds.ENTRY_CREATE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_DELETE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.WatchEvent.Kind;
import java.nio.file.WatchEvent.Modifier;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import lombok.SneakyThrows;

import org.robovm.compiler.log.Logger;

public final class DirectoryWatcher extends Thread {
    /**
     * Null unless the static initializer found the JDK's high-sensitivity modifier on macOS; both
     * register paths check it.
     */
    private static final Modifier sensitivityModifier;

    private final WatchService watchService;
    final FileChangeListener listener;
    /**
     * Canonical directory File to its WatchKey. WatchKeyTask reads and locks this same map, so any
     * new access must also synchronize on it.
     */
    final Map watchKeys = new HashMap();
    /**
     * Package-visible so that WatchKeyTask can log event failures.
     */
    final Logger logger;

    @SneakyThrows
    public DirectoryWatcher(String name, Logger logger, FileChangeListener listener) {
        this.listener = Objects.requireNonNull(listener, "listener");
        this.logger = Objects.requireNonNull(logger, "logger");
        this.setName(name);
        this.watchService = FileSystems.getDefault().newWatchService();
    }

    @SneakyThrows
    public final void updateRoots(Collection roots) {
        try {
            Iterator it = roots.iterator();

            while(it.hasNext()) {
                File root = (File)it.next();
                this.registerRecursive(root);
            }
        } finally {
            // Stop watching directories that no longer lie under any of the roots
            Map lock = this.watchKeys;
            synchronized(lock) {
                Iterator watchedIterator = (new HashSet(this.watchKeys.keySet())).iterator();

                while(true) {
                    if (!watchedIterator.hasNext()) {
                        break;
                    }

                    File watchedDir = (File)watchedIterator.next();
                    boolean remove = true;
                    Iterator rootIterator = roots.iterator();

                    while(rootIterator.hasNext()) {
                        File root = (File)rootIterator.next();
                        // Path.startsWith compares whole name elements, so a watched /src/main is
                        // kept under root /src, but /srcx is not.
                        if (watchedDir.toPath().startsWith(root.getCanonicalFile().toPath())) {
                            remove = false;
                            break;
                        }
                    }

                    // A directory outside every root counts as deleted, so the listener is told
                    // with isDirectory true.
                    if (remove) {
                        this.unregisterDirectory(watchedDir);
                        this.notifyDeleted(watchedDir, true);
                    }
                }
            }

        }

    }

    @SneakyThrows
    private void registerRecursive(File directory) {
        Map lock = this.watchKeys;
        synchronized(lock) {
            WatchKey registeredKey = null;
            if(sensitivityModifier != null) {
                registeredKey = directory.toPath().register(this.watchService, new Kind[]{ENTRY_CREATE, ENTRY_DELETE, ENTRY_MODIFY}, sensitivityModifier);
            } else {
                registeredKey = directory.toPath().register(this.watchService, ENTRY_CREATE, ENTRY_DELETE, ENTRY_MODIFY);
            }

            // Keying by canonical file makes different spellings of one directory share a single
            // entry, so a later put replaces the key for that entry.
            this.watchKeys.put(directory.getCanonicalFile(), registeredKey);
        }

        File[] files = directory.listFiles();
        int count = files.length;

        for(int i = 0; i < count; ++i) {
            File file = files[i];
            this.notifyCreated(file);
            if (file.isDirectory()) {
                this.registerRecursive(file);
            }
        }

    }

    /**
     * Listener failures are printed and swallowed so that one bad callback cannot stop a directory
     * walk or event batch.
     */
    void notifyCreated(File file) {
        try {
            this.listener.onCreated(file);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void notifyModified(File file) {
        try {
            this.listener.onModified(file);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    protected final void notifyDeleted(File file, boolean isDirectory) {
        try {
            this.listener.onDeleted(file, isDirectory);
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    @SneakyThrows
    private void registerDirectory(File directory) {
        Map lock = this.watchKeys;
        synchronized(lock) {
            WatchKey registeredKey = null;
            if (sensitivityModifier != null) {
                registeredKey = directory.toPath().register(this.watchService, new Kind[]{ENTRY_CREATE, ENTRY_DELETE, ENTRY_MODIFY}, sensitivityModifier);
            } else {
                registeredKey = directory.toPath().register(this.watchService, ENTRY_CREATE, ENTRY_DELETE, ENTRY_MODIFY);
            }

            this.watchKeys.put(directory.getCanonicalFile(), registeredKey);
        }

    }

    @SneakyThrows
    final void unregisterDirectory(File directory) {
        WatchKey key = null;
        Map lock = this.watchKeys;
        synchronized(lock) {
            key = (WatchKey)this.watchKeys.remove(directory.getCanonicalFile());

            if (key != null) {
                key.cancel();
            }
        }

    }

    @Override
    public final void run() {
        try {
            while(true) {
                // Blocks until some registered directory has pending events; the key is then
                // processed on whatever executor the listener's submit uses.
                WatchKey key = this.watchService.take();
                try {
                    this.listener.submit(new WatchKeyTask(this, key));
                } catch (Throwable e) {
                    this.logger.error(e.getMessage());
                    e.printStackTrace();
                }
            }
        } catch (InterruptedException e) {
            try {
                this.watchService.close();
            } catch (IOException ignored) {
                ;
            }
            return;
        }
    }

    void handleEvent(Kind kind, Path path) throws IOException {
        if (kind == ENTRY_CREATE) {
            this.notifyCreated(path.toFile());
            // Walking a new directory reports everything already inside it, which covers files
            // created before the registration took effect.
            if (path.toFile().isDirectory()) {
                this.registerRecursive(path.toFile());
            }
        } else if (kind == ENTRY_MODIFY) {
            // Directory modify events are dropped; they arise when entries change and are reported
            // as separate child events.
            if (!path.toFile().isDirectory()) {
                this.notifyModified(path.toFile());
            }
        } else if (kind == ENTRY_DELETE) {
            boolean isDirectory = false;
            Map lock = this.watchKeys;
            synchronized(lock) {
                // A deleted path can no longer be tested with isDirectory, so whether it was a
                // watched directory decides the flag.
                File file = path.toFile().getCanonicalFile();
                isDirectory = this.watchKeys.containsKey(file);
                if (isDirectory) {
                    this.unregisterDirectory(file);
                }
            }

            this.notifyDeleted(path.toFile(), isDirectory);
        }

    }

    static {
        // On macOS, use the high sensitivity modifier when the JDK provides it
        Modifier modifier = null;
        // The modifier class is looked up by reflection, and any failure leaves the modifier null
        // so that plain registration is used.
        if (System.getProperty("os.name").toLowerCase().contains("mac")) {
            try {
                Class modifierClass = Class.forName("com.sun.nio.file.SensitivityWatchEventModifier");
                Field field = modifierClass.getField("HIGH");
                modifier = (Modifier)field.get(modifierClass);
            } catch (Exception ignored) {
                ;
            }
        }

        sensitivityModifier = modifier;
    }
}
