/*
 * Gives each object a numeric id and resolves ids back to objects, keeping two HashMaps in step
 * under the instance lock. Ids come from the supplied AtomicLong, which other holders may share,
 * and idFor(null) is 0 while objectFor(0) is null. HashMap compares keys with equals and hashCode,
 * so equal objects share one id. No method here removes entries, so every mapped object stays
 * reachable as long as this instance is.
 */
package com.zalvolin.debug.server.jdwp;

import com.zalvolin.debug.compiler.CompilerConstants;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class ObjectIds {
    private final HashMap idToObject;
    private final HashMap objectToId;
    private final AtomicLong nextId;
    private final CompilerConstants debugInfo;

    public ObjectIds(AtomicLong idCounter) {
        this(idCounter, null);
    }

    private ObjectIds(AtomicLong idCounter, CompilerConstants debuggerInfo) {
        this.idToObject = new HashMap();
        this.objectToId = new HashMap();
        nextId = idCounter;
        debugInfo = null;
    }

    /**
     * An unseen object takes the counter's current value and advances it: with the counter at 5,
     * the first call returns 5 and leaves 6, and later calls for that object keep returning 5.
     */
    public final synchronized long idFor(Object object) {
        if (object == null) {
            return 0;
        } else {
            Long id = (Long)this.objectToId.get(object);
            if (id == null) {
                id = Long.valueOf(nextId.getAndIncrement());
                this.objectToId.put(object, id);
                this.idToObject.put(id, object);
            }

            if (this.debugInfo != null) {
                long rawId = id.longValue();
            }

            return id.longValue();
        }
    }

    public final synchronized Object objectFor(long offset) {
        if (offset == 0) {
            return null;
        } else {
            return this.debugInfo != null?idToObject.get(offset):this.idToObject.get(offset);
        }
    }

    /**
     * idOf and getObjectId are aliases of idFor, so they too assign an id to an unseen object.
     */
    public final long idOf(Object object) {
        return idFor(object);
    }

    public final long getObjectId(Object object) {
        return idFor(object);
    }

    public final Object objectById(long id) {
        return objectFor(id);
    }
}
