package com.zalvolin.debug.server.channel;

/**
 * <p>
 * Represents the data sent through debug channel.
 * </p>
 * 
 */
public class Event {
}
