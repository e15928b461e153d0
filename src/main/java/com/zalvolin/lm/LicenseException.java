/*
 * Unchecked exception that activate and deactivate throw around s failures; outside code can build
 * it only without arguments or from a cause.
 */
package com.zalvolin.lm;

@SuppressWarnings("serial") public class LicenseException extends RuntimeException {
    public LicenseException() {}
    public LicenseException(String description, Throwable cause) { super(description, cause); }
    private LicenseException(String description) { super(description); }
    public LicenseException(Throwable cause) { super(cause); }
}
