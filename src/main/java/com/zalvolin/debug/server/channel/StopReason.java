package com.zalvolin.debug.server.channel;

/**
 * <p>
 * Describes reasons why target VM was stopped
 * </p>
 * 
 */
public enum StopReason {
	Suspended, Stepped, Breakpoint, Exception
}
