// Part of a plain stand-in for the SIP engine, which is not served here. A call held by LinphoneCore.
package org.linphone.core;

public class LinphoneCall {
    public enum State { Idle, IncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging, Connected, StreamsRunning, Error, CallEnd, CallReleased }

    private final LinphoneAddress remote;
    State state = State.Idle;

    LinphoneCall(LinphoneAddress remote) {
        this.remote = remote;
    }

    public State getState() {
        return state;
    }

    public LinphoneAddress getRemoteAddress() {
        return remote;
    }
}
