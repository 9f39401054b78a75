/*
 * Activity that lets the user enter a tunnel host and port and saves them when the save button is
 * clicked. The click handler trims both fields, flags the first empty one with an error, and
 * otherwise writes the values to SessionManager and, if an instance exists, to
 * LinphonePreferences.
 */
package org.linphone.navigation;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.linphone.LinphonePreferences;
import org.linphone.R;

public class TunnelChangerandLogger extends AppCompatActivity {

    Button savebutton;
    EditText tunnelport,tunnelip;
    SessionManager session;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tunnel_changerand_logger);

        savebutton = (Button) findViewById(R.id.savebutton);
        tunnelport = (EditText) findViewById(R.id.tunnelport);
        tunnelip = (EditText) findViewById(R.id.tunnelip);
        session = new SessionManager(TunnelChangerandLogger.this);
        // Save button click event
        savebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Get tunnel IP and port from EditText
                String tunnelIPVal = tunnelip.getText().toString().trim();
                String tunnelPortVal = tunnelport.getText().toString().trim();

                // Check that tunnel IP and port are filled
                if (tunnelIPVal.length() == 0) {
                    tunnelip.setError("Enter Tunnel Ip here");
                    tunnelport.setError(null);
                }
                else if (tunnelPortVal.length() == 0) {
                    tunnelport.setError("Enter Tunnel Port here");
                    tunnelip.setError(null);
                }
                else {
                    // Trimmed text such as "5060" parses to 5060; text that is not a decimal int
                    // throws NumberFormatException.
                    int port = Integer.valueOf(tunnelPortVal);
                    // The stored tunnel version and id are read back and passed unchanged, so only
                    // the port and host are replaced.
                    session.SaveTunnelData(session.gettunnelversion().get("tunnelversion"), port, tunnelIPVal, session.gettunnelid().get("tunnelid"));
                    LinphonePreferences mPrefs = LinphonePreferences.instance();
                    if (mPrefs != null) {
                        mPrefs.setTunnelHost(tunnelIPVal);
                        mPrefs.setTunnelPort(port);
                    }
                }
            }
        });
    }
}
