// Part of a plain stand-in for the SIP engine, which is not served here. The core hands its events to these methods from iterate().
package org.linphone.core;

public class LinphoneCoreListenerBase {
    public void registrationState(LinphoneCore lc, LinphoneProxyConfig proxy, LinphoneCore.RegistrationState state, String message) {
    }

    public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
    }

    public void messageReceived(LinphoneCore lc, LinphoneChatRoom cr, LinphoneChatMessage message) {
    }

    public void notifyReceived(LinphoneCore lc, LinphoneEvent ev, String eventName, LinphoneContent content) {
    }
}
