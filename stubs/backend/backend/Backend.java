// Stands in for the operator's services, which cannot be had: the remote config, the tunnel switcher,
// the account API, the switch (OTP, credentials, rates) and the SIP registrar. One small server on
// 127.0.0.1 with its state in memory; OTPs go to its own log in place of an SMS.
package backend;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Plays the operator's services on loopback: an HTTP server and a UDP SIP socket, each on a port
 * the system picks, share this object's state. The HTTP handler reads JSON bodies for /api/ paths
 * and form fields otherwise, dispatches by path under the lock, and replies JSON, with 404 when no
 * handler answers and 400 when one throws. Signup runs sendOTP, which logs the code, then
 * getCredentials with it, which creates subscriber id and password; only then does /api/register
 * take the number. A daemon thread challenges REGISTER without credentials, checks a later digest
 * against password and nonce, and records the sender, whom ring() later sends an INVITE.
 */
public class Backend {
    // cents per minute for each destination the app offers
    static final Map<String, Integer> RATES = Map.of("91", 10, "9234", 25, "8801", 20);
    static final Pattern SIP_USER = Pattern.compile("sips?:([^@;>]+)@"), DIGEST_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    static final String REALM = "backend";
    final Gson gson = new Gson();
    final Random random = new Random();
    final HttpServer http;
    final DatagramSocket sip;
    final List<String> log = new ArrayList<>();
    // msisdn -> OTP, PIN, subscriberId; subscriberId -> password, credit, registered address
    final Map<String, String> otps = new HashMap<>(), pins = new HashMap<>(), ids = new HashMap<>(), passwords = new HashMap<>();
    // and voucher number -> amount, for the vouchers that a test created; the numbers used
    final Map<String, Double> credits = new HashMap<>(), vouchers = new HashMap<>();
    final Set<String> used = new HashSet<>();
    final Map<String, SocketAddress> contacts = new HashMap<>();
    // nonces of the registrar's challenges not yet answered
    final Set<String> nonces = new HashSet<>();
    int nextId = 7000001;

    public static Backend start() throws IOException {
        return new Backend();
    }

    Backend() throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        sip = new DatagramSocket(0, loopback);
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/", this::handle);
        http.start();
        Thread registrar = new Thread(this::registrar, "registrar");
        registrar.setDaemon(true);
        registrar.start();
    }

    public static void main(String[] args) throws IOException {
        // the HTTP server's thread keeps the process running until it is killed
        System.out.println(start().url());
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        sip.close();
    }

    public synchronized String otp(String msisdn) {
        for (int i = log.size() - 1; i >= 0; i--)
            if (log.get(i).startsWith("SMS to " + msisdn + ": "))
                return log.get(i).substring(log.get(i).lastIndexOf(' ') + 1);
        return null;
    }

    public synchronized void voucher(String number, double amount) {
        vouchers.put(number, amount);
    }

    public synchronized void credit(String subscriberId, double amount) {
        credits.merge(subscriberId, amount, Double::sum);
    }

    public void ring(String subscriberId, String callerNumber) {
        SocketAddress to;
        synchronized (this) {
            to = contacts.get(subscriberId);
        }
        if (to == null)
            throw new IllegalStateException(subscriberId + " has not registered");
        String me = "127.0.0.1:" + sip.getLocalPort(), tag = Integer.toHexString(random.nextInt());
        send("INVITE sip:" + subscriberId + "@127.0.0.1 SIP/2.0\r\nVia: SIP/2.0/UDP " + me + ";branch=z9hG4bK" + tag
                + "\r\nFrom: <sip:" + callerNumber + "@127.0.0.1>;tag=" + tag + "\r\nTo: <sip:" + subscriberId
                + "@127.0.0.1>\r\nCall-ID: " + Long.toHexString(random.nextLong()) + "@127.0.0.1\r\nCSeq: 1 INVITE\r\nContact: <sip:"
                + callerNumber + "@" + me + ">\r\nContent-Length: 0\r\n\r\n", to);
        say("INVITE " + subscriberId + " from " + callerNumber);
    }

    synchronized void say(String line) {
        log.add(line);
        System.out.println("backend: " + line);
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
        Map<String, String> in = new HashMap<>();
        Object reply;
        int code = 200;
        try {
            if (path.startsWith("/api/")) {
                Map<?, ?> json = gson.fromJson(body, Map.class);
                if (json != null)
                    json.forEach((k, v) -> in.put("" + k, "" + v));
            } else {
                for (String pair : body.split("&"))
                    if (pair.indexOf('=') > 0)
                        in.put(URLDecoder.decode(pair.substring(0, pair.indexOf('=')), UTF_8), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), UTF_8));
            }
            synchronized (this) {
                if (path.equals("/details.json"))
                    reply = map("details", details());
                else if (path.equals("/tunnel"))
                    reply = map("details", map("tunnelip", "127.0.0.1", "tunnelport", sip.getLocalPort(), "tunnelid", 1, "tunnelversionid", 1));
                else if (path.startsWith("/api/"))
                    reply = account(path.substring(5), in.getOrDefault("country_code", "") + in.getOrDefault("mobile_number", ""), in);
                else if (path.equals("/ott/ott.jsp") && "recharge".equals(in.get("actionId")))
                    reply = recharge(in.get("subscriberId"), in.get("password"), in.get("pin"));
                else if (path.equals("/ott/ott.jsp"))
                    reply = ott(in.getOrDefault("actionId", ""), in.getOrDefault("msisdn", ""), in.get("otp"));
                else if (path.equals("/getRatesDetailsJson.jsp"))
                    reply = rates(in);
                else
                    reply = null;
            }
            if (reply == null)
                code = 404;
        } catch (RuntimeException e) {
            reply = map("message", "" + e);
            code = 400;
        }
        byte[] out = gson.toJson(reply).getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    Map<String, Object> details() {
        // rsport and delaytime_ms are strings: the database client turns JSON numbers into doubles
        return map("turbulon", "127.0.0.1", "turbulonport", sip.getLocalPort(), "turbulonversionid", 1,
                "sandwich", "http://127.0.0.1", "sandwichport", http.getAddress().getPort(), "sandwichversionid", 1,
                "ams", url(), "rsip", "127.0.0.1", "rsport", "" + sip.getLocalPort(), "rstype", "0", "delaytime_ms", "1000",
                "turbulonswitcher_eti", url() + "/tunnel", "turbulonswitcher_du", url() + "/tunnel");
    }

    Map<String, Object> account(String action, String msisdn, Map<String, String> in) {
        String pin = pins.get(msisdn);
        switch (action) {
            case "check-user":
                return map("customer_exists", "" + (pin != null), "message", pin != null ? "Customer exists" : "Customer not found");
            case "register":
                if (pin != null)
                    return status(false, "Customer already exists");
                if (!ids.containsKey(msisdn))
                    return status(false, "Number not verified");
                pins.put(msisdn, in.get("pin_number"));
                return status(true, "Registered successfully");
            case "login":
                return pin != null && pin.equals(in.get("pin_number")) ? status(true, "Login successful") : status(false, "Invalid mobile number or PIN");
            case "reset-pin":
                if (pin == null)
                    return status(false, "Customer not found");
                pins.put(msisdn, in.get("new_pin_number"));
                return status(true, "PIN reset successfully");
            case "change-pin":
                if (pin == null || !pin.equals(in.get("pin_number")))
                    return status(false, "Old PIN is wrong");
                pins.put(msisdn, in.get("new_pin_number"));
                return status(true, "PIN changed successfully");
        }
        return null;
    }

    static Map<String, Object> status(boolean ok, String message) {
        return map("status", "" + ok, "message", message);
    }

    Map<String, Object> ott(String action, String msisdn, String otp) {
        String id = ids.get(msisdn);
        if (action.equals("sendOTP")) {
            String code = String.format("%04d", random.nextInt(10000));
            otps.put(msisdn, code);
            say("SMS to " + msisdn + ": your OTP is " + code);
            return map("statusCode", 1000, "message", pins.containsKey(msisdn) ? "OTP sent" : "OTP sent for signup");
        }
        if (!action.equals("getCredentials"))
            return map("statusCode", -3901600, "message", "Unknown actionId");
        if (otp != null) {
            if (!otp.equals(otps.get(msisdn)))
                return map("statusCode", -3901607, "message", "Invalid OTP");
            otps.remove(msisdn);
            if (id == null) {
                ids.put(msisdn, id = "" + nextId++);
                passwords.put(id, String.format("%08x", random.nextInt()));
            }
        } else if (id == null) {
            return map("statusCode", -3901601, "message", "Subscriber not found");
        }
        return map("statusCode", 1000, "message", "Success", "subscriberId", id, "password", passwords.get(id));
    }

    Map<String, Object> recharge(String id, String password, String voucher) {
        Double amount = vouchers.get(voucher);
        if (password == null || !password.equals(passwords.get(id)))
            return map("statusCode", -3901601, "message", "Invalid subscriber or password");
        if (amount == null)
            return map("statusCode", -3901610, "message", "Unknown voucher");
        if (!used.add(voucher))
            return map("statusCode", -3901611, "message", "Voucher already used");
        credits.merge(id, amount, Double::sum);
        return map("statusCode", 1000, "message", "Recharged with " + amount);
    }

    Map<String, Object> rates(Map<String, String> in) {
        String id = in.get("subscriberId"), password = passwords.get(id);
        Integer rate = RATES.get(in.get("destinationId"));
        if (!"getRatesDetailsWithPassword".equals(in.get("actionId")))
            return map("status", "failure", "message", "Unknown actionId");
        if (password == null || !password.equals(in.get("password")))
            return map("status", "failure", "message", "Invalid subscriber or password");
        if (rate == null)
            return map("status", "failure", "message", "Unknown destination");
        int minutes = (int) Math.round(credits.getOrDefault(id, 0.0) * 100) / rate;
        if (minutes <= 0)
            return map("status", "failure", "message", "Not allowed to make call");
        return map("status", "success", "minutesAllowed", minutes);
    }

    void registrar() {
        byte[] buf = new byte[65535];
        while (!sip.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                sip.receive(p);
                String msg = new String(p.getData(), 0, p.getLength(), UTF_8);
                // Any request other than REGISTER is dropped without a reply here, whereas RFC
                // 3261 has a server answer every request but ACK, if only with an error status.
                if (!msg.startsWith("REGISTER "))
                    continue;
                Matcher m = SIP_USER.matcher(header(msg, "To") + " " + header(msg, "From"));
                String user = m.find() ? m.group(1) : "", auth = header(msg, "Authorization"), nonce = Long.toHexString(random.nextLong());
                Map<String, String> digest = new HashMap<>();
                for (Matcher d = DIGEST_PARAM.matcher(auth); d.find(); )
                    digest.put(d.group(1), d.group(2));
                int code;
                synchronized (this) {
                    // no credentials: challenged; else the digest must be the one of the password held
                    String password = passwords.get(user);
                    if (auth.isEmpty()) {
                        nonces.add(nonce);
                        code = 401;
                    } else {
                        String expected = md5(md5(user + ":" + REALM + ":" + password) + ":" + digest.get("nonce") + ":" + md5("REGISTER:" + digest.get("uri")));
                        code = password != null && nonces.remove(digest.get("nonce")) && expected.equals(digest.get("response")) ? 200 : 403;
                    }
                    // The binding is the packet's source address, kept until replaced and with no
                    // expiry, whereas an RFC 3261 registrar binds the Contact URI for the time the
                    // Expires value grants.
                    if (code == 200)
                        contacts.put(user, p.getSocketAddress());
                }
                StringBuilder reply = new StringBuilder(code == 200 ? "SIP/2.0 200 OK\r\n" : code == 401 ? "SIP/2.0 401 Unauthorized\r\n" : "SIP/2.0 403 Forbidden\r\n");
                for (String h : new String[]{"Via", "From", "To", "Call-ID", "CSeq"})
                    reply.append(h).append(": ").append(header(msg, h)).append("\r\n");
                if (code == 401)
                    reply.append("WWW-Authenticate: Digest realm=\"" + REALM + "\", nonce=\"" + nonce + "\"\r\n");
                send(reply.append("Content-Length: 0\r\n\r\n").toString(), p.getSocketAddress());
                say("REGISTER " + user + ": " + code);
            } catch (IOException | UncheckedIOException | NoSuchAlgorithmException e) {
                // socket closed by stop(), or a reply that could not be sent
            }
        }
    }

    static String md5(String text) throws NoSuchAlgorithmException {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(UTF_8))));
    }

    static String header(String msg, String name) {
        for (String line : msg.split("\r?\n"))
            if (line.regionMatches(true, 0, name + ":", 0, name.length() + 1))
                return line.substring(name.length() + 1).trim();
        return "";
    }

    void send(String msg, SocketAddress to) {
        byte[] b = msg.getBytes(UTF_8);
        try {
            sip.send(new DatagramPacket(b, b.length, to));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
