// Stand-in for the compiler host's API (not the real host): only what the project calls, extends or overrides.
package org.robovm.libimobiledevice;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/** A device. The stand-in reaches its ports on the loopback interface (as a forwarding daemon would). */
public class IDevice {
    private final String udid;

    public IDevice(String udid) {
        this.udid = udid;
    }

    public IDeviceConnection connect(int port) throws IOException {
        return new IDeviceConnection(new Socket(InetAddress.getLoopbackAddress(), port));
    }

    @Override
    public String toString() {
        return udid;
    }
}
