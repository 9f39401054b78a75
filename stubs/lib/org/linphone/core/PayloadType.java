// Part of a plain stand-in for the SIP engine, which is not served here. The core's codecs.
package org.linphone.core;

public class PayloadType {
    final String mime;
    boolean enabled = true;

    PayloadType(String mime) {
        this.mime = mime;
    }

    public String getMime() {
        return mime;
    }
}
