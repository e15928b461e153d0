package com.zalvolin.debug.server.jdwp;

// base type of the constraints attached to an event request
public abstract class Constraint {
}
