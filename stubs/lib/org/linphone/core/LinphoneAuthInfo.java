// Part of a plain stand-in for the SIP engine, which is not served here.
package org.linphone.core;

public class LinphoneAuthInfo {
    private final String username, password, realm, domain;

    public LinphoneAuthInfo(String username, String userid, String passwd, String ha1, String realm, String domain) {
        this.username = username;
        this.password = passwd;
        this.realm = realm;
        this.domain = domain;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getRealm() {
        return realm;
    }

    public String getDomain() {
        return domain;
    }
}
