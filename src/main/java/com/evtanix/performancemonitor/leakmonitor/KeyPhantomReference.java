package com.evtanix.performancemonitor.leakmonitor;

import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;

/**
 * Phantom reference to a watched object, with the watch key, the object's class name and the
 * time it was watched.
 */
public class KeyPhantomReference extends PhantomReference<Object> {

    final String key;
    final String name;
    final long time;

    @SuppressWarnings("unchecked")
    public KeyPhantomReference(Object referent, ReferenceQueue queue, String key, long time) {
        super(referent, queue);
        this.key = key;
        this.name = referent.getClass().getName();
        this.time = time;
    }
}
