/*
 * Runs the launch screen. It listens to the Firebase "details" node, saves the switch, SIP, delay
 * and switcher settings it reads into SessionManager, and then asks the user to choose between two
 * network buttons. The choice sets du_network, which later picks the stored switcher address. Once
 * LinphoneService is ready, either at once or after ServiceWaitThread polls for it, launchhomepage
 * runs on the main thread. It restricts audio to g729 and starts ApiCall_GETSwitcherTunnel, whose
 * result saves tunnel settings and opens the next screen. Any failure along this path shows
 * ShowDialogError, which ends the process.
 */
package org.linphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import net.bohush.geometricprogressview.GeometricProgressView;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.Navigationfragments.ExceptionHandler;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.PayloadType;
import org.linphone.mediastream.Log;
import org.linphone.navigation.ConnectionDetector;
import org.linphone.navigation.NavigationHome;
import org.linphone.navigation.Screen1;
import org.linphone.navigation.SessionManager;

public class LinphoneLauncherActivity extends Activity {

    /**
     * Created only when the service is not ready yet; the thread clears this field itself after
     * handing off to the main thread.
     */
    private ServiceWaitThread mServiceThread;
    /**
     * Created in onCreate on the main thread, so runnables posted from ServiceWaitThread and the
     * delayed navigation both run on the UI thread.
     */
    private Handler mHandler;
    ApiCall_GETSwitcherTunnel apiCall_get;
    SessionManager session;
    GeometricProgressView progressView;
    ConnectionDetector cd;
    /**
     * Set by the network dialog before the tunnel request starts; doInBackground reads it to
     * choose between the turbulonswitcher_du and turbulonswitcher_eti addresses.
     */
    boolean du_network=false;
    /**
     * The reference and the listener are kept as fields so onDestroy can detach the same listener
     * instance.
     */
    Firebase reference;
    ValueEventListener valueEventListener;
    boolean flag=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Installed before anything else, so uncaught exceptions on any thread, including the
        // RuntimeException thrown by ServiceWaitThread, go to ExceptionHandler.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
		if (getResources().getBoolean(R.bool.orientation_portrait_only)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setContentView(R.layout.launch_screen);

        session = new SessionManager(this);
        progressView = (GeometricProgressView) findViewById(R.id.progressView);
        progressView.setVisibility(View.VISIBLE);
        cd = new ConnectionDetector(this);
        mHandler = new Handler();
        // Must run before the Firebase reference below is constructed.
        Firebase.setAndroidContext(this);
        reference = new Firebase("https://YOUR_FIREBASE_PROJECT.firebaseio.com/");
         valueEventListener=new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Gson gson = new Gson();
                // The snapshot value is turned into JSON through Gson. Because the listener sits
                // on the "details" child, that child must itself contain a nested "details" object
                // for the reads below to succeed.
                String reqJson = gson.toJson(dataSnapshot.getValue());
                try {
                    // Throws NullPointerException when the node has no value, which the catch
                    // below turns into the error dialog.
                    dataSnapshot.getValue().toString();
                    JSONObject json_details = new JSONObject(reqJson);
                    JSONObject details = json_details.getJSONObject("details");
                    // The value is discarded, but getString still throws JSONException when the
                    // key is missing, so this key is required. The same holds for the getInt calls
                    // on turbulonport and turbulonversionid.
                    details.getString("turbulon");
                    String switchip = details.getString("sandwich");
                    String ams = details.getString("ams");
                    String sipip = details.getString("rsip");
                    String sipport = details.getString("rsport");
                    String siptype = details.getString("rstype");
                    String delaytime_ms = details.getString("delaytime_ms");
                    String turbulonswitcher_eti = details.getString("turbulonswitcher_eti");
                    String turbulonswitcher_du = details.getString("turbulonswitcher_du");
                    details.getInt("turbulonport");
                    int switchport;
                    // sandwichport is optional. If it is missing or not a number, 0 is stored as
                    // the switch port and the remaining reads continue.
                    try {
                        switchport = details.getInt("sandwichport");
                    } catch (JSONException e) {
                        switchport = 0;
                        e.printStackTrace();
                    }
                    details.getInt("turbulonversionid");
                    final int switchversionid = details.getInt("sandwichversionid");

                    session.Saveturbulonswitcher_eti(turbulonswitcher_eti);
                    session.Saveturbulonswitcher_du(turbulonswitcher_du);
                    progressView.setVisibility(View.VISIBLE);

                    // The version id is passed twice, once as an int and once as its String form.
                    session.SaveSwitchData(switchversionid, switchport, switchip, String.valueOf(switchversionid), ams);
                    session.SaveSipData(sipip, sipport, siptype);
                    session.SaveDelayTime(delaytime_ms);
                    flag=true;
                    // A final copy is needed because the click listeners can capture only
                    // effectively final locals, and switchport may be reassigned in its catch
                    // block.
                    final int finalSwitchport = switchport;
                    // let the user pick the network, which selects the tunnel switcher address
                    LayoutInflater layoutInflater = LayoutInflater.from(LinphoneLauncherActivity.this);
                    final View promptView = layoutInflater.inflate(R.layout.networkchoserpopup, null);
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LinphoneLauncherActivity.this);
                    alertDialogBuilder.setView(promptView);
                    // The dialog cannot be cancelled, so startup continues only through one of the
                    // two buttons.
                    alertDialogBuilder.setCancelable(false);
                    Button du = (Button) promptView.findViewById(R.id.du);
                    Button other = (Button) promptView.findViewById(R.id.other);
                    final AlertDialog OptionDialog = alertDialogBuilder.create();
                    du.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                OptionDialog.dismiss();
                            // Marks the du network, so the tunnel request posts to the stored
                            // turbulonswitcher_du address.
                            du_network=true;
                            progressView.setVisibility(View.VISIBLE);
                            session.SaveSwitchData(switchversionid, finalSwitchport, switchip, String.valueOf(switchversionid), ams);
                            session.SaveSipData(sipip, sipport, siptype);
                            session.SaveDelayTime(delaytime_ms);
                            flag=true;
                            // If the service is already running, the launch continues immediately.
                            // Otherwise the service is started and ServiceWaitThread polls until
                            // it reports ready.
                            if (LinphoneService.isReady()) {
                                launchhomepage();
                            } else {
                                startService(new Intent(Intent.ACTION_MAIN).setClass(LinphoneLauncherActivity.this, LinphoneService.class));
                                mServiceThread = new ServiceWaitThread();
                                mServiceThread.start();
                            }
                        }
                    });
                    // Same steps as the du button, except du_network is false, so the
                    // turbulonswitcher_eti address is used.
                    other.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            OptionDialog.dismiss();
                            du_network=false;
                            progressView.setVisibility(View.VISIBLE);
                            session.SaveSwitchData(switchversionid, finalSwitchport, switchip, String.valueOf(switchversionid), ams);
                            session.SaveSipData(sipip, sipport, siptype);
                            session.SaveDelayTime(delaytime_ms);
                            flag=true;
                            if (LinphoneService.isReady()) {
                                launchhomepage();
                            } else {
                                startService(new Intent(Intent.ACTION_MAIN).setClass(LinphoneLauncherActivity.this, LinphoneService.class));
                                mServiceThread = new ServiceWaitThread();
                                mServiceThread.start();
                            }
                        }
                    });
                    // show it
                    OptionDialog.show();
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    lp.copyFrom(OptionDialog.getWindow().getAttributes());
                    OptionDialog.getWindow().setAttributes(lp);

                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                    ShowDialogError("Please try again later...", getString(R.string.app_name)+" Warning!");
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                // Only a toast is shown here. No dialog or navigation follows, so the launch
                // screen stays up with its progress view.
                Toast.makeText(LinphoneLauncherActivity.this, ""+firebaseError, Toast.LENGTH_SHORT).show();
            }
        };
        reference.child("details").addValueEventListener(valueEventListener);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching the listener stops further callbacks after the activity is gone.
        reference.child("details").removeEventListener(valueEventListener);
    }

    /**
     * Shows a dialog that cannot be cancelled. Its only button sends the user to the home screen,
     * finishes this activity and calls System.exit(0), which ends the whole process.
     */
    private void ShowDialogError(String message,String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(LinphoneLauncherActivity.this);
        builder.setCancelable(false);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("OKAY",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                System.exit(0);
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Posts to the selected switcher address off the main thread, then parses the tunnel settings
     * from the response on the main thread.
     */
    public class ApiCall_GETSwitcherTunnel extends AsyncTask<Object, String, String> {
        @Override
        protected String doInBackground(Object... obj) {
            String result = "";
            // Left empty, so the POST sends an empty body.
            String data = "";
            HttpURLConnection conn = null;
            BufferedReader reader = null;
            try {
                String link="";
                if(du_network)
                    if(session.getturbulonswitcher_du().get("turbulonswitcher_du").toLowerCase().contains("http"))
                        link = session.getturbulonswitcher_du().get("turbulonswitcher_du");
                    else
                        link = "https://"+session.getturbulonswitcher_du().get("turbulonswitcher_du");
                else
                if(session.getturbulonswitcher_eti().get("turbulonswitcher_eti").toLowerCase().contains("http"))
                    link = session.getturbulonswitcher_eti().get("turbulonswitcher_eti");
                else
                    link = "https://"+session.getturbulonswitcher_eti().get("turbulonswitcher_eti");


                URL url1 = new URL(link);
                conn = (HttpURLConnection) url1.openConnection();
                // Connect timeout of 30000 ms, that is 30 seconds.
                conn.setConnectTimeout(30000);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);

                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write(data);
                wr.flush();

                // The status is not checked here. For a status of 400 or above, getInputStream
                // throws an IOException, which the catch turns into an empty result.
                conn.getResponseCode();

                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                StringBuilder sb = new StringBuilder();
                String line = null;

                while ((line = reader.readLine()) != null) {
                    // A newline is appended after each line, so the result is the full body as
                    // read.
                    sb.append(line + "\n");
                }

                result = sb.toString();

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (reader != null) {
                        reader.close();
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Returns "" after any failure in the try block.
            return result;
        }

        @Override
        protected void onPostExecute(String res) {
            // A failed request arrives here as "". Parsing it throws JSONException, which leads to
            // the error dialog.
            if (res != null) {
                JSONObject json = null;
                try {
                    json = new JSONObject(res);
                    JSONObject details = json.getJSONObject("details");
                    if (details != null) {
                        String tunnelip = details.getString("tunnelip");
                        String tunnelport = details.getString("tunnelport");
                        String tunnelid = details.getString("tunnelid");
                        String tunnelversionid = details.getString("tunnelversionid");

                        // The tunnel port, id and version id arrive as strings and are converted
                        // to integers before being saved.
                        session.SaveTunnelData(Integer.valueOf(tunnelversionid),
                                Integer.valueOf(tunnelport),
                                tunnelip,
                                Integer.valueOf(tunnelid));

                         try {

                            LinphonePreferences mPrefs = LinphonePreferences.instance();

                            // The tunnelSwitched flag records whether the host and port were
                            // written to LinphonePreferences: false when they were written, true
                            // when instance() returned null.
                            if (mPrefs != null) {
                                mPrefs.setTunnelHost(tunnelip);
                                mPrefs.setTunnelPort(Integer.valueOf(tunnelport));
                                session.tunnelSwitched(false);
                            }else {
                                session.tunnelSwitched(true);
                            }

                        }
                        catch (Exception e){
                            e.printStackTrace();
                            android.util.Log.e("errreerrerrr",e.toString());
                        }


                        // Waits 1000 ms before leaving. A CountryCode that is empty or only
                        // whitespace (for example " ", which trims to length 0) opens Screen1; any
                        // other value opens NavigationHome.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                Class<? extends Activity> classToStart;
                                String ccode = session.getCredentials().get("CountryCode");

                                if (ccode.trim().length() == 0)
                                    classToStart = Screen1.class;
                                else
                                    classToStart = NavigationHome.class;

                                Intent intent = new Intent(LinphoneLauncherActivity.this, classToStart);
                                // Marks the intent as coming from the launcher and forwards the
                                // data URI this activity was started with.
                                intent.putExtra("launcher", "launcher");
                                intent.setData(getIntent().getData());
                                startActivity(intent);
                                finish();

                            }
                        }, 1000);

                    } else
                        ShowDialogError("Please try again later...", getString(R.string.app_name)+" Warning!");
                } catch (JSONException e) {
                    e.printStackTrace();
                    ShowDialogError("Please try again later...", getString(R.string.app_name)+" Warning!");
                }
            }
            else {
                ShowDialogError("Please try again later...", getString(R.string.app_name)+" Warning!");
            }
            super.onPostExecute(res);
        }
    }

    /**
     * Walks every audio codec of the core, enabling each one whose mime matches case-insensitively
     * (so "g729" matches "G729") and disabling all the rest. A codec that cannot be changed is
     * logged and skipped, and the loop continues.
     */
    private void enableJustOneAudioCodec(String mime) {
        for (PayloadType pt : LinphoneManager.getLc().getAudioCodecs()) {
            try {
                if (pt.getMime().equalsIgnoreCase(mime)) {
                    LinphoneManager.getLc().enablePayloadType(pt, true);
                } else {
                    LinphoneManager.getLc().enablePayloadType(pt, false);
                }
            } catch (LinphoneCoreException ex) {
                Log.w(ex, "Unable to modify status for codec " + pt.getMime());
            }
        }
    }

    /**
     * A failure while restricting codecs is printed and the launch still proceeds. Log collection
     * and debug mode are turned on before the tunnel request.
     */
    private void launchhomepage() {
        try {
            enableJustOneAudioCodec("g729");
        } catch (Exception e) {
            e.printStackTrace();
        }
        LinphoneCoreFactory.instance().enableLogCollection(true);
        LinphoneCoreFactory.instance().setDebugMode(true, getString(R.string.app_name));
        // A new task is built on every call because an AsyncTask instance can be executed only
        // once.
        apiCall_get = new ApiCall_GETSwitcherTunnel();
        if (apiCall_get.getStatus() != AsyncTask.Status.RUNNING) {
            apiCall_get.execute();
        } else {
            apiCall_get.cancel(true);
            apiCall_get.execute();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Polls LinphoneService.isReady() every 30 ms off the main thread. It then posts
     * launchhomepage through mHandler, because the AsyncTask it starts must be executed on the UI
     * thread.
     */
    private class ServiceWaitThread extends Thread {
        public void run() {
            while (!LinphoneService.isReady()) {
                try {
                    sleep(30);
                } catch (InterruptedException e) {
                    // An interrupt ends the wait with an exception, which reaches the default
                    // handler set in onCreate.
                    throw new RuntimeException("waiting thread sleep() has been interrupted");
                }
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    launchhomepage();
                }
            });
            mServiceThread = null;
        }
    }

}
