/*
 * Runs sign-in for a mobile number. The number is first checked against the server: an existing
 * user then logs in with a PIN, while a new user, or one resetting a PIN, first verifies a
 * one-time code in OTPVerification before credentials are fetched and saved through
 * SessionManager. Click handlers validate the number and open PIN dialogs. AsyncTask subclasses
 * post the JSON in nameValuePair to the base-url API, and ApiCall_POST calls reach an ott.jsp
 * address built from the stored switch host and port. These steps share activity fields:
 * nameValuePair is rebuilt before each task, pin1 carries the typed PIN to later requests, flag
 * selects the signup or forgot handler once an OTP is sent, and cred_js holds the getCredentials
 * reply that Register and Forgot read. Each successful path ends by saving credentials and opening
 * NavigationHome.
 */
package org.linphone.navigation;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.hbb20.CountryCodePicker;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.Navigationfragments.ExceptionHandler;
import org.linphone.R;

public class Screen1 extends Activity {
    /**
     * Selects which handler gets the sendOTP reply: true means the signup handler and false the
     * forgot-PIN handler. proceedOTPRequest writes it, and onRequestPermissionsResult reads it
     * later, after a permission prompt has interrupted the flow.
     */
    Boolean flag = false;
    Button register;
    EditText mobileeditText;
    /**
     * forgot starts the PIN reset. condition is a text view shown only while the selected country
     * code is 971.
     */
    TextView forgot, condition;
    CountryCodePicker countryCode;
    /**
     * Queried before OTP requests, login resumption and credential calls. When it reports no
     * connection, an error dialog replaces the request.
     */
    ConnectionDetector cd;
    /**
     * Only one progress dialog slot exists. Every AsyncTask puts a new dialog here in
     * onPreExecute, and showProgress reuses whatever instance the slot holds, so each dismiss()
     * acts on the most recently stored dialog.
     */
    ProgressDialog progressDialog;
    /**
     * Full endpoint URLs, each built once in onCreate from the base url stored in the session.
     */
    String CheckUserLink, LoginLink, ForgotLink, RegisterLink;
    /**
     * PIN typed in the latest dialog. Later it is sent as pin_number for login and register, or as
     * new_pin_number for reset, possibly after a permission prompt or the OTP screen has come and
     * gone.
     */
    String pin1;
    /**
     * nameValuePair is the request body that every AsyncTask reads in doInBackground, so it must
     * be rebuilt before each execute. cred_js keeps the getCredentials reply, and Register and
     * Forgot take subscriberId and password from it on success.
     */
    JSONObject nameValuePair, cred_js;
    SessionManager session;
    /**
     * Response slot shared by all four AsyncTasks. It is written on the background thread and read
     * in onPostExecute. It is set back to null when status or message is missing, so the generic
     * retry dialog shows.
     */
    JSONObject jsonObject;
    PopupWindow popupWindowPrefix;
    /**
     * Raw strings copied from responses. Each status is compared with exactly "true", so "True" or
     * "1" count as failure.
     */
    String userstatus, CheckUsermessage, registerstatus, Registermessage, loginstatus, Loginmessage, forgotstatus, Forgotmessage;
    /**
     * A new instance is stored for every call, because an AsyncTask can execute only once.
     */
    Register register_task;
    Login login_task;
    CheckUserExistance checkuser_task;
    Forgot forgot_task;
    /**
     * Permission request codes. Code 1 comes from the OTP path, and its result sends the OTP. Code
     * 3 comes from the login PIN dialog, and its result runs Login.
     */
    private static final int PERMISSION_REQUEST_CODE = 1, PERMISSION_REQUEST_CODE1 = 3;
    /**
     * OptionDialog holds the login PIN dialog built by CheckUserExistance. The code 3 permission
     * result dismisses it, so it must be assigned before requestPermission2 runs.
     */
    AlertDialog OptionDialog, alert;
    /**
     * Static, so its value outlives this activity instance. It is set from the text of the sendOTP
     * reply message.
     */
    public static boolean isSignUp = false;
    /**
     * Request codes for OTPVerification. onActivityResult uses them to tell a new registration
     * from a PIN reset.
     */
    private static final int SIGNUP = 2;
    private static final int FORGOT = 4;

    /**
     * Builds the screen and wires its two entry points: register leads to the check-user call, and
     * forgot leads to the new-PIN dialog. Both apply the same number rule. An empty number is
     * rejected. With country code 971 the trimmed number must be exactly 9 characters and must not
     * start with "0", so "501234567" passes while "0501234567" fails. Any other country code skips
     * the length check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Custom error Handling-------------------------------------------
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(Screen1.this));
        // Created before any task runs so that showProgress always has an instance, even if it is
        // called before an AsyncTask has replaced the slot.
        progressDialog = new ProgressDialog(Screen1.this);
        //defining layout---------------------------------------------------
        setContentView(R.layout.activity_screen1);
        register = (Button) findViewById(R.id.register);
        countryCode = (CountryCodePicker) findViewById(R.id.countrycode);
        cd = new ConnectionDetector(Screen1.this);
        //mobile number------------------------------------------------------
        mobileeditText = (EditText) findViewById(R.id.mobileeditText);
        condition = (TextView) findViewById(R.id.condition);
        forgot = (TextView) findViewById(R.id.forgot);
        session = new SessionManager(Screen1.this);
        CheckUserLink = session.getbaseurl().get("baseurl") + "/api/check-user";
        LoginLink = session.getbaseurl().get("baseurl") + "/api/login";
        RegisterLink = session.getbaseurl().get("baseurl") + "/api/register";
        ForgotLink = session.getbaseurl().get("baseurl") + "/api/reset-pin";
        //country code listener----------------------------------------------
        countryCode.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
            @Override
            public void onCountrySelected() {
                // Any earlier error is cleared on country change because the validity rule depends
                // on the selected code.
                mobileeditText.setError(null);
                if (countryCode.getSelectedCountryCode().equalsIgnoreCase("971")) {
                    condition.setVisibility(View.VISIBLE);
                } else {
                    condition.setVisibility(View.GONE);
                }
            }
        });
        //forgot PIN-----------------------------------------------
        forgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only whitespace counts as empty because the text is trimmed. The requests later
                // send the untrimmed field text.
                if (mobileeditText.getText().toString().trim().length() == 0) {
                    mobileeditText.setError("Enter mobile number!");
                } else {
                    if (countryCode.getSelectedCountryCode().equalsIgnoreCase("971")) {
                        // Applies the 971 rule: the number is rejected when its length is not 9 or
                        // when it starts with 0.
                        if ((mobileeditText.getText().toString().trim().length() != 9) || mobileeditText.getText().toString().trim().startsWith("0")) {
                            mobileeditText.setError("Enter a valid mobile number!");
                        } else {
                            mobileeditText.setError(null);
                            forgotpopup();
                        }
                    } else {
                        mobileeditText.setError(null);
                        forgotpopup();
                    }
                }
            }
        });
        //signup-----------------------------------------------------
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same validation as the forgot handler. Only the final call differs: here the
                // server is asked whether the number already has an account.
                if (mobileeditText.getText().toString().trim().length() == 0) {
                    mobileeditText.setError("Enter mobile number!");
                } else {
                    if (countryCode.getSelectedCountryCode().equalsIgnoreCase("971")) {
                        if ((mobileeditText.getText().toString().trim().length() != 9) || mobileeditText.getText().toString().trim().startsWith("0")) {
                            mobileeditText.setError("Enter a valid mobile number!");
                        } else {
                            mobileeditText.setError(null);
                            CallCheckUserAPI();
                        }
                    } else {
                        mobileeditText.setError(null);
                        CallCheckUserAPI();
                    }
                }
            }
        });
    }

    /**
     * Posts category id, country code and the number to check-user. CheckUserExistance reads
     * nameValuePair only inside doInBackground, so the object is completed before execute. A
     * JSONException is only printed, and the body keeps whatever keys were put before it.
     */
    public void CallCheckUserAPI() {
        //creating request parameters------------------------------------
        try {
            nameValuePair = new JSONObject();
            nameValuePair.put("category_id", getString(R.string.category_id));
            nameValuePair.put("country_code", countryCode.getSelectedCountryCode());
            nameValuePair.put("mobile_number", mobileeditText.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A newly constructed AsyncTask is in the PENDING state, so execution continues through
        // the else branch with the check-user URL.
        checkuser_task = new CheckUserExistance();
        if (checkuser_task.getStatus() == AsyncTask.Status.RUNNING) {
            checkuser_task.cancel(true);
            checkuser_task.execute(CheckUserLink);
        } else {
            checkuser_task.execute(CheckUserLink);
        }
    }

    //--------------------------------------------------------forgot popup dialog-----------------------------------------------------------------------------
    public void forgotpopup() {
        // get forgot.xml view
        View promptView = LayoutInflater.from(Screen1.this).inflate(R.layout.forgot, null);
        // Shows a non-cancelable dialog that asks for a new PIN twice. The close icon dismisses it
        // without any request. When both entries match, the PIN stays in pin1 and
        // proceedOTPRequest(false) runs. The reply then reaches ShowDialogAfterOTP_Forgot, and the
        // reset finishes in onActivityResult under FORGOT.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Screen1.this);
        alertDialogBuilder.setView(promptView);
        alertDialogBuilder.setCancelable(false);
        //----------variable declaration--------------------------------------------------------
        ImageView close = (ImageView) promptView.findViewById(R.id.close);
        final TextInputLayout pinhint = (TextInputLayout) promptView.findViewById(R.id.pinhint);
        final EditText edt_otp1 = (EditText) promptView.findViewById(R.id.edt_otp1);
        final TextInputLayout repinhint = (TextInputLayout) promptView.findViewById(R.id.repinhint);
        final EditText edt_otp11 = (EditText) promptView.findViewById(R.id.edt_otp11);
        Button reset = (Button) promptView.findViewById(R.id.forgot);
        // create an alert dialog
        final AlertDialog OptionDialog = alertDialogBuilder.create();
        //--------------------close changing popup------------------------------------------------------------------
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses the dialog local to this method. This local dialog hides the activity
                // field of the same name, so the field is left untouched.
                OptionDialog.dismiss();
            }
        });
        //--------------------- dialog reset--------------------------------
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // pin1 is written before validation, so even a rejected attempt replaces the
                // activity-wide PIN.
                pin1 = edt_otp1.getText().toString();
                String pin2 = edt_otp11.getText().toString();
                // Checks run in a fixed order: empty new PIN, then empty re-entry, then mismatch.
                // Each sets one error and clears the other, and the comparison ignores case.
                if (edt_otp1.getText().toString().length() == 0) {
                    pinhint.setError("Enter you New PIN");
                    repinhint.setError(null);
                } else if (edt_otp11.getText().toString().length() == 0) {
                    repinhint.setError("Re-enter PIN");
                    pinhint.setError(null);
                } else if (!(pin1.equalsIgnoreCase(pin2))) {
                    repinhint.setError("PIN mismatch found");
                    pinhint.setError(null);
                } else {
                    // The OTP request starts before the dialog closes. The dialog is dismissed
                    // whether proceedOTPRequest sends the request, asks for permissions or reports
                    // no connection.
                    proceedOTPRequest(false);
                    OptionDialog.dismiss();
                }
            }
        });
        OptionDialog.show();
        // After show(), the window's current attributes are copied into a fresh LayoutParams and
        // applied back, with no field changed in between.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(OptionDialog.getWindow().getAttributes());
        OptionDialog.getWindow().setAttributes(lp);
    }

    //---------------REGISTER ASYNC TASK -------------------------------------------------------------------------------------------------------------
    private class Register extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(Screen1.this);
            progressDialog.setMessage("registering...");
            progressDialog.setCancelable(false);
            progressDialog.show();

        }

        @Override
        protected Void doInBackground(String... data) {
            data[0] = data[0].replace(" ", "%20");
            data[0] = data[0].replace("\n", "%20");
            jsonObject = JSONfunctions.postJSONfromURL(data[0], nameValuePair);
            // A null reply skips parsing. If status or message is missing, the reply is set back
            // to null, so onPostExecute treats both cases alike.
            if (jsonObject != null) {
                try {
                    registerstatus = jsonObject.getString("status");
                    Registermessage = jsonObject.getString("message");
                } catch (JSONException e) {
                    Log.e("Error", e.getMessage());
                    e.printStackTrace();
                    jsonObject = null;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void args) {
            // The progress dialog is dismissed before any branch, so it never stays over the error
            // dialog or the next screen.
            progressDialog.dismiss();
            if (jsonObject != null) {
                if (registerstatus.equals("true")) {
                    try {
                        // The saved subscriber id and password come from cred_js, the earlier
                        // getCredentials reply, not from the register response. The rest of the
                        // record is the selected country code and the typed number.
                        session.saveCredentials(cred_js.getString("subscriberId"), cred_js.getString("password"), "0", countryCode.getSelectedCountryCode(), mobileeditText.getText().toString(), "false");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // finish() removes this screen, so Back from NavigationHome does not return
                    // here.
                    Intent i = new Intent(Screen1.this, NavigationHome.class);
                    startActivity(i);
                    finish();
                } else {
                    ShowDialogError(Registermessage, getString(R.string.app_name) + " Warning");
                }
            } else {
                ShowDialogError("Please try after sometime...", getString(R.string.app_name) + " Warning");
            }
        }

    }

    //-------------------------LOGIN ASYNC TASK ---------------------------------------------------------------------
    private class Login extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(Screen1.this);
            progressDialog.setMessage("login...");
            progressDialog.setCancelable(false);
            progressDialog.show();

        }

        @Override
        protected Void doInBackground(String... data) {
            data[0] = data[0].replace(" ", "%20");
            data[0] = data[0].replace("\n", "%20");
            jsonObject = JSONfunctions.postJSONfromURL(data[0], nameValuePair);
            if (jsonObject != null) {
                try {
                    loginstatus = jsonObject.getString("status");
                    Loginmessage = jsonObject.getString("message");
                } catch (JSONException e) {
                    Log.e("Error", e.getMessage());
                    e.printStackTrace();
                    jsonObject = null;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void args) {
            progressDialog.dismiss();
            if (jsonObject != null) {
                if (loginstatus.equals("true")) {
                    // This branch creates its own SessionManager, and the switch host and port are
                    // read from it.
                    SessionManager session = new SessionManager(Screen1.this);
                    String domain;
                    if (!session.getswitchip().get("switchip").toLowerCase().contains("http")) {
                        if (session.getswitchport().get("switchport") == 0) {
                            domain = "https://" + session.getswitchip().get("switchip") + "/";
                        } else {
                            domain = "https://" + session.getswitchip().get("switchip") + ":" + session.getswitchport().get("switchport") + "/";
                        }
                    } else {
                        if (session.getswitchport().get("switchport") == 0) {
                            domain = session.getswitchip().get("switchip") + "/";
                        } else {
                            domain = session.getswitchip().get("switchip") + ":" + session.getswitchport().get("switchport") + "/";
                        }
                    }
                    // Puts a new message on the dialog instance this task dismissed above and
                    // shows it again. The JSON callback dismisses it.
                    showProgress("Please wait...");
                    // Arguments are the ott.jsp URL, the integer 2, the action "getCredentials"
                    // and the country code joined to the number with no separator, e.g. "971" and
                    // "501234567" give "971501234567". The Integer callback does nothing on this
                    // path.
                    new ApiCall_POST(new onTaskCompleted() {
                        @Override
                        public void completed(JSONObject js) {
                            progressDialog.dismiss();
                            if (js != null) {
                                ShowDialogAfterGetCredentials(js);
                            } else {
                                ShowDialogError("Please try after sometime...", getString(R.string.app_name) + " Warning");
                            }

                        }

                        @Override
                        public void completed(Integer m) {
                        }
                    }).execute(domain + "ott/ott.jsp?", 2, "getCredentials", countryCode.getSelectedCountryCode() + mobileeditText.getText().toString());
                } else {
                    ShowDialogError(Loginmessage, getString(R.string.app_name) + " Warning");
                }
            } else {
                ShowDialogError("Please try after sometime...", getString(R.string.app_name) + " Warning");
            }
        }

    }

    /**
     * Posts category, country code, number and new_pin_number to reset-pin. It starts only after
     * the OTP was verified and getCredentials succeeded in onActivityResult, and on status "true"
     * it saves the credentials held in cred_js and opens NavigationHome.
     */
    private class Forgot extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(Screen1.this);
            progressDialog.setMessage("please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();

        }

        @Override
        protected Void doInBackground(String... data) {
            data[0] = data[0].replace(" ", "%20");
            data[0] = data[0].replace("\n", "%20");
            jsonObject = JSONfunctions.postJSONfromURL(data[0], nameValuePair);
            if (jsonObject != null) {
                try {
                    forgotstatus = jsonObject.getString("status");
                    Forgotmessage = jsonObject.getString("message");
                } catch (JSONException e) {
                    Log.e("Error", e.getMessage());
                    e.printStackTrace();
                    jsonObject = null;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void args) {
            progressDialog.dismiss();
            if (jsonObject != null) {
                // The same exact-string rule applies: only "true" counts as success. Any other
                // value shows the server's message as a warning.
                if (forgotstatus.equals("true")) {
                    try {
                        session.saveCredentials(cred_js.getString("subscriberId"), cred_js.getString("password"), "0", countryCode.getSelectedCountryCode(), mobileeditText.getText().toString(), "false");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Intent i = new Intent(Screen1.this, NavigationHome.class);
                    startActivity(i);
                    finish();
                } else {
                    ShowDialogError(Forgotmessage, getString(R.string.app_name) + " Warning");
                }
            } else {
                ShowDialogError("Please try after sometime...", getString(R.string.app_name) + " Warning");
            }
        }

    }


    //---------------CHECK USER ASYNC TASK -------------------------------------------------------------------------------------------------------------
    private class CheckUserExistance extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(Screen1.this);
            progressDialog.setMessage("please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();

        }

        @Override
        protected Void doInBackground(String... data) {
            data[0] = data[0].replace(" ", "%20");
            data[0] = data[0].replace("\n", "%20");
            jsonObject = JSONfunctions.postJSONfromURL(data[0], nameValuePair);
            if (jsonObject != null) {
                try {
                    // customer_exists and message must both be present. If either is missing,
                    // jsonObject is set to null and the generic retry dialog is shown.
                    userstatus = jsonObject.getString("customer_exists");
                    CheckUsermessage = jsonObject.getString("message");
                } catch (JSONException e) {
                    Log.e("Error", e.getMessage());
                    e.printStackTrace();
                    jsonObject = null;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void args) {
            progressDialog.dismiss();
            if (jsonObject != null) {
                // "true" opens the login PIN dialog. Any other value, including "false", goes to
                // registerpopup.
                if (userstatus.equals("true")) {
                    // get enterpinnumberpopup.xml view
                    View promptView = LayoutInflater.from(Screen1.this).inflate(R.layout.enterpinnumberpopup, null);
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Screen1.this);
                    alertDialogBuilder.setView(promptView);
                    alertDialogBuilder.setCancelable(false);
                    final TextInputLayout pinhint = (TextInputLayout) promptView.findViewById(R.id.pinhint);
                    final EditText edt_otp1 = (EditText) promptView.findViewById(R.id.edt_otp1);
                    Button login = (Button) promptView.findViewById(R.id.login);
                    ImageView close = (ImageView) promptView.findViewById(R.id.close);
                    // create an alert dialog
                    OptionDialog = alertDialogBuilder.create();
                    close.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            OptionDialog.dismiss();
                        }
                    });
                    //------------------login------------------------------------------
                    login.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // pin1 is kept before the permission check so that
                            // onRequestPermissionsResult can build the login body once the prompt
                            // returns.
                            pin1 = edt_otp1.getText().toString();
                            if (edt_otp1.getText().toString().length() == 0) {
                                pinhint.setError("Enter PIN");
                            } else {
                                //---------------PERMISSION CHECK-----------------------------------------------------
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    // On API 23 and later, if any of the nine permissions is
                                    // missing, the prompt is shown with code 3 and the dialog
                                    // stays open. Login then resumes in
                                    // onRequestPermissionsResult. Below API 23 the login runs at
                                    // once.
                                    if (!checkPermission()) {//CHECK for SMS, CONTACTS, AUDIO, STORAGE, PHONE AND BLUETOOTH PERMISSION
                                        requestPermission2();
                                    } else {
                                        try {
                                            // The login body is the check-user body plus
                                            // pin_number.
                                            nameValuePair = new JSONObject();
                                            nameValuePair.put("category_id", getString(R.string.category_id));
                                            nameValuePair.put("country_code", countryCode.getSelectedCountryCode());
                                            nameValuePair.put("mobile_number", mobileeditText.getText().toString());
                                            nameValuePair.put("pin_number", pin1);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        login_task = new Login();
                                        if (login_task.getStatus() == AsyncTask.Status.RUNNING) {
                                            login_task.cancel(true);
                                            login_task.execute(LoginLink);
                                        } else {
                                            login_task.execute(LoginLink);
                                        }
                                        // The dialog closes only after Login has been queued. On
                                        // the permission branch above it stays open until the
                                        // result handler dismisses it.
                                        OptionDialog.dismiss();
                                    }
                                } else {
                                    try {
                                        nameValuePair = new JSONObject();
                                        nameValuePair.put("category_id", getString(R.string.category_id));
                                        nameValuePair.put("country_code", countryCode.getSelectedCountryCode());
                                        nameValuePair.put("mobile_number", mobileeditText.getText().toString());
                                        nameValuePair.put("pin_number", pin1);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    login_task = new Login();
                                    if (login_task.getStatus() == AsyncTask.Status.RUNNING) {
                                        login_task.cancel(true);
                                        login_task.execute(LoginLink);
                                    } else {
                                        login_task.execute(LoginLink);
                                    }
                                    OptionDialog.dismiss();
                                }
                            }
                        }
                    });
                    OptionDialog.show();
                    // Copies the dialog's current window attributes and applies them back
                    // unchanged.
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    lp.copyFrom(OptionDialog.getWindow().getAttributes());
                    OptionDialog.getWindow().setAttributes(lp);
                } else {
                    registerpopup();
                }
            } else {
                ShowDialogError("Please try after sometime...", getString(R.string.app_name) + " Warning");
            }
        }

    }


    /**
     * Shows the PIN entry layout with its button relabelled "Register" for a number the server did
     * not recognise. When both PIN fields are filled and match, the number is checked again, and
     * proceedOTPRequest(true) sends the OTP. Its reply reaches ShowDialogAfterOTP and, after
     * verification, onActivityResult under SIGNUP.
     */
    private void registerpopup() {
        // get registerpopup.xml view
        View promptView = LayoutInflater.from(Screen1.this).inflate(R.layout.registerpopup, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Screen1.this);
        alertDialogBuilder.setView(promptView);
        alertDialogBuilder.setCancelable(false);
        //variable declaration-----------------------------------------------------------------------
        final TextInputLayout pinhint = (TextInputLayout) promptView.findViewById(R.id.pinhint);
        final EditText edt_otp1 = (EditText) promptView.findViewById(R.id.edt_otp1);
        final TextInputLayout repinhint = (TextInputLayout) promptView.findViewById(R.id.repinhint);
        final EditText edt_otp11 = (EditText) promptView.findViewById(R.id.edt_otp11);
        ImageView close = (ImageView) promptView.findViewById(R.id.close);
        Button login = (Button) promptView.findViewById(R.id.login);
        login.setText("Register");
        // create an alert dialog
        final AlertDialog OptionDialog = alertDialogBuilder.create();
        //--------------------close button---------------------- ---------------
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OptionDialog.dismiss();
            }
        });
        //----------------login-------------------------------------------------------------------------
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pin1 = edt_otp1.getText().toString();
                String pin2 = edt_otp1.getText().toString();
                String pin3 = edt_otp11.getText().toString();
                // Same check order as the forgot dialog: empty first entry, then empty re-entry,
                // then a mismatch compared without case.
                if (edt_otp1.getText().toString().length() == 0) {
                    pinhint.setError("Enter PIN");
                    repinhint.setError(null);
                } else if (edt_otp11.getText().toString().length() == 0) {
                    repinhint.setError("Re-enter PIN");
                    pinhint.setError(null);
                } else if (!(pin2.equalsIgnoreCase(pin3))) {
                    repinhint.setError("PIN mismatch found");
                    pinhint.setError(null);
                } else {
                    // The number is checked again with the 971 rule. On failure only the number
                    // field gets an error, and no OTP is requested.
                    if (countryCode.getSelectedCountryCode().equalsIgnoreCase("971")) {
                        if ((mobileeditText.getText().toString().trim().length() != 9) || mobileeditText.getText().toString().trim().startsWith("0")) {
                            mobileeditText.setError("Enter a valid mobile number!");
                        } else {
                            mobileeditText.setError(null);
                            proceedOTPRequest(true);
                        }
                    } else {
                        mobileeditText.setError(null);
                        proceedOTPRequest(true);
                    }
                    // The dialog closes after any of the three number branches, including the one
                    // that only set an error.
                    OptionDialog.dismiss();
                }
            }
        });
        OptionDialog.show();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(OptionDialog.getWindow().getAttributes());
        OptionDialog.getWindow().setAttributes(lp);
    }

    //------------------------------------------------REQUEST FOR OTP-------------------------------------------------------
    private void proceedOTPRequest(boolean flag) {
        // The flag is stored in the field first because the permission callback runs later and has
        // no other way to choose the OTP handler. Without a connection only an error dialog
        // appears. On API 23 and later with a permission missing, only the prompt is shown, and
        // the OTP goes out from the code 1 result. Otherwise the domain is built and sendOTP is
        // called.
        this.flag = flag;
        if (cd.isConnectingToInternet()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//PERMISSION CHECK....................................
                if (!checkPermission()) {
                    requestPermission();
                } else {
                    SessionManager session = new SessionManager(Screen1.this);
                    String domain;
                    if (!session.getswitchip().get("switchip").toLowerCase().contains("http")) {
                        if (session.getswitchport().get("switchport") == 0) {
                            domain = "https://" + session.getswitchip().get("switchip") + "/";
                        } else {
                            domain = "https://" + session.getswitchip().get("switchip") + ":" + session.getswitchport().get("switchport") + "/";
                        }
                    } else {
                        if (session.getswitchport().get("switchport") == 0) {
                            domain = session.getswitchip().get("switchip") + "/";
                        } else {
                            domain = session.getswitchip().get("switchip") + ":" + session.getswitchport().get("switchport") + "/";
                        }
                    }
                    showProgress("Requesting OTP...");
                    // A JSON reply goes to the signup or forgot handler according to flag. An
                    // Integer reply dismisses the progress dialog and is shown as the dialog text,
                    // e.g. 500 shows "500". A null JSON reply gets the generic retry message.
                    new ApiCall_POST(new onTaskCompleted() {
                        @Override
                        public void completed(JSONObject js) {
                            progressDialog.dismiss();
                            if (js != null) {
                                if (flag) {
                                    ShowDialogAfterOTP(js);
                                } else {
                                    ShowDialogAfterOTP_Forgot(js);
                                }
                            } else {
                                ShowDialogError("Please try after sometime...", getString(R.string.app_name) + " Warning");
                            }

                        }

                        @Override
                        public void completed(Integer m) {
                            progressDialog.dismiss();
                            ShowDialogError("" + m, getString(R.string.app_name) + " Warning");
                        }
                    }).execute(domain + "ott/ott.jsp?", 0, "sendOTP", countryCode.getSelectedCountryCode() + mobileeditText.getText().toString());
                }
            } else {
                // Below API 23 permissions are granted at install time, so the same OTP request is
                // sent without a check.
                SessionManager session = new SessionManager(Screen1.this);
                String domain;
                if (!session.getswitchip().get("switchip").toLowerCase().contains("http")) {
                    if (session.getswitchport().get("switchport") == 0) {
                        domain = "https://" + session.getswitchip().get("switchip") + "/";
                    } else {
                        domain = "https://" + session.getswitchip().get("switchip") + ":" + session.getswitchport().get("switchport") + "/";
                    }
                } else {
                    if (session.getswitchport().get("switchport") == 0) {
                        domain = session.getswitchip().get("switchip") + "/";
                    } else {
                        domain = session.getswitchip().get("switchip") + ":" + session.getswitchport().get("switchport") + "/";
                    }
                }
                showProgress("Requesting OTP...");
                new ApiCall_POST(new onTaskCompleted() {
                    @Override
                    public void completed(JSONObject js) {
                        progressDialog.dismiss();
                        if (js != null) {
                            if (flag)
                                ShowDialogAfterOTP(js);
                            else
                                ShowDialogAfterOTP_Forgot(js);
                        } else {
                            ShowDialogError("Please try after sometime...", getString(R.string.app_name) + " Warning");
                        }

                    }

                    @Override
                    public void completed(Integer m) {
                        progressDialog.dismiss();
                        ShowDialogError("" + m, getString(R.string.app_name) + " Warning");
                    }
                }).execute(domain + "ott/ott.jsp?", 0, "sendOTP", countryCode.getSelectedCountryCode() + mobileeditText.getText().toString());
            }
        } else {
            ShowDialogError("No Internet Connection!", "Oops!");
        }
    }

    //PERMISSION CHECK
    private void requestPermission() {
        // The order of this array matters: onRequestPermissionsResult reads grantResults by index
        // 0 to 8 in exactly this order. BLUETOOTH_ADMIN is given as a raw string, not a Manifest
        // constant.
        ActivityCompat.requestPermissions(Screen1.this, new String[]{Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, "android.permission.BLUETOOTH_ADMIN"}, PERMISSION_REQUEST_CODE);
    }

    private void requestPermission2() {
        // Same nine permissions in the same order, with code 3 so the result resumes login instead
        // of sending an OTP.
        ActivityCompat.requestPermissions(Screen1.this, new String[]{Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, "android.permission.BLUETOOTH_ADMIN"}, PERMISSION_REQUEST_CODE1);
    }

    /**
     * Returns true only when all nine permissions, checked one by one against the application
     * context, are granted. One denial makes it false.
     */
    private boolean checkPermission() {
        int result1 = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECEIVE_SMS);
        int result2 = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_SMS);
        int result3 = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.SEND_SMS);
        int result4 = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_CONTACTS);
        int result5 = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_CONTACTS);
        int result6 = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO);
        int result7 = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
        int result8 = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE);
        int result9 = ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.BLUETOOTH_ADMIN");
        return result1 == PackageManager.PERMISSION_GRANTED && result2 == PackageManager.PERMISSION_GRANTED && result3 == PackageManager.PERMISSION_GRANTED && result4 == PackageManager.PERMISSION_GRANTED && result5 == PackageManager.PERMISSION_GRANTED && result6 == PackageManager.PERMISSION_GRANTED && result7 == PackageManager.PERMISSION_GRANTED && result8 == PackageManager.PERMISSION_GRANTED && result9 == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Resumes the interrupted action only when all nine are granted: code 1 sends the OTP using
     * the stored flag, and code 3 rebuilds the login body from pin1 and runs Login. If any is
     * denied and the platform says a rationale should be shown for one of the checked permissions,
     * an OK dialog asks again with the same code. Otherwise nothing happens, and the user has to
     * tap again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // An empty result array, which the platform delivers when the request is
                // interrupted, is ignored.
                if (grantResults.length > 0) {
                    boolean rsms = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean rrsms = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    boolean ssms = grantResults[2] == PackageManager.PERMISSION_GRANTED;
                    boolean wcontacts = grantResults[3] == PackageManager.PERMISSION_GRANTED;
                    boolean rcontacts = grantResults[4] == PackageManager.PERMISSION_GRANTED;
                    boolean raudio = grantResults[5] == PackageManager.PERMISSION_GRANTED;
                    boolean rstorage = grantResults[6] == PackageManager.PERMISSION_GRANTED;
                    boolean rphn = grantResults[7] == PackageManager.PERMISSION_GRANTED;
                    boolean bluetooth = grantResults[8] == PackageManager.PERMISSION_GRANTED;
                    // All nine grants are required. A partial grant falls through to the rationale
                    // check below.
                    if (rsms && rrsms && ssms && wcontacts && rcontacts && raudio && rstorage && rphn && bluetooth) {
                        if (cd.isConnectingToInternet()) {
                            SessionManager session = new SessionManager(this);
                            String domain;
                            // The address is rebuilt here from a new SessionManager with the same
                            // https and port rule used elsewhere.
                            if (!session.getswitchip().get("switchip").toLowerCase().contains("http")) {
                                if (session.getswitchport().get("switchport") == 0) {
                                    domain = "https://" + session.getswitchip().get("switchip") + "/";
                                } else {
                                    domain = "https://" + session.getswitchip().get("switchip") + ":" + session.getswitchport().get("switchport") + "/";
                                }
                            } else {
                                if (session.getswitchport().get("switchport") == 0) {
                                    domain = session.getswitchip().get("switchip") + "/";
                                } else {
                                    domain = session.getswitchip().get("switchip") + ":" + session.getswitchport().get("switchport") + "/";
                                }
                            }
                            showProgress("Requesting OTP...");
                            new ApiCall_POST(new onTaskCompleted() {
                                @Override
                                public void completed(JSONObject js) {
                                    progressDialog.dismiss();
                                    if (js != null) {
                                        // flag here is the activity field written by
                                        // proceedOTPRequest before the prompt was shown.
                                        if (flag)
                                            ShowDialogAfterOTP(js);
                                        else
                                            ShowDialogAfterOTP_Forgot(js);
                                    } else {
                                        ShowDialogError("Please try after sometime...", getString(R.string.app_name) + " Warning");
                                    }

                                }

                                @Override
                                public void completed(Integer m) {
                                    progressDialog.dismiss();
                                    ShowDialogError("" + m, getString(R.string.app_name) + " Warning");
                                }
                            }).execute(domain + "ott/ott.jsp?", 0, "sendOTP", countryCode.getSelectedCountryCode() + mobileeditText.getText().toString());
                        } else {
                            ShowDialogError("No Internet Connection!", "Oops!");
                        }
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // The rationale check covers seven permissions. It returns false for
                            // those the user denied permanently, so no re-ask dialog appears in
                            // that case.
                            if (shouldShowRequestPermissionRationale(Manifest.permission.RECEIVE_SMS) || shouldShowRequestPermissionRationale(Manifest.permission.READ_SMS) || shouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS) || shouldShowRequestPermissionRationale(Manifest.permission.WRITE_CONTACTS) || shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO) || shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE) || shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
                                showMessageOKCancel("You need to allow access to all the permissions", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            requestPermission();
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            case PERMISSION_REQUEST_CODE1:
                if (grantResults.length > 0) {
                    boolean rsms = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean rrsms = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    boolean ssms = grantResults[2] == PackageManager.PERMISSION_GRANTED;
                    boolean wcontacts = grantResults[3] == PackageManager.PERMISSION_GRANTED;
                    boolean rcontacts = grantResults[4] == PackageManager.PERMISSION_GRANTED;
                    boolean raudio = grantResults[5] == PackageManager.PERMISSION_GRANTED;
                    boolean rstorage = grantResults[6] == PackageManager.PERMISSION_GRANTED;
                    boolean rphn = grantResults[7] == PackageManager.PERMISSION_GRANTED;
                    boolean bluetooth = grantResults[8] == PackageManager.PERMISSION_GRANTED;
                    if (rsms && rrsms && ssms && wcontacts && rcontacts && raudio && rstorage && rphn && bluetooth) {
                        // The connection is checked here before login resumes, a check the direct
                        // login path in CheckUserExistance does not make.
                        if (cd.isConnectingToInternet()) {
                            try {
                                nameValuePair = new JSONObject();
                                nameValuePair.put("category_id", getString(R.string.category_id));
                                nameValuePair.put("country_code", countryCode.getSelectedCountryCode());
                                nameValuePair.put("mobile_number", mobileeditText.getText().toString());
                                // pin1 still holds the PIN entered in the login dialog before the
                                // prompt appeared.
                                nameValuePair.put("pin_number", pin1);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            login_task = new Login();
                            if (login_task.getStatus() == AsyncTask.Status.RUNNING) {
                                login_task.cancel(true);
                                login_task.execute(LoginLink);
                            } else {
                                login_task.execute(LoginLink);
                            }
                            // Dismisses the field dialog that CheckUserExistance stored, which
                            // stayed open while the permission prompt was shown.
                            OptionDialog.dismiss();
                        } else {
                            ShowDialogError("No Internet Connection!", "Oops!");
                        }
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (shouldShowRequestPermissionRationale(Manifest.permission.RECEIVE_SMS) || shouldShowRequestPermissionRationale(Manifest.permission.READ_SMS) || shouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS) || shouldShowRequestPermissionRationale(Manifest.permission.WRITE_CONTACTS) || shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO) || shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE) || shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
                                showMessageOKCancel("You need to allow access to all the permissions", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            requestPermission2();
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Handles the sendOTP reply. Status 1000 opens OTPVerification with the number and the
     * "+"-prefixed country code and waits for a result under SIGNUP. Any other status shows an
     * error dialog. If statusCode is missing it stays 0 and the error branch runs; if only message
     * is missing it stays empty.
     */
    private void ShowDialogAfterOTP(JSONObject js) {
        int statusCode = 0;
        String message = "";
        try {
            statusCode = js.getInt("statusCode");
            message = js.getString("message");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        if (statusCode == 1000) {
            // isSignUp becomes true when the message contains "signup" in any case, e.g. "SignUp
            // OTP sent" gives true.
            if(message.toLowerCase().contains("signup"))
                isSignUp = true;
            else
                isSignUp = false;
            Intent i = new Intent(Screen1.this, OTPVerification.class);
            i.putExtra("from", "signup");
            i.putExtra("mobnum", mobileeditText.getText().toString());
            i.putExtra("ccode", countryCode.getSelectedCountryCodeWithPlus());
            startActivityForResult(i, SIGNUP);
        } else {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(Screen1.this);
            builder.setCancelable(false);
            try {
                builder.setTitle("Oops!");
                // The error code uses Java's remainder, which keeps the dividend's sign: -3901607
                // % 1000 is -607, and times -1 that is 607, shown as "Error code : 607". A status
                // of 0 shows 0, and 1404 shows -404.
                if (statusCode == -3901607 || statusCode == -3901608) {
                    builder.setMessage("Invalid OTP" + "\n" + "Error code : " + (statusCode % 1000 * (-1)));
                } else {
                    builder.setMessage("Please try after some time!" + "\n" + "Error code : " + (statusCode % 1000 * (-1)));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            builder.setPositiveButton("OKAY", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int ip) {
                }
            });
            android.app.AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }


    /**
     * Same as ShowDialogAfterOTP, but the OTP screen's result comes back under FORGOT, so
     * onActivityResult resets the PIN instead of registering. The "from" extra is "signup" here
     * too.
     */
    private void ShowDialogAfterOTP_Forgot(JSONObject js) {
        int statusCode = 0;
        String message = "";
        try {
            statusCode = js.getInt("statusCode");
            message = js.getString("message");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        if (statusCode == 1000) {
            if(message.toLowerCase().contains("signup"))
                isSignUp = true;
            else
                isSignUp = false;
            Intent i = new Intent(this, OTPVerification.class);
            i.putExtra("from", "signup");
            i.putExtra("mobnum", mobileeditText.getText().toString());
            i.putExtra("ccode", countryCode.getSelectedCountryCodeWithPlus());
            startActivityForResult(i, FORGOT);
        } else {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(Screen1.this);
            builder.setCancelable(false);
            try {
                builder.setTitle("Oops!");
                if (statusCode == -3901607 || statusCode == -3901608) {
                    builder.setMessage("Invalid OTP" + "\n" + "Error code : " + (statusCode % 1000 * (-1)));
                } else {
                    builder.setMessage("Please try after some time!" + "\n" + "Error code : " + (statusCode % 1000 * (-1)));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            builder.setPositiveButton("OKAY", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int ip) {
                }
            });
            android.app.AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * Handles the getCredentials reply after Login. Status 1000 or 1001 saves the reply's
     * subscriber id and password with the country code and number, then opens NavigationHome.
     * Anything else, including a missing statusCode read as 0, shows an error dialog with the code
     * derived as in ShowDialogAfterOTP.
     */
    private void ShowDialogAfterGetCredentials(JSONObject js) {
        int statusCode = 0;
        try {
            statusCode = js.getInt("statusCode");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        if (statusCode == 1000 || statusCode == 1001) {
            try {
                session.saveCredentials(js.getString("subscriberId"), js.getString("password"), "0", countryCode.getSelectedCountryCode(), mobileeditText.getText().toString(), "false");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Intent i = new Intent(Screen1.this, NavigationHome.class);
            startActivity(i);
            finish();
        } else {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(Screen1.this);
            builder.setCancelable(false);
            try {
                if (statusCode == -3901607 || statusCode == -3901608) {
                    builder.setMessage("Invalid OTP" + "\n" + "Error code : " + (statusCode % 1000 * (-1)));
                } else {
                    builder.setMessage("Please try after some time!" + "\n" + "Error code : " + (statusCode % 1000 * (-1)));
                }
                builder.setTitle("Oops!");
            } catch (Exception e) {
                e.printStackTrace();
            }
            builder.setPositiveButton("OKAY", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int ip) {
                }
            });
            android.app.AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * Works like ShowDialogAfterGetCredentials and also stores a promo code taken from groupId.
     * Two specific group ids, matched without case, map to fixed codes, and any other id stores an
     * empty code. If groupId alone is missing, the already-read statusCode still applies and the
     * promo is empty.
     */
    private void ShowDialogAfterGroupIdFetch(JSONObject js) {
        int statusCode = 0;
        String groupId = "";
        try {
            statusCode = js.getInt("statusCode");
            groupId = js.getString("groupId");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        if (statusCode == 1000 || statusCode == 1001) {
            try {
                // Replaces the session field with a new SessionManager before saving the promo
                // code and credentials.
                session = new SessionManager(Screen1.this);
                if (groupId.equalsIgnoreCase("Morus"))
                    session.SavePromocode("BA6195");
                else if (groupId.equalsIgnoreCase("Brenwick"))
                    session.SavePromocode("GA1200");
                else
                    session.SavePromocode("");
                session.saveCredentials(js.getString("subscriberId"), js.getString("password"), "0", countryCode.getSelectedCountryCode(), mobileeditText.getText().toString(), "false");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Intent i = new Intent(Screen1.this, NavigationHome.class);
            startActivity(i);
            finish();
        } else {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(Screen1.this);
            builder.setCancelable(false);
            try {
                if (statusCode == -3901607 || statusCode == -3901608) {
                    builder.setMessage("Invalid OTP" + "\n" + "Error code : " + (statusCode % 1000 * (-1)));
                } else {
                    builder.setMessage("Please try after some time!" + "\n" + "Error code : " + (statusCode % 1000 * (-1)));
                }
                builder.setTitle("Oops!");
            } catch (Exception e) {
                e.printStackTrace();
            }
            builder.setPositiveButton("OKAY", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int ip) {
                }
            });
            android.app.AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * Shows a non-cancelable dialog whose only button closes it. Every network failure and bad
     * response in this screen ends here or in a dialog built the same way.
     */
    private void ShowDialogError(String message, String title) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(Screen1.this);
        builder.setCancelable(false);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("OKAY", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int ip) {
            }
        });
        android.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    //---------------------------------alert popup for permission
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        // Shows a single OK button. The builder leaves the dialog cancelable, and cancelling it
        // leaves the permissions unrequested.
        new AlertDialog.Builder(Screen1.this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .create()
                .show();
    }

    /**
     * Sends the user to the home screen, finishes this activity, then System.exit(0) ends the
     * whole process, which also stops other activities and any running tasks.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
        System.exit(0);
    }

    /**
     * Handles the OTPVerification result. Only RESULT_OK is acted on; any other result returns
     * silently. The OTP from the returned extras goes to getCredentials with mode 1. On status
     * 1000 or 1001 the reply is kept in cred_js, and the PIN reset (FORGOT) or the registration
     * (SIGNUP) is posted with pin1.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case FORGOT:
                if (resultCode == RESULT_OK) {
                    // With RESULT_OK the returned Intent is expected to carry otp_value. It
                    // becomes the last argument of the getCredentials call.
                    String otp_value = data.getStringExtra("otp_value");
                    String domain;
                    // Uses the session field set in onCreate with the same address rule: https
                    // prefix when the host lacks "http", and the port only when it is not 0.
                    if (!session.getswitchip().get("switchip").toLowerCase().contains("http")) {
                        if (session.getswitchport().get("switchport") == 0) {
                            domain = "https://" + session.getswitchip().get("switchip") + "/";
                        } else {
                            domain = "https://" + session.getswitchip().get("switchip") + ":" + session.getswitchport().get("switchport") + "/";
                        }
                    } else {
                        if (session.getswitchport().get("switchport") == 0) {
                            domain = session.getswitchip().get("switchip") + "/";
                        } else {
                            domain = session.getswitchip().get("switchip") + ":" + session.getswitchport().get("switchport") + "/";
                        }
                    }
                    // The connection is checked after the address is built. With no connection the
                    // verified OTP is not sent, and the user sees an error dialog.
                    if (cd.isConnectingToInternet()) {
                        showProgress("Please wait...");
                        new ApiCall_POST(new onTaskCompleted() {
                            @Override
                            public void completed(JSONObject js) {
                                progressDialog.dismiss();
                                if (js != null) {
                                    int statusCode = 0;
                                    try {
                                        statusCode = js.getInt("statusCode");
                                    } catch (JSONException e1) {
                                        e1.printStackTrace();
                                    }
                                    if (statusCode == 1000 || statusCode == 1001) {
                                        // cred_js is stored before Forgot starts because Forgot's
                                        // onPostExecute saves the subscriber id and password from
                                        // it.
                                        cred_js = js;
                                        try {
                                            nameValuePair = new JSONObject();
                                            nameValuePair.put("category_id", getString(R.string.category_id));
                                            nameValuePair.put("country_code", countryCode.getSelectedCountryCode());
                                            nameValuePair.put("mobile_number", mobileeditText.getText().toString());
                                            // The reset endpoint takes the PIN under
                                            // new_pin_number, while login and register use
                                            // pin_number.
                                            nameValuePair.put("new_pin_number", pin1);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        forgot_task = new Forgot();
                                        if (forgot_task.getStatus() == AsyncTask.Status.RUNNING) {
                                            forgot_task.cancel(true);
                                            forgot_task.execute(ForgotLink);
                                        } else {
                                            forgot_task.execute(ForgotLink);
                                        }
                                    } else {
                                        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(Screen1.this);
                                        builder.setCancelable(false);
                                        try {
                                            // Same error text and code derivation as the OTP
                                            // handlers, e.g. -3901608 shows "Invalid OTP" with
                                            // code 608.
                                            if (statusCode == -3901607 || statusCode == -3901608) {
                                                builder.setMessage("Invalid OTP" + "\n" + "Error code : " + (statusCode % 1000 * (-1)));
                                            } else {
                                                builder.setMessage("Please try after some time!" + "\n" + "Error code : " + (statusCode % 1000 * (-1)));
                                            }
                                            builder.setTitle("Oops!");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        builder.setPositiveButton("OKAY", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialogInterface, int ip) {
                                            }
                                        });
                                        android.app.AlertDialog alertDialog = builder.create();
                                        alertDialog.show();
                                    }
                                } else {
                                    ShowDialogError("Please try after sometime...", getString(R.string.app_name) + " Warning");
                                }

                            }

                            @Override
                            public void completed(Integer m) {
                            }
                        }).execute(domain + "ott/ott.jsp?", 1, "getCredentials", countryCode.getSelectedCountryCode() + mobileeditText.getText().toString(), otp_value);
                    } else {
                        ShowDialogError("No Internet Connection!", "Oops!");
                    }
                }
                break;
            case SIGNUP:
                if (resultCode == RESULT_OK) {
                    // Same extraction as the FORGOT branch. Here the verified OTP leads to
                    // registration of a new account.
                    String otp_value = data.getStringExtra("otp_value");
                    String domain;
                    if (!session.getswitchip().get("switchip").toLowerCase().contains("http")) {
                        if (session.getswitchport().get("switchport") == 0) {
                            domain = "https://" + session.getswitchip().get("switchip") + "/";
                        } else {
                            domain = "https://" + session.getswitchip().get("switchip") + ":" + session.getswitchport().get("switchport") + "/";
                        }
                    } else {
                        if (session.getswitchport().get("switchport") == 0) {
                            domain = session.getswitchip().get("switchip") + "/";
                        } else {
                            domain = session.getswitchip().get("switchip") + ":" + session.getswitchport().get("switchport") + "/";
                        }
                    }
                    if (cd.isConnectingToInternet()) {
                        showProgress("Please wait...");
                        new ApiCall_POST(new onTaskCompleted() {
                            @Override
                            public void completed(JSONObject js) {
                                progressDialog.dismiss();
                                if (js != null) {
                                    int statusCode = 0;
                                    try {
                                        statusCode = js.getInt("statusCode");
                                    } catch (JSONException e1) {
                                        e1.printStackTrace();
                                    }
                                    if (statusCode == 1000 || statusCode == 1001) {
                                        // Kept for Register, whose onPostExecute saves credentials
                                        // from this reply, not from the register response.
                                        cred_js = js;
                                        try {
                                            nameValuePair = new JSONObject();
                                            nameValuePair.put("category_id", getString(R.string.category_id));
                                            nameValuePair.put("country_code", countryCode.getSelectedCountryCode());
                                            nameValuePair.put("mobile_number", mobileeditText.getText().toString());
                                            // Register sends pin1 as pin_number, the PIN set in
                                            // registerpopup before the OTP step.
                                            nameValuePair.put("pin_number", pin1);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        register_task = new Register();
                                        if (register_task.getStatus() == AsyncTask.Status.RUNNING) {
                                            register_task.cancel(true);
                                            register_task.execute(RegisterLink);
                                        } else {
                                            register_task.execute(RegisterLink);
                                        }
                                    } else {
                                        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(Screen1.this);
                                        builder.setCancelable(false);
                                        try {
                                            if (statusCode == -3901607 || statusCode == -3901608) {
                                                builder.setMessage("Invalid OTP" + "\n" + "Error code : " + (statusCode % 1000 * (-1)));
                                            } else {
                                                builder.setMessage("Please try after some time!" + "\n" + "Error code : " + (statusCode % 1000 * (-1)));
                                            }
                                            builder.setTitle("Oops!");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        builder.setPositiveButton("OKAY", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialogInterface, int ip) {
                                            }
                                        });
                                        android.app.AlertDialog alertDialog = builder.create();
                                        alertDialog.show();
                                    }
                                } else {
                                    ShowDialogError("Please try after sometime...", getString(R.string.app_name) + " Warning");
                                }

                            }

                            @Override
                            public void completed(Integer m) {
                            }
                        }).execute(domain + "ott/ott.jsp?", 1, "getCredentials", countryCode.getSelectedCountryCode() + mobileeditText.getText().toString(), otp_value);
                    } else {
                        ShowDialogError("No Internet Connection!", "Oops!");
                    }
                }
                break;
        }
    }

    /**
     * Does not create a dialog. It reconfigures and shows whichever instance the progressDialog
     * field holds, set in onCreate or by the most recent AsyncTask.
     */
    public void showProgress(String msg) {
        progressDialog.setMessage(msg);
        progressDialog.setCancelable(false);
        progressDialog.show();

    }
}
