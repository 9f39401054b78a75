// Part of a plain stand-in for the SIP engine, which is not served here.
package org.linphone.core;

public class LinphoneCoreException extends Exception {
    public LinphoneCoreException(Throwable cause) {
        super(cause);
    }
}
