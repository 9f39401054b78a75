// Part of a plain stand-in for the SIP engine, which is not served here. An account: identity sip:user@domain, registered at proxy sip:host:port.
package org.linphone.core;

public class LinphoneProxyConfig {
    private final String identity, proxy;
    final boolean register;
    LinphoneCore.RegistrationState state = LinphoneCore.RegistrationState.RegistrationNone;
    Reason error = Reason.None;

    public LinphoneProxyConfig(String identity, String proxy, String route, boolean enableRegister) {
        this.identity = identity;
        this.proxy = proxy;
        register = enableRegister;
    }

    public String getIdentity() {
        return identity;
    }

    public LinphoneAddress getAddress() {
        return new LinphoneAddress(identity);
    }

    public String getDomain() {
        return getAddress().getDomain();
    }

    public String getProxy() {
        return proxy;
    }

    /** Accounts here name no realm. */
    public String getRealm() {
        return null;
    }

    public LinphoneCore.RegistrationState getState() {
        return state;
    }

    public boolean isRegistered() {
        return state == LinphoneCore.RegistrationState.RegistrationOk;
    }

    public Reason getError() {
        return error;
    }
}
