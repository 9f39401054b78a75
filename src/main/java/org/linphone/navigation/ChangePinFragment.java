/*
 * Shows a change-PIN form, checks the input, and posts the old and new PIN with the stored phone
 * details to the server's change-pin endpoint. The update button's handler checks the three fields
 * in order, builds the JSON body into the nameValuePair field and starts a ChangePINTASK. That
 * task reads the same field in the background, stores status and message in fragment fields, and
 * onPostExecute picks a dialog from them. The fields are the only link between handler and task,
 * so the body must be set before execute is called.
 */
package org.linphone.navigation;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.R;

public class ChangePinFragment extends Fragment {
    ProgressDialog progressDialog;
    SessionManager session;
    String changeMessage;
    String changestatus;
    ImageView back;
    JSONObject jsonObject;
    Button update;
    JSONObject nameValuePair;
    ChangePINTASK changePINTASK;
    String changePINLink;

    @Override
    public View onCreateView
            (LayoutInflater inflater, ViewGroup container,
             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.activity_change_pin, container, false);
        session = new SessionManager(getActivity());
        back = (ImageView) root.findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the static drawer layout from NavigationHome to open the left navigation
                // drawer.
                NavigationHome.mDrawerLayout.openDrawer(Gravity.LEFT);
            }
        });

        // The endpoint is fixed once, when the view is created: a base of "B" gives
        // "B/api/change-pin", and a missing base gives "null/api/change-pin".
        changePINLink = session.getbaseurl().get("baseurl") + "/api/change-pin";
        update = (Button) root.findViewById(R.id.update);
        final TextView oldpinhint = (TextView) root.findViewById(R.id.oldpinhint);
        final EditText edt_otp01 = (EditText) root.findViewById(R.id.edt_otp01);
        final TextView pinhint = (TextView) root.findViewById(R.id.pinhint);
        final EditText edt_otp1 = (EditText) root.findViewById(R.id.edt_otp1);
        final TextView repinhint = (TextView) root.findViewById(R.id.repinhint);
        final EditText edt_otp11 = (EditText) root.findViewById(R.id.edt_otp11);

        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String oldpin1 = edt_otp01.getText().toString();
                String pin1 = edt_otp1.getText().toString();
                String pin2 = edt_otp11.getText().toString();
                // Fields are checked as old PIN, new PIN, then re-entry. Only the first empty one
                // is flagged, and the others' errors are cleared so hints from an earlier tap do
                // not linger.
                if (edt_otp01.getText().toString().length() == 0) {
                    oldpinhint.setError("Enter you old PIN");
                    pinhint.setError(null);
                    repinhint.setError(null);

                } else if (edt_otp1.getText().toString().length() == 0) {
                    pinhint.setError("Enter you New PIN");
                    repinhint.setError(null);
                    oldpinhint.setError(null);
                } else if (edt_otp11.getText().toString().length() == 0) {
                    repinhint.setError("Re-enter PIN");
                    pinhint.setError(null);
                    oldpinhint.setError(null);
                } else if(!pin1.equalsIgnoreCase(pin2)){
                    Toast.makeText(getContext(),"PIN mismatch found!",Toast.LENGTH_SHORT).show();
                    repinhint.setError("PIN mismatch found");
                    pinhint.setError(null);
                    oldpinhint.setError(null);
                }else {
                    try {
                        // This local SessionManager shadows the field; the country code and mobile
                        // number come from the stored credentials.
                        SessionManager session = new SessionManager(getContext());
                        String MobNumber = session.getCredentials().get("MobNumber");
                        String CountryCode = session.getCredentials().get("CountryCode");
                        nameValuePair = new JSONObject();
                        nameValuePair.put("category_id", getString(R.string.category_id));
                        nameValuePair.put("country_code", CountryCode);
                        nameValuePair.put("mobile_number", MobNumber);
                        nameValuePair.put("pin_number", oldpin1);
                        nameValuePair.put("new_pin_number", pin1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // A newly created task is always PENDING, so execution takes the else branch.
                    // An AsyncTask can run only once, which is why each tap creates a new one.
                    changePINTASK = new ChangePINTASK();
                    if (changePINTASK.getStatus() == AsyncTask.Status.RUNNING) {
                        changePINTASK.cancel(true);
                        changePINTASK.execute(changePINLink);
                    } else {
                        changePINTASK.execute(changePINLink);
                    }
                }
            }
        });
        return root;
    }

    private class ChangePINTASK extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("please wait...");
            // The dialog cannot be dismissed by the user and stays until onPostExecute closes it.
            progressDialog.setCancelable(false);
            progressDialog.show();

        }

        @Override
        protected Void doInBackground(String... data) {
            // Spaces and newlines in the URL become %20, so "B/api/change pin" is posted as
            // "B/api/change%20pin".
            data[0] = data[0].replace(" ", "%20");
            data[0] = data[0].replace("\n", "%20");
            // A null result from postJSONfromURL skips parsing and leads to the generic retry
            // dialog.
            jsonObject = JSONfunctions.postJSONfromURL(data[0], nameValuePair);

            if (jsonObject != null) {
                try {
                    // Results go into fragment fields read by onPostExecute; getString throws when
                    // a key is missing, and such a reply counts as no reply.
                    changestatus = jsonObject.getString("status");
                    changeMessage = jsonObject.getString("message");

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
            // A reply that comes after the fragment has left its activity has no screen to show on.
            if (!isAdded()) {
                return;
            }
            progressDialog.dismiss();
            if (jsonObject != null) {
                // Success needs status to read exactly "true"; any other value shows the server's
                // message as a warning.
                if ("true".equals(changestatus)) {
                    ShowDialogError("PIN changed sucessfully!", getString(R.string.app_name) + " Success");
                } else {
                    ShowDialogError(changeMessage, getString(R.string.app_name) + " Warning");
                }
            } else {
                // A null reply means the request or parsing failed, or a key was missing, so a
                // generic retry message is shown.
                ShowDialogError("Please try after sometime...", getString(R.string.app_name) + " Warning");
            }

        }

    }

    /**
     * Every outcome ends in this dialog, which cannot be cancelled. Its OKAY button starts
     * NavigationHome and finishes the hosting activity, so the form is left in all cases.
     */
    private void ShowDialogError(String Message, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setTitle(title);
        builder.setMessage(Message);
        builder.setPositiveButton("OKAY", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int ip) {
                Intent intent = new Intent(getActivity(), NavigationHome.class);
                startActivity(intent);
                getActivity().finish();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
