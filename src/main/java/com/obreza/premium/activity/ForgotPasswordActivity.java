/*
 * Collects an email address, checks it locally, and posts it to a password reset endpoint, trying
 * the configured endpoints one after another until one of them answers. The retry position is kept
 * in shared preferences under DYNA_SERVER_LIST_COUNT, not in a field. So onCreate must reset it
 * before the first request, and every final outcome resets it again. Results reach the user
 * through _toast, a custom coloured toast, and a positive answer closes the screen.
 */
package com.obreza.premium.activity;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.obreza.premium.Constant;
import com.obreza.premium.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordActivity extends AppCompatActivity {
    private static final String TAG = ForgotPasswordActivity.class.getSimpleName();
    TextView txtBack;
    private TextInputEditText edtEmail;
    private FloatingActionButton btnForgot;
    private ProgressDialog pDialog;
    /**
     * Fallback text for error toasts. onSuccess overwrites it with the last server message, so a
     * later all-endpoints-failed toast repeats that text instead of this default.
     */
    private String message = "Something wrong please try again";
    private int status;
    private SharedPreferences prefs;
    private ProgressBar progress_bar;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // requestWindowFeature must run before setContentView adds content, otherwise the
        // framework throws, so these window calls come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_forgot_password);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        progress_bar = findViewById(R.id.progress_bar);
        // Keeps any stored CURRENT_SERVER_URL and writes the endpoint at index 3 only when none is
        // stored. commit() writes synchronously, so the value is in place before the lines below
        // run.
        prefs.edit().putString("CURRENT_SERVER_URL", prefs.getString("CURRENT_SERVER_URL", Constant.API_ENDPOINT_MULTIPLE[3])).commit();
        // Sets the countdown to the array length, so the first request uses the last endpoint.
        // With five endpoints, 5 is stored and the first attempt uses index 4.
        prefs.edit().putInt("DYNA_SERVER_LIST_COUNT", Constant.API_ENDPOINT_MULTIPLE.length).commit();
        edtEmail = findViewById(R.id.edtEmail);
        btnForgot = findViewById(R.id.btnForgot);
        txtBack = findViewById(R.id.txtBack);
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);
        txtBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        btnForgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimming lets an address typed with stray spaces pass, and makes a blank entry
                // count as empty.
                String email = edtEmail.getText().toString().trim();
                if (!email.isEmpty()) {
                    if (Constant.isEmailValid(email)) {
                        // The spinner shows and the button turns invisible by alpha while the
                        // request runs; every final path of the request sets the alpha back to 1.
                        progress_bar.setVisibility(View.VISIBLE);
                        btnForgot.setAlpha(0.0f);
                        multipleServerChecksForgot(email);
                    } else {
                        _toast("The email must be a valid email address.", "ic_error", "#FF4343");
                    }
                } else {
                    _toast("Please enter email address!", "ic_error", "#FF4343");
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Makes one attempt against the next endpoint. On a failure without a readable server message,
     * it calls itself from the callback to try the previous endpoint. Example with three
     * endpoints: the stored 3 gives index 2, then 1, then 0. A fourth call computes -1, shows the
     * generic message and stores 3 again.
     */
    public void multipleServerChecksForgot(String email) {
        // Endpoints are tried from last to first; the counter is reset once one answers or all have failed
        int serverIndex = prefs.getInt("DYNA_SERVER_LIST_COUNT",Constant.API_ENDPOINT_MULTIPLE.length) - 1;
        // The decremented value is stored before the request is sent, so the recursive call from
        // onFailure reads it and moves to the previous endpoint.
        prefs.edit().putInt("DYNA_SERVER_LIST_COUNT",serverIndex).commit();
        // All endpoints are used up, so the button is restored and the countdown goes back to full
        // length for the next tap.
        if(serverIndex < 0){
            _toast(message, "ic_error", "#FF4343");
            progress_bar.setVisibility(View.GONE);
            btnForgot.setAlpha(1.0f);
            prefs.edit().putInt("DYNA_SERVER_LIST_COUNT",Constant.API_ENDPOINT_MULTIPLE.length).commit();
            return;
        }
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("email", email);
        // The path segment is appended with no separator, so each endpoint string must end with a
        // slash for the URL to be well formed.
        String currentServerLink = Constant.API_ENDPOINT_MULTIPLE[serverIndex]+"forgot";

        client.post(currentServerLink, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                Log.i(TAG, "onFailure: "+currentServerLink+":"+statusCode);
                // An error response whose body is JSON with a message counts as the server's
                // answer: it is shown and retrying stops. A null or non-JSON body, or one without
                // message, throws into the catch, which tries the next endpoint.
                try{
                    JSONObject response = new JSONObject(res);
                    Log.i(TAG, "onFailure: "+response);
                    _toast(response.getString("message"), "ic_error", "#FF4343");
                    progress_bar.setVisibility(View.GONE);
                    btnForgot.setAlpha(1.0f);
                    prefs.edit().putInt("DYNA_SERVER_LIST_COUNT",Constant.API_ENDPOINT_MULTIPLE.length).commit();
                }catch (Exception e){
                    Log.i(TAG, "onFailure: "+e.getMessage());
                    multipleServerChecksForgot(email);
                }
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                // A null body skips every toast and only restores the UI. Otherwise message is
                // assigned before status is read, so a body with message but no status shows that
                // text through the catch.
                if (res != null) {
                    try {
                        JSONObject response = new JSONObject(res);
                        message = response.getString("message");

                        // This is the status field inside the JSON body, not the HTTP code. Any
                        // value other than 200 is shown as an error and the screen stays open.
                        if (response.getInt("status") == 200) {
                            _toast(message, "ic_check_circle", "#06925D");
                            finish();
                        } else {
                            _toast(message, "ic_error", "#FF4343");
                        }
                    } catch (JSONException e) {
                        _toast(message, "ic_error", "#FF4343");
                    }
                }
                progress_bar.setVisibility(View.GONE);
                btnForgot.setAlpha(1.0f);
                // Runs even after finish(), so the countdown is reset on every successful reply.
                prefs.edit().putInt("DYNA_SERVER_LIST_COUNT",Constant.API_ENDPOINT_MULTIPLE.length).commit();
            }
        });
    }

    /**
     * Builds a long toast from custom_toast, with the rounded background tinted by color and the
     * drawable named icon beside the text. color must be a string Color.parseColor accepts, such
     * as #FF4343, or the call throws.
     */
    private void _toast(String message, String icon, String color) {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.custom_toast, findViewById(R.id.custom_toast_layout));
        layout.setBackgroundColor(Color.parseColor(color));
        layout.setBackgroundResource(R.drawable.input_btn_radius);
        // The cast requires input_btn_radius to inflate as a GradientDrawable; any other drawable
        // type throws ClassCastException here.
        GradientDrawable drawable = (GradientDrawable) layout.getBackground();
        drawable.setColor(Color.parseColor(color));
        ImageView notifyIcon = layout.findViewById(R.id.notifyIcon);
        // getIdentifier returns 0 when no drawable has that name, so an unknown icon falls back to
        // ic_notification.
        int iconId = getResources().getIdentifier("@drawable/" + icon, null, getPackageName());
        if (iconId != 0) {
            notifyIcon.setImageDrawable(getResources().getDrawable(iconId));
        } else {
            iconId = getResources().getIdentifier("@drawable/ic_notification", null, getPackageName());
            notifyIcon.setImageDrawable(getResources().getDrawable(iconId));
        }
        TextView text = layout.findViewById(R.id.txtvw);
        text.setText(message);
        Toast toast = new Toast(getApplicationContext());
        // Centred at the bottom and raised 100 pixels from the edge.
        toast.setGravity(Gravity.BOTTOM, 0, 100);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }
}
