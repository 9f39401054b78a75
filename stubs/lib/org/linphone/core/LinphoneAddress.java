// Part of a plain stand-in for the SIP engine, which is not served here. A SIP address: ["name"] <sip:[user@]host[:port]>.
package org.linphone.core;

public class LinphoneAddress {
    private String userName, domain;
    private int port;

    public LinphoneAddress(String address) {
        int lt = address.indexOf('<');
        if (lt >= 0) address = address.substring(lt + 1, address.indexOf('>'));
        address = address.replaceFirst("^sip:", "").split(";")[0];
        int at = address.indexOf('@');
        if (at >= 0) {
            userName = address.substring(0, at);
            address = address.substring(at + 1);
        }
        String[] hostPort = address.split(":");
        domain = hostPort[0];
        if (hostPort.length > 1) port = Integer.parseInt(hostPort[1]);
    }

    public String getUserName() {
        return userName;
    }

    public String getDomain() {
        return domain;
    }

    /** The port, 0 when the address names none. */
    public int getPort() {
        return port;
    }

    public String asStringUriOnly() {
        return "sip:" + (userName == null ? "" : userName + "@") + domain + (port > 0 ? ":" + port : "");
    }
}
