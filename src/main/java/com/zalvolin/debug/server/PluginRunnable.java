package com.zalvolin.debug.server;

import org.robovm.compiler.config.Config;
import org.robovm.compiler.target.LaunchParameters;
import org.robovm.compiler.target.Target;
import org.robovm.compiler.target.ios.IOSTarget;

/**
 * The launch plug-in's thread: attaches to the started app (on a device once the app launcher
 * reported it, else through the port file) and serves JDWP until the app ends.
 */
final class PluginRunnable implements Runnable {

    private static final String LOG_TAG = "DebugLaunchPlugin";

    private final DebugLaunchPlugin plugin;
    private final Config config;

    PluginRunnable(DebugLaunchPlugin plugin, Config config, LaunchParameters launchParameters) {
        this.plugin = plugin;
        this.config = config;
    }

    @Override
    public void run() {
        try {
            Target platform = config.getTarget();
            if (platform instanceof IOSTarget && IOSTarget.isDeviceArch(platform.getArch())) {
                plugin.attachWhenReady(config);
            } else {
                plugin.waitForPortAndAttach(config);
            }
        } catch (Throwable t) {
            DebugLog.log(LOG_TAG, t);
        }
    }
}
