// Stand-in for the compiler host's API (not the real host): only what the project calls, extends or overrides.
package org.robovm.libimobiledevice.util;

import org.robovm.libimobiledevice.IDevice;

/** Told by the device launcher about the started app, and given the app's output before it is printed. */
public interface AppLauncherCallback {
    class AppLauncherInfo {
        private final IDevice device;

        public AppLauncherInfo(IDevice device) {
            this.device = device;
        }

        public IDevice getDevice() {
            return device;
        }
    }

    void setAppLaunchInfo(AppLauncherInfo info);

    /** @return the output to print in place of data */
    byte[] filterOutput(byte[] data);
}
