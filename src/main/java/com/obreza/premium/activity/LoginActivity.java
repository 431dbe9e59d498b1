/*
 * Signs a user in by sending the entered email and password to a validity endpoint, trying the
 * configured endpoints from last to first through a countdown kept in shared preferences. A
 * positive answer marks the SessionManager as logged in, stores the credentials and the remember
 * flag in PropertiesService, and replaces this screen with MainActivity. An existing session skips
 * the form entirely. Links on the form open the password reset and registration screens, and
 * outcomes are shown with the custom toast in _toast.
 */
package com.obreza.premium.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.obreza.premium.Constant;
import com.obreza.premium.MainActivity;
import com.obreza.premium.PropertiesService;
import com.obreza.premium.R;
import com.obreza.premium.SessionManager;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    private static final String TAG = LoginActivity.class.getSimpleName();
    private TextInputEditText edtEmail;
    private TextInputEditText edtPassword;
    private FloatingActionButton btnLogin;
    private CheckBox chkReminder;
    private TextView txtFotgotPassword, txtRegister;
    private Button btnSKIP;
    private ProgressDialog pDialog;
    private SessionManager session;
    private SharedPreferences prefs;
    private ProgressBar progress_bar;
    TextView textView;

    /**
     * Generic text shown when every endpoint has failed or a reply cannot be parsed. Nothing in
     * this class overwrites it with server text.
     */
    String message = "Something wrong please try again";

    @Override
    public void onCreate(Bundle bundle) {

        super.onCreate(bundle);
        // requestWindowFeature must come before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_login);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Keeps any stored CURRENT_SERVER_URL and seeds the entry at index 3 only when none
        // exists. The countdown is then set to the array length, so the first attempt uses the
        // last endpoint.
        prefs.edit().putString("CURRENT_SERVER_URL", prefs.getString("CURRENT_SERVER_URL", Constant.API_ENDPOINT_MULTIPLE[3])).commit();
        prefs.edit().putInt("DYNA_SERVER_LIST_COUNT", Constant.API_ENDPOINT_MULTIPLE.length).commit();

        progress_bar = findViewById(R.id.progress_bar);

        edtEmail = findViewById(R.id.edtEmail);
        edtPassword = findViewById(R.id.edtPassword);
        btnLogin = findViewById(R.id.btnLogin);
        txtRegister = findViewById(R.id.txtRegister);
        txtFotgotPassword = findViewById(R.id.txtFotgotPassword);
        chkReminder = findViewById(R.id.chkReminder);
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);
        session = new SessionManager(getApplicationContext());

        // Prefills the form only when the remember flag is set. Email and password are stored
        // after every successful login, so this flag alone decides whether they appear.
        if (PropertiesService.getISREMEBER()) {
            edtEmail.setText(PropertiesService.getEMAIL());
            edtPassword.setText(PropertiesService.getPASSWORD());
            chkReminder.setChecked(true);
        } else {
            chkReminder.setChecked(false);
        }

        // An existing session goes straight to MainActivity, and finish() removes this screen from
        // the back stack. onCreate still carries on and sets up the listeners below.
        if (session.isLoggedIn()) {
            startActivity(new Intent(LoginActivity.this, MainActivity.class));
            finish();
        }

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String mail = edtEmail.getText().toString().trim();
                String password = edtPassword.getText().toString().trim();
                // Both fields are trimmed first, so whitespace-only input counts as empty and no
                // request is sent.
                if (!mail.isEmpty() && !password.isEmpty()) {
                    progress_bar.setVisibility(View.VISIBLE);
                    btnLogin.setAlpha(0.0f);
                    multipleServerChecksUserAuth(mail, password);
                } else {
                    _toast("Please enter the credentials!", "ic_error", "#FF4343");
                }
            }
        });

        txtFotgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LoginActivity.this, ForgotPasswordActivity.class);
                startActivity(intent);
            }
        });

        txtRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Makes one GET attempt against the next endpoint. When no server answered, it calls itself
     * from onFailure to try the previous endpoint. Example with four endpoints: the stored 4 gives
     * index 3, then 2, 1 and 0. A fifth call reaches -1, shows message and stores 4 again.
     */
    public void multipleServerChecksUserAuth(String mail, String password) {

        // Endpoints are tried from last to first; the counter is reset once one answers or all have failed
        int serverIndex = prefs.getInt("DYNA_SERVER_LIST_COUNT", Constant.API_ENDPOINT_MULTIPLE.length) - 1;
        // Stored before the request goes out, so the recursive call from onFailure reads the
        // decremented value.
        prefs.edit().putInt("DYNA_SERVER_LIST_COUNT", serverIndex).commit();

        if (serverIndex < 0) {
            _toast(message, "ic_error", "#FF4343");
            progress_bar.setVisibility(View.GONE);
            btnLogin.setAlpha(1.0f);
            prefs.edit().putInt("DYNA_SERVER_LIST_COUNT", Constant.API_ENDPOINT_MULTIPLE.length).commit();
            return;
        }
        AsyncHttpClient client = new AsyncHttpClient();
        // Each attempt creates a new client, so this header is added to every request.
        client.addHeader("token","YOUR_API_TOKEN");
        // The parameter set stays empty because all input travels in the URL path.
        RequestParams params = new RequestParams();

        String currentServerLink = Constant.API_ENDPOINT_MULTIPLE[serverIndex] + "bdix/validity/" + Uri.encode(mail) + "/" + Uri.encode(password);
        client.get(currentServerLink, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                Log.i(TAG, "onFailure: ==================================");
                throwable.printStackTrace(System.out);
                Log.i(TAG, "onFailure: ==================================");
                Log.i(TAG, "multipleServerChecksUserAuth: onFailure: " + statusCode + " " + res);
                // Status 0 with no body means no HTTP response arrived, and 404 means this
                // endpoint lacks the route; both move on to the next endpoint. Any other HTTP
                // error ends the attempt quietly, restoring the button and countdown without a
                // toast.
                if ((statusCode == 0 && res == null) || statusCode == 404) {
                    multipleServerChecksUserAuth(mail, password);
                } else {
                    progress_bar.setVisibility(View.GONE);
                    btnLogin.setAlpha(1.0f);
                    prefs.edit().putInt("DYNA_SERVER_LIST_COUNT", Constant.API_ENDPOINT_MULTIPLE.length).commit();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                if (res != null) {
                    try {
                        // The expected shape is a data array whose first element holds status and
                        // message. An empty array or a missing key throws JSONException, which
                        // shows the generic message.
                        JSONObject jsonRootObject = new JSONObject(res);
                        JSONArray jsonArray = jsonRootObject.getJSONArray("data");
                        JSONObject jsonObject = jsonArray.getJSONObject(0);

                        // getString turns a JSON boolean into text, so both true and the string
                        // "true" in any letter case count as success.
                        String status = jsonObject.getString("status");
                        if (status.equalsIgnoreCase("true")) {
                            session.setLogin(true);
                            _toast(jsonObject.getString("message"), "ic_check_circle", "#06925D");
                            session.setToken("my_default_token");
                            // Both branches store email and password; only the remember flag
                            // differs.
                            if (chkReminder.isChecked()) {
                                PropertiesService.setIsRemeber(true);
                                PropertiesService.setEmail(edtEmail.getText().toString());
                                PropertiesService.setPassword(edtPassword.getText().toString());
                            } else {
                                PropertiesService.setIsRemeber(false);
                                PropertiesService.setEmail(edtEmail.getText().toString());
                                PropertiesService.setPassword(edtPassword.getText().toString());
                            }

                            // MainActivity replaces this screen; the lines after the try block
                            // still run once this callback continues.
                            startActivity(new Intent(LoginActivity.this, MainActivity.class));
                            finish();
                        } else {
                            _toast(jsonObject.getString("message"), "ic_error", "#FF4343");
                        }
                    } catch (JSONException e) {
                        Log.i(TAG, "JSONException: " + e.getMessage());
                        _toast(message, "ic_error", "#FF4343");
                    }
                }
                // Reached after null bodies, parse errors and both login outcomes, so the button
                // and countdown are always restored after a reply.
                progress_bar.setVisibility(View.GONE);
                btnLogin.setAlpha(1.0f);
                prefs.edit().putInt("DYNA_SERVER_LIST_COUNT", Constant.API_ENDPOINT_MULTIPLE.length).commit();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back simply finishes this activity, with no extra confirmation or cleanup.
        finish();
    }

    /**
     * Builds a long toast from custom_toast, with the rounded background tinted by color and the
     * drawable named icon beside message. color must parse with Color.parseColor, or the call
     * throws.
     */
    private void _toast(String message, String icon, String color) {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.custom_toast, findViewById(R.id.custom_toast_layout));
        layout.setBackgroundColor(Color.parseColor(color));
        layout.setBackgroundResource(R.drawable.input_btn_radius);
        // The cast requires input_btn_radius to inflate as a GradientDrawable; any other drawable
        // type throws ClassCastException.
        GradientDrawable drawable = (GradientDrawable) layout.getBackground();
        drawable.setColor(Color.parseColor(color));

        ImageView notifyIcon = layout.findViewById(R.id.notifyIcon);
        // A 0 result means no drawable has that name, and the icon then falls back to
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
        // Shown bottom-centred, 100 pixels above the edge, for the long toast duration.
        toast.setGravity(Gravity.BOTTOM, 0, 100);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }
}
