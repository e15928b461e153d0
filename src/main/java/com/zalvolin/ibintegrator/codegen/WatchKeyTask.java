/*
 * Processes the pending events for one WatchKey off the watcher thread. Each event's relative name
 * is resolved against the watched directory and passed to DirectoryWatcher.handleEvent. The key is
 * then reset so that it can be signalled again. If the key is no longer valid, its directory is
 * dropped from the shared map under the map's lock.
 */
package com.zalvolin.ibintegrator.codegen;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.util.Iterator;
import java.util.Map;

final class WatchKeyTask implements Runnable {
    private DirectoryWatcher watcher;
    private WatchKey key;

    WatchKeyTask(DirectoryWatcher watcher, WatchKey key) {
        this.watcher = watcher;
        this.key = key;
    }

    @Override
    public final void run() {
        Iterator events = this.key.pollEvents().iterator();

        while(events.hasNext()) {
            WatchEvent event = (WatchEvent)events.next();
            // OVERFLOW events carry no path and mean that events were lost, so they are skipped.
            if (event.kind() != StandardWatchEventKinds.OVERFLOW) {
                try {
                    Path dir = (Path)this.key.watchable();
                    Path child = dir.resolve((Path)event.context());
                    this.watcher.handleEvent(event.kind(), child);
                } catch (IOException e) {
                    this.watcher.logger.warn("Failed to handle event %s: %s", event, e.getMessage());
                }
            }
        }

        // Without reset the key would never be queued again, and this directory would receive no
        // further events.
        boolean valid = this.key.reset();
        if (!valid) {
            Map lock = this.watcher.watchKeys;
            synchronized(lock) {
                Path path = (Path)this.key.watchable();
                File file = null;

                try {
                    file = path.toFile().getCanonicalFile();
                } catch (IOException ignored) {
                    ;
                }

                // The identity check removes the entry only if it still holds this exact key. A
                // newer registration for the same path is left alone, and keys already removed by
                // unregisterDirectory do not produce a second delete notification.
                if (file != null && this.key == this.watcher.watchKeys.remove(file)) {
                    this.watcher.notifyDeleted(path.toFile(), true);
                }

            }
        }
    }
}
