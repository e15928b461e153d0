/*
 * Lifecycle contract with start and stop calls taking no arguments.
 */
package com.zalvolin.debug.server.jdwp;

public interface TransportListener {

    void start();

    void stop();

}
