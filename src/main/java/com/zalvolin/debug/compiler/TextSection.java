/*
 * Copied bytes of an object file's text section, plus its start address.
 */
package com.zalvolin.debug.compiler;

final class TextSection {
    byte[] data;
    long address;
}
