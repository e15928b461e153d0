package com.zalvolin.debug.server;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robovm.libimobiledevice.util.AppLauncherCallback;

/**
 * Device launches: keeps the launch info (the device to connect through) and picks the debug port
 * that the runtime prints because of {@code -rvm:PrintDebugPort} out of the app's output.
 */
final class AppLaunchListener implements AppLauncherCallback {

    private static final Pattern DEBUG_PORT = Pattern.compile("debugPort=(\\d+)");

    private final DebugLaunchPlugin plugin;
    private final StringBuilder output = new StringBuilder();

    AppLaunchListener(DebugLaunchPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void setAppLaunchInfo(AppLauncherInfo info) {
        plugin.appLauncherInfo = info;
    }

    @Override
    public byte[] filterOutput(byte[] data) {
        if (plugin.debugPort == -1) {
            output.append(new String(data, StandardCharsets.UTF_8));
            Matcher m = DEBUG_PORT.matcher(output);
            if (m.find()) {
                plugin.debugPort = Integer.parseInt(m.group(1));
            }
        }
        return data;
    }
}
