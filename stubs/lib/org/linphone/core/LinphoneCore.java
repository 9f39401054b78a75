// Part of a plain stand-in for the SIP engine, which is not served here. The core registers its accounts
// with a SIP REGISTER over UDP at the proxy's host and port, takes INVITEs on the same socket as incoming
// calls, and hands its events to the listeners in iterate(), on the thread that calls it.
package org.linphone.core;

import java.io.IOException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinphoneCore {
    public enum RegistrationState { RegistrationNone, RegistrationProgress, RegistrationOk, RegistrationCleared, RegistrationFailed }

    private final List<LinphoneCoreListenerBase> listeners = new ArrayList<>();
    private final List<Runnable> events = new ArrayList<>();
    private final List<LinphoneProxyConfig> proxies = new ArrayList<>();
    private final List<LinphoneAuthInfo> authInfos = new ArrayList<>();
    private final List<LinphoneCall> calls = new ArrayList<>();
    private final PayloadType[] codecs = {new PayloadType("PCMU"), new PayloadType("PCMA"), new PayloadType("G729"), new PayloadType("opus")};
    // Call-ID of each REGISTER sent -> its account, until a final answer or the time-out
    private final Map<String, LinphoneProxyConfig> pending = Collections.synchronizedMap(new HashMap<String, LinphoneProxyConfig>());
    private final DatagramSocket socket;
    private LinphoneProxyConfig defaultProxy;
    private int missedCalls;

    LinphoneCore() throws LinphoneCoreException {
        try {
            // In this stub the socket is bound to the loopback address on a random port, so only a
            // registrar or caller on the same host can reach it; Linphone listens for SIP on its
            // configured port on the network.
            socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            throw new LinphoneCoreException(e);
        }
        Thread receiver = new Thread(() -> {
            byte[] buffer = new byte[8192];
            while (!socket.isClosed()) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (IOException e) {
                    return;
                }
                received(new String(packet.getData(), 0, packet.getLength()));
            }
        });
        receiver.setDaemon(true);
        receiver.start();
    }

    // On the receiver thread: an answer to a REGISTER, or an INVITE
    private void received(String message) {
        String[] first = message.split("\r?\n", 2)[0].split(" ", 3);
        if (first[0].equals("SIP/2.0")) {
            int code = Integer.parseInt(first[1]);
            String callId = header(message, "Call-ID");
            // the registrar's first challenge is answered once, with the digest of the account's password
            boolean challenge = code == 401 && header(message, "CSeq").startsWith("1 ");
            LinphoneProxyConfig proxy = code < 200 ? null : challenge ? pending.get(callId) : pending.remove(callId);
            if (proxy == null) return;
            if (challenge) {
                sendRegister(proxy, callId, 2, authorization(proxy.getAddress(), header(message, "WWW-Authenticate")));
                return;
            }
            String phrase = first.length > 2 ? first[2] : "";
            if (code < 300) {
                registration(proxy, RegistrationState.RegistrationOk, Reason.None, phrase);
            } else {
                registration(proxy, RegistrationState.RegistrationFailed, code == 401 ? Reason.Unauthorized : code == 403 ? Reason.BadCredentials : Reason.Unknown, phrase);
            }
        } else if (first[0].equals("INVITE")) {
            LinphoneCall call = new LinphoneCall(new LinphoneAddress(header(message, "From")));
            post(() -> calls.add(call));
            callState(call, LinphoneCall.State.IncomingReceived);
        }
    }

    private static String header(String message, String name) {
        for (String line : message.split("\r?\n")) {
            if (line.regionMatches(true, 0, name + ":", 0, name.length() + 1)) return line.substring(name.length() + 1).trim();
        }
        return "";
    }

    private void post(Runnable event) {
        synchronized (events) {
            events.add(event);
        }
    }

    /** Hands the events queued since the last call to the listeners, on the calling thread. */
    public void iterate() {
        List<Runnable> due;
        synchronized (events) {
            due = new ArrayList<>(events);
            events.clear();
        }
        for (Runnable event : due) event.run();
    }

    public void addListener(LinphoneCoreListenerBase listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(LinphoneCoreListenerBase listener) {
        listeners.remove(listener);
    }

    private void registration(LinphoneProxyConfig proxy, RegistrationState state, Reason error, String message) {
        post(() -> {
            proxy.state = state;
            proxy.error = error;
            for (LinphoneCoreListenerBase l : new ArrayList<>(listeners)) l.registrationState(this, proxy, state, message);
        });
    }

    private void callState(LinphoneCall call, LinphoneCall.State state) {
        call.state = state;
        post(() -> {
            for (LinphoneCoreListenerBase l : new ArrayList<>(listeners)) l.callState(this, call, state, state.toString());
        });
    }

    private void register(LinphoneProxyConfig proxy) {
        registration(proxy, RegistrationState.RegistrationProgress, Reason.None, "Registration in progress");
        String callId = UUID.randomUUID().toString();
        pending.put(callId, proxy);
        new Thread(() -> {
            // This stub sends the REGISTER once with Expires 3600 and never refreshes it, while
            // Linphone registers again before the expiry runs out.
            sendRegister(proxy, callId, 1, null);
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                // time-out cut short
            }
            if (pending.remove(callId) != null) registration(proxy, RegistrationState.RegistrationFailed, Reason.IOError, "No answer");
        }).start();
    }

    private void sendRegister(LinphoneProxyConfig proxy, String callId, int cseq, String authorization) {
        LinphoneAddress identity = proxy.getAddress(), registrar = new LinphoneAddress(proxy.getProxy());
        String user = "<sip:" + identity.getUserName() + "@" + identity.getDomain() + ">";
        String local = "127.0.0.1:" + socket.getLocalPort();
        byte[] request = ("REGISTER sip:" + identity.getDomain() + " SIP/2.0\r\n"
                + "Via: SIP/2.0/UDP " + local + ";branch=z9hG4bK" + callId + cseq + "\r\n"
                + "From: " + user + ";tag=" + callId.hashCode() + "\r\n"
                + "To: " + user + "\r\n"
                + "Call-ID: " + callId + "\r\n"
                + "CSeq: " + cseq + " REGISTER\r\n"
                + (authorization == null ? "" : "Authorization: " + authorization + "\r\n")
                + "Contact: <sip:" + identity.getUserName() + "@" + local + ">\r\n"
                + "Expires: 3600\r\n"
                + "Content-Length: 0\r\n\r\n").getBytes();
        try {
            socket.send(new DatagramPacket(request, request.length, InetAddress.getByName(registrar.getDomain()),
                    registrar.getPort() > 0 ? registrar.getPort() : 5060));
        } catch (IOException e) {
            // no answer then
        }
    }

    /** The Digest answer to a challenge (RFC 2617, no qop), from the password saved for the identity. */
    private String authorization(LinphoneAddress identity, String challenge) {
        Map<String, String> params = new HashMap<>();
        Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(challenge);
        while (m.find()) params.put(m.group(1), m.group(2));
        LinphoneAuthInfo info = findAuthInfo(identity.getUserName(), null, identity.getDomain());
        String user = identity.getUserName(), realm = params.get("realm"), nonce = params.get("nonce"), uri = "sip:" + identity.getDomain();
        String response = md5(md5(user + ":" + realm + ":" + (info == null ? "" : info.getPassword())) + ":" + nonce + ":" + md5("REGISTER:" + uri));
        return "Digest username=\"" + user + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"" + uri + "\", response=\"" + response + "\"";
    }

    private static String md5(String text) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void addProxyConfig(LinphoneProxyConfig proxy) {
        proxies.add(proxy);
        if (proxy.register) register(proxy);
    }

    public void setDefaultProxyConfig(LinphoneProxyConfig proxy) {
        defaultProxy = proxy;
    }

    public LinphoneProxyConfig getDefaultProxyConfig() {
        return defaultProxy;
    }

    public LinphoneProxyConfig[] getProxyConfigList() {
        return proxies.toArray(new LinphoneProxyConfig[0]);
    }

    public void clearProxyConfigs() {
        proxies.clear();
        defaultProxy = null;
    }

    public void addAuthInfo(LinphoneAuthInfo info) {
        authInfos.add(info);
    }

    /** The first auth info of that username whose realm and domain match, a null one matching any. */
    public LinphoneAuthInfo findAuthInfo(String username, String realm, String domain) {
        for (LinphoneAuthInfo info : authInfos) {
            if (info.getUsername().equals(username) && (realm == null || realm.equals(info.getRealm()))
                    && (domain == null || domain.equals(info.getDomain()))) return info;
        }
        return null;
    }

    public void removeAuthInfo(LinphoneAuthInfo info) {
        authInfos.remove(info);
    }

    public void clearAuthInfos() {
        authInfos.clear();
    }

    public PayloadType[] getAudioCodecs() {
        return codecs;
    }

    public void enablePayloadType(PayloadType pt, boolean enable) throws LinphoneCoreException {
        pt.enabled = enable;
    }

    public boolean isPayloadTypeEnabled(PayloadType pt) {
        return pt.enabled;
    }

    public LinphoneCall[] getCalls() {
        return calls.toArray(new LinphoneCall[0]);
    }

    public int getCallsNb() {
        return calls.size();
    }

    /** The latest call that is not an unanswered incoming one. */
    public LinphoneCall getCurrentCall() {
        for (int i = calls.size() - 1; i >= 0; i--) {
            if (calls.get(i).state != LinphoneCall.State.IncomingReceived) return calls.get(i);
        }
        return null;
    }

    /** An outgoing call to a number (at the default account's domain) or a SIP address. */
    public LinphoneCall invite(String to) throws LinphoneCoreException {
        // In this stub nothing goes out to the network, so the call stays in OutgoingProgress
        // until it is terminated; Linphone sends an INVITE and moves the call on as the remote
        // party answers.
        if (!to.contains("@")) to = "sip:" + to + "@" + (defaultProxy == null ? "" : defaultProxy.getDomain());
        LinphoneCall call = new LinphoneCall(new LinphoneAddress(to));
        calls.add(call);
        callState(call, LinphoneCall.State.OutgoingInit);
        callState(call, LinphoneCall.State.OutgoingProgress);
        return call;
    }

    public void acceptCall(LinphoneCall call) throws LinphoneCoreException {
        // In this stub no answer goes back to the caller and only the two state events are queued;
        // accepting in Linphone sends the 200 OK and starts the audio streams.
        callState(call, LinphoneCall.State.Connected);
        callState(call, LinphoneCall.State.StreamsRunning);
    }

    /** Ends the call; an incoming call ended unanswered counts as missed. */
    public void terminateCall(LinphoneCall call) {
        // In this stub no BYE or CANCEL reaches the other party, unlike Linphone; the call only
        // leaves the local list, and the two end states are queued.
        if (!calls.remove(call)) return;
        if (call.state == LinphoneCall.State.IncomingReceived) missedCalls++;
        callState(call, LinphoneCall.State.CallEnd);
        callState(call, LinphoneCall.State.CallReleased);
    }

    /** Hands the call on to another party: this end of it ends. */
    public void transferCall(LinphoneCall call, String to) {
        // This stub ignores the target address and sends no REFER, so the call just ends locally;
        // Linphone asks the remote party to call that address.
        terminateCall(call);
    }

    public int getMissedCallsCount() {
        return missedCalls;
    }

    // The stand-in connects through no tunnel, so the tunnel servers are taken and not kept
    public void tunnelCleanServers() {
    }

    public void tunnelAddServer(TunnelConfig config) {
    }

    public void destroy() {
        socket.close();
        listeners.clear();
    }
}
