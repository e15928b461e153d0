/*
 * Fallback provider that answers every method name with the one shared DEFAULT_OFFSETS instance,
 * whatever the class or configuration.
 */
package com.zalvolin.debug.compiler;

import org.robovm.compiler.clazz.Clazz;
import org.robovm.compiler.config.Config;

final class DefaultPositionProvider extends DebugPositionProvider {
    DefaultPositionProvider(final Config config, final Clazz clazz) {
        super(config, clazz);
    }

    @Override
    public final SpFpOffsets getOffsets(final String method) {
        return DEFAULT_OFFSETS;
    }   
}
