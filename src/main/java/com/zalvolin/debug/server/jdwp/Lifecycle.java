/*
 * Contract for components that have a start and a matching stop.
 */
package com.zalvolin.debug.server.jdwp;

public interface Lifecycle {
    void start();

    void stop();
}
