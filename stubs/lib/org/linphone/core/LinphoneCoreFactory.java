// Part of a plain stand-in for the SIP engine, which is not served here. It makes the engine's objects.
package org.linphone.core;

public class LinphoneCoreFactory {
    private static final LinphoneCoreFactory instance = new LinphoneCoreFactory();

    public static LinphoneCoreFactory instance() {
        return instance;
    }

    /** The stand-in's logs always go to android.util.Log. */
    public void enableLogCollection(boolean enable) {
    }

    public void setDebugMode(boolean enable, String tag) {
    }

    /** A core with its own UDP socket on 127.0.0.1; listener may be null. */
    public LinphoneCore createLinphoneCore(LinphoneCoreListenerBase listener, Object context) throws LinphoneCoreException {
        LinphoneCore lc = new LinphoneCore();
        if (listener != null) lc.addListener(listener);
        return lc;
    }

    public LinphoneProxyConfig createProxyConfig(String identity, String proxy, String route, boolean enableRegister) {
        return new LinphoneProxyConfig(identity, proxy, route, enableRegister);
    }

    public LinphoneAuthInfo createAuthInfo(String username, String userid, String passwd, String ha1, String realm, String domain) {
        return new LinphoneAuthInfo(username, userid, passwd, ha1, realm, domain);
    }
}
