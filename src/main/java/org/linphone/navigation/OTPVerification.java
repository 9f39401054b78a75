/*
 * Runs the OTP entry screen. A three-minute countdown starts on creation, and the resend and
 * new-signup links stay hidden until it ends or a warning dialog is dismissed. Verify returns the
 * typed code to the calling activity under "otp_value" with RESULT_OK, while new-signup finishes
 * with RESULT_CANCELED. Resend builds the server address from SessionManager's stored switch host
 * and port and posts a sendOTP request. ShowDialogAfterOTP then either restarts the countdown and
 * hides the links, or shows an error dialog that reveals them again; onDestroy cancels the
 * countdown.
 */
package org.linphone.navigation;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.Navigationfragments.ExceptionHandler;
import org.linphone.R;

/**
 * Screen where the user enters the OTP sent to their number.
 * The entered value is handed back to the caller as the activity result.
 */
public class OTPVerification extends ActionBarActivity {

	TextView timer, resendotp, newsignup, dest_number, creditbalance,
			toolbar_title, verify;
	Toolbar toolbar;
	TextInputLayout err;
	String from, mobnum, codeValue;
	ProgressDialog progressDialog;
	ConnectionDetector cd;
	static Context contexts;
	private static final String FORMAT = "%02d:%02d:%02d";
	public static EditText edt_otp1;

	private MalibuCountDownTimer countDownTimer;
	private boolean timerHasStarted = false;
	/**
	 * Three minutes in milliseconds (3 × 60 × 1000 = 180000); with the one-second interval below,
	 * onTick fires about once a second.
	 */
	private final long startTime = 3 * 60 * 1000;
	private final long interval = 1 * 1000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
		setContentView(R.layout.activity_otp);
		progressDialog = new ProgressDialog(this);
		timer = (TextView) findViewById(R.id.timer);
		resendotp = (TextView) findViewById(R.id.resendotp);
		verify = (TextView) findViewById(R.id.verify);
		newsignup = (TextView) findViewById(R.id.newsignup);
		err = (TextInputLayout) findViewById(R.id.err);
		dest_number = (TextView) findViewById(R.id.dest_number);
		edt_otp1 = (EditText) findViewById(R.id.edt_otp1);
		toolbar_title = (TextView) findViewById(R.id.toolbarname);
		creditbalance = (TextView) findViewById(R.id.creditbalance);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setVisibility(View.VISIBLE);
		toolbar_title.setText("OTP Verification");
		creditbalance.setVisibility(View.GONE);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(false);
		contexts = this;
		from = getIntent().getStringExtra("from");
		codeValue = getIntent().getStringExtra("ccode");
		mobnum = getIntent().getStringExtra("mobnum");
		dest_number.setText(codeValue + " " + mobnum);
		cd = new ConnectionDetector(OTPVerification.this);
		resendotp.setVisibility(View.GONE);
		newsignup.setVisibility(View.GONE);
		// Underlines each link's existing layout text across its full length, from 0 to length().
		SpannableString content1 = new SpannableString(resendotp.getText()
				.toString());
		content1.setSpan(new UnderlineSpan(), 0, content1.length(), 0);
		resendotp.setText(content1);
		SpannableString content11 = new SpannableString(newsignup.getText()
				.toString());
		content11.setSpan(new UnderlineSpan(), 0, content11.length(), 0);
		newsignup.setText(content11);
		// Created before any listener is attached, because ShowDialogAfterOTP and onDestroy call
		// cancel and start on this field.
		countDownTimer = new MalibuCountDownTimer(startTime, interval);
		timer.setText(String.valueOf(startTime));
		if (!timerHasStarted) {
			countDownTimer.start();
			timerHasStarted = true;
		} else {
			countDownTimer.cancel();
			timerHasStarted = false;
		}

		verify.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Whitespace-only input counts as empty; it only sets the error on the
				// TextInputLayout, and the screen stays open.
				if (edt_otp1
					.getText()
					.toString()
					.trim()
					.length() == 0) {
					err.setError("Enter the OTP value");
				}
				else {
					// getCurrentFocus can return null when no view holds focus, so hiding the
					// keyboard is wrapped to let the result still be returned.
					try {
						InputMethodManager imm = (InputMethodManager) getSystemService(
							Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(
							OTPVerification.this
								.getCurrentFocus()
								.getWindowToken(), 0);
					} catch (Exception e) {
						e.printStackTrace();
					}
					Intent i = new Intent();
					// The untrimmed text is returned, so any surrounding spaces reach the caller.
					i.putExtra("otp_value", edt_otp1.getText().toString());
					setResult(RESULT_OK, i);
					finish();
				}
			}
		});

		newsignup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent();
				// Finishes with RESULT_CANCELED and no extras, a different result code from a
				// verified entry.
				setResult(RESULT_CANCELED, i);
				finish();
			}
		});

		resendotp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				timerHasStarted = false;
				// Without connectivity no request is built; only an error dialog appears.
				if(cd.isConnectingToInternet()){
					final String domain;
					SessionManager session = new SessionManager(
							OTPVerification.this);
			        if (session.getswitchip().get(SessionManager.switchip)
			            .toLowerCase()
			            .contains("http")) {
			            if (session.getswitchport().get(SessionManager.switchport) == 0) {
			                domain = session.getswitchip().get(SessionManager.switchip) + "/";
			            } else {
			                domain = session.getswitchip().get(SessionManager.switchip) + ":" + String.valueOf(
			                        session.getswitchport().get(SessionManager.switchport)) + "/";
			            }
			        } else {
			            if (session.getswitchport().get(SessionManager.switchport) == 0) {
			                domain = "https://" + session.getswitchip().get(SessionManager.switchip) + "/";
			            } else {
			                domain = "https://" + session.getswitchip().get(SessionManager.switchip) + ":" + String.valueOf(
			                        session.getswitchport().get(SessionManager.switchport)) + "/";
			            }
		        	}

					resendotp.setVisibility(View.VISIBLE);
			        newsignup.setVisibility(View.VISIBLE);
					// The progress dialog is not cancelable, so the screen stays blocked until one
					// of the two callbacks below dismisses it.
					showProgress("Requesting OTP...");
					ApiCall_POST apiInterface = new ApiCall_POST(
						new onTaskCompleted() {
							@Override
							public void completed(JSONObject js) {
								progressDialog.dismiss();
								// A null JSON response shows a generic warning instead of being
								// parsed.
								if (js != null) {
									ShowDialogAfterOTP(js);
								}
								else {
									ShowDialogError("Please try after sometime...",
										getString(R.string.app_name)
										+ " Warning");
								}
							}

							@Override
							public void completed(Integer js) {
								progressDialog.dismiss();
								// The integer form of the result is shown as the dialog message as
								// it is.
								ShowDialogError("" + js,
									getString(R.string.app_name)
									+ " Warning");
							}
						});
					// request a new OTP for the number, country code without its leading character
					apiInterface.execute(
						domain + "ott/ott.jsp?", 0,
						"sendOTP", codeValue.substring(1,codeValue.length()) + mobnum);
				}
				else {
					ShowDialogError("No Internet Connection!", "Oops!");
				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The home item only calls onBackPressed, which does nothing here, so it cannot leave the
		// screen.
		if (id == android.R.id.home) {
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Builds a non-cancelable warning; pressing OKAY reveals the resend and new-signup links so
	 * the user can retry or leave.
	 */
	private void ShowDialogError(String message, String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
			OTPVerification.this);
		builder.setCancelable(false);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("OKAY",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					newsignup.setVisibility(View.VISIBLE);
					resendotp.setVisibility(View.VISIBLE);
				}
			});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	public void showProgress(String message) {
		progressDialog.setMessage(message);
		progressDialog.setCancelable(false);

		progressDialog.show();
	}

	private void ShowDialogAfterOTP(JSONObject js) {
		// These defaults stay if getInt throws on a missing statusCode: 0 then falls through to
		// the generic error dialog, which shows code 0.
		int statusCode = 0;
		String message = "";
		try {
			statusCode = js.getInt("statusCode");
			message = js.getString("message");
		} catch (JSONException e) {
			e.printStackTrace();
		}
			if (statusCode == 1000) {
				// A message containing "signup" in any case sets Screen1.isSignUp true; every
				// other success sets it false.
				if(message.toLowerCase().contains("signup")){
					Screen1.isSignUp = true;
				}else{
					Screen1.isSignUp = false;
				}
				// Cancelling before start resets the countdown to the full three minutes.
				countDownTimer.cancel();
				countDownTimer.start();
				resendotp.setVisibility(View.GONE);
				newsignup.setVisibility(View.GONE);
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(
					OTPVerification.this);
				builder.setCancelable(false);
				try {
						builder.setTitle("Oops!");
						// The shown code is the remainder by 1000 made positive: -3901607 % 1000
						// is -607, and times -1 gives 607.
						if (statusCode == -3901607
							|| statusCode == -3901608) {
							builder.setMessage("Invalid OTP"
								+ "\nError code : "
								+ statusCode % 1000 * -1);
						} else {
							builder.setMessage("Please try after some time!"
								+ "\nError code : "
								+ statusCode % 1000 * -1);
						}
				} catch (Exception e) {
					e.printStackTrace();
				}
				builder.setPositiveButton("OKAY",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							resendotp.setVisibility(View.VISIBLE);
							newsignup.setVisibility(View.VISIBLE);
						}
					});
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
		}
	}

	// Back navigation is disabled on this screen
	@Override
	public void onBackPressed() {
	}

	/**
	 * Stops the countdown so onTick and onFinish no longer write to this activity's views once it
	 * is destroyed.
	 */
	@Override
	protected void onDestroy() {
		countDownTimer.cancel();
		super.onDestroy();
	}

	/**
	 * Counts down the wait before resend is offered, writing the remaining time into the timer
	 * view each tick.
	 */
	public class MalibuCountDownTimer extends CountDownTimer {
		public MalibuCountDownTimer(long startTime,
									long interval) {
			super(startTime, interval);
		}

		@Override
		public void onFinish() {
			// At zero the links reappear so the user can request a new code or start a new signup.
			timer.setText("0 seconds left");
			newsignup.setVisibility(View.VISIBLE);
			resendotp.setVisibility(View.VISIBLE);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Splits the remaining milliseconds into hours, minutes and seconds by subtracting the
			// larger units: 125000 ms gives 0 h, 2 min and 125 − 120 = 5 s, shown as 00:02:05.
			timer.setText("" + String.format(FORMAT,
				TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
				TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)
					- TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS
					.toHours(millisUntilFinished)),
				TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished)
					- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
					.toMinutes(millisUntilFinished))));
		}
	}

}
