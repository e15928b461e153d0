/*
 * Single-method callback that is handed a Context to act through.
 */
package com.zalvolin.ibintegrator.codegen;

public interface Handler {
    void handle(Context context);
}
