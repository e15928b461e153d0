/*
 * Runnable that creates a JDWPProxy from a local port and a remote host and port when run.
 */
package com.zalvolin.debug.server;

import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.JDWPProxy;

import java.io.IOException;

final class ProxyRunnable implements Runnable {
	private int localPort;
    private String host;
    private int port;
	
	ProxyRunnable(int localPort, String host, int port) {
		this.localPort = localPort;
		this.host = host;
		this.port = port;
	}
	
    @Override
    public final void run() {
    	try {
    	// The target goes in as one "host:port" string; an IOException is only printed, ending
    	// run.
    	new JDWPProxy(localPort, host + ":" + port, 0, 0, null);
    	}
    	catch (IOException e) {
    		e.printStackTrace();
    	}
    }
}
