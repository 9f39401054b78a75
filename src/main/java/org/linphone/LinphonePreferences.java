package org.linphone;

import android.content.Context;
import android.content.SharedPreferences;

import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.core.TunnelConfig;

/**
 * The settings of the SIP engine: the tunnel, the SIP account, and the permissions already asked for.
 * Reached through the running LinphoneService: instance() is null while the service is not ready.
 */
public class LinphonePreferences {
    private static final LinphonePreferences instance = new LinphonePreferences();

    public static LinphonePreferences instance() {
        return LinphoneService.isReady() ? instance : null;
    }

    private SharedPreferences prefs() {
        return LinphoneService.instance().getSharedPreferences("linphone", Context.MODE_PRIVATE);
    }

    public void setTunnelHost(String host) {
        prefs().edit().putString("tunnel_host", host).commit();
        applyTunnel();
    }

    public void setTunnelPort(int port) {
        prefs().edit().putInt("tunnel_port", port).commit();
        applyTunnel();
    }

    public TunnelConfig getTunnelConfig() {
        TunnelConfig config = new TunnelConfig();
        config.setHost(prefs().getString("tunnel_host", null));
        config.setPort(prefs().getInt("tunnel_port", 0));
        return config;
    }

    private void applyTunnel() {
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (lc != null) {
            lc.tunnelCleanServers();
            lc.tunnelAddServer(getTunnelConfig());
        }
    }

    /** True the first time it is asked about a permission. */
    public boolean firstTimeAskingForPermission(String permission) {
        boolean first = prefs().getBoolean(permission, true);
        prefs().edit().putBoolean(permission, false).commit();
        return first;
    }

    public boolean isFriendlistsubscriptionEnabled() {
        return false;
    }

    public int getAccountCount() {
        return LinphoneManager.getLc().getProxyConfigList().length;
    }

    public String getAccountUsername(int n) {
        return LinphoneManager.getLc().getProxyConfigList()[n].getAddress().getUserName();
    }

    public String getAccountDomain(int n) {
        return LinphoneManager.getLc().getProxyConfigList()[n].getDomain();
    }

    /**
     * Replaces the accounts with username@domain, registered at domain:port over transport
     * ("udp", "tcp" or "tls"), and makes it the default; the core then registers it.
     */
    public void saveAccount(String username, String password, String domain, String port, String transport) {
        LinphoneCore lc = LinphoneManager.getLc();
        LinphoneCoreFactory factory = LinphoneCoreFactory.instance();
        LinphoneProxyConfig proxy = factory.createProxyConfig("sip:" + username + "@" + domain,
                "sip:" + domain + ":" + port + ";transport=" + transport, null, true);
        lc.clearProxyConfigs();
        lc.clearAuthInfos();
        lc.addAuthInfo(factory.createAuthInfo(username, null, password, null, null, domain));
        lc.addProxyConfig(proxy);
        lc.setDefaultProxyConfig(proxy);
    }
}
