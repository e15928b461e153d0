/*
 * Supplies the server a new Connection each time serve calls accept.
 */
package com.zalvolin.debug.server.jdwp;

public interface Transport {
    Connection accept();
}
