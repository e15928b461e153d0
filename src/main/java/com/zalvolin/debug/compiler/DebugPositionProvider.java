/*
 * Hands out, per class, an object that answers an SpFpOffsets value for a method name; forClass
 * picks the implementation from the configured OS and architecture, and subclasses keep the config
 * and class passed in.
 */
package com.zalvolin.debug.compiler;

import org.robovm.compiler.clazz.Clazz;
import org.robovm.compiler.config.Arch;
import org.robovm.compiler.config.Config;
import org.robovm.compiler.config.OS;

public abstract class DebugPositionProvider {
    /**
     * Single shared instance that DefaultPositionProvider returns for every method.
     */
    public static final SpFpOffsets DEFAULT_OFFSETS = new SpFpOffsets(0, 1);
    
    protected final Config config;
    protected final Clazz clazz;
    
    public DebugPositionProvider(final Config config, final Clazz clazz) {
        this.config = config;
        this.clazz = clazz;
    }
    
    public abstract SpFpOffsets getOffsets(final String method);
    
    /**
     * iOS on an ARM architecture gets SpFpOffsetReader; every other OS and architecture pair gets
     * DefaultPositionProvider.
     */
    public static DebugPositionProvider forClass(final Config config, final Clazz clazz) {
        final OS os = config.getOs();
        final Arch arch = config.getArch();
        if ((os == OS.ios) && (arch.isArm())) {
            return new SpFpOffsetReader(config, clazz);
        }
        return new DefaultPositionProvider(config, clazz);
    }
}
