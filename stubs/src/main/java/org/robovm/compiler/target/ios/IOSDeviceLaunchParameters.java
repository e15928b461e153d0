// Stand-in for the compiler host's API (not the real host): only what the project calls, extends or overrides.
package org.robovm.compiler.target.ios;

import org.robovm.compiler.target.LaunchParameters;
import org.robovm.libimobiledevice.util.AppLauncherCallback;

public class IOSDeviceLaunchParameters extends LaunchParameters {
    private int forwardPort = -1;
    private AppLauncherCallback appLauncherCallback;

    public void setForwardPort(int forwardPort) {
        this.forwardPort = forwardPort;
    }

    public AppLauncherCallback getAppLauncherCallback() {
        return appLauncherCallback;
    }

    public void setAppLauncherCallback(AppLauncherCallback appLauncherCallback) {
        this.appLauncherCallback = appLauncherCallback;
    }
}
