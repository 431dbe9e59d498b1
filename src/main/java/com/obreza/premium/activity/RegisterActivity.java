/*
 * Runs the sign-up screen. The button checks the typed e-mail and password, swaps itself for a
 * progress bar and posts the pair to the API, walking the base URLs from last to first through a
 * counter kept in default preferences. An answer with readable JSON ends the walk and resets the
 * counter. A failure without one moves on to the next URL, and when no URL is left the generic
 * message shows. Results appear in a coloured custom toast, and success closes the screen.
 */
package com.obreza.premium.activity;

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

public class RegisterActivity extends AppCompatActivity {
    private static final String TAG = RegisterActivity.class.getSimpleName();
    TextView txtBack;
    private TextInputEditText edtEmail;
    private TextInputEditText edtPassword;
    private FloatingActionButton btnRegister;
    /**
     * Shown when every URL fails or an answer is not JSON. After a parsed answer it holds that
     * server message, which later errors reuse.
     */
    private String message = "Something wrong please try again";
    private SharedPreferences prefs;
    private ProgressBar progress_bar;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_register);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        progress_bar = findViewById(R.id.progress_bar);
        // The counter is reset on every creation, so the first click starts at the last URL: index
        // 3 with four URLs.
        prefs.edit().putInt("DYNA_SERVER_LIST_COUNT", Constant.API_ENDPOINT_MULTIPLE.length).commit();
        edtEmail = findViewById(R.id.edtEmail);
        edtPassword = findViewById(R.id.edtPassword);
        btnRegister = findViewById(R.id.btnRegister);
        txtBack = findViewById(R.id.txtBack);
        txtBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String email = edtEmail.getText().toString().trim();
                String password = edtPassword.getText().toString().trim();
                // Both fields are trimmed first, so input of only spaces counts as empty and gets
                // the credentials prompt instead of a request.
                if (!email.isEmpty() && !password.isEmpty()) {
                    if (Constant.isEmailValid(email)) {
                        progress_bar.setVisibility(View.VISIBLE);
                        // Alpha 0 hides the button but keeps its layout space. Every way the
                        // request can end sets it back to 1.
                        btnRegister.setAlpha(0.0f);
                        multipleServerChecksRegister(email, password);
                    } else {
                        _toast("The email must be a valid email address.", "ic_error", "#FF4343");
                    }
                } else {
                    _toast("Please enter the credentials!", "ic_error", "#FF4343");
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Each call lowers and stores the counter, then posts to the URL at the new index. With four
     * URLs, the first click goes 4 to 3 and posts to index 3. Each failure calls again, down to 0
     * to -1, where the error shows and the counter goes back to 4.
     */
    public void multipleServerChecksRegister(String email, String password) {
        // Endpoints are tried from last to first; the counter is reset once one answers or all have failed
        int serverIndex = prefs.getInt("DYNA_SERVER_LIST_COUNT", Constant.API_ENDPOINT_MULTIPLE.length) - 1;
        // The value is stored before the request, so a retry from the callback reads the already
        // lowered index.
        prefs.edit().putInt("DYNA_SERVER_LIST_COUNT", serverIndex).commit();
        if (serverIndex < 0) {
            _toast(message, "ic_error", "#FF4343");
            progress_bar.setVisibility(View.GONE);
            btnRegister.setAlpha(1.0f);
            prefs.edit().putInt("DYNA_SERVER_LIST_COUNT", Constant.API_ENDPOINT_MULTIPLE.length).commit();
            return;
        }
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("email", email);
        params.put("password", password);
        // Each base URL ends in a slash, so only the path name is appended.
        String currentServerLink = Constant.API_ENDPOINT_MULTIPLE[serverIndex] + "register";

        client.post(currentServerLink, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                Log.i(TAG, "onFailure: " + currentServerLink + ":" + statusCode);
                // A body that parses as JSON with a message counts as an answer from the API, so
                // the walk stops. A null or non-JSON body, as from a refused connection, throws,
                // and the next URL is tried.
                try {
                    _toast(new JSONObject(res).getString("message"), "ic_error", "#FF4343");
                    progress_bar.setVisibility(View.GONE);
                    btnRegister.setAlpha(1.0f);
                    prefs.edit().putInt("DYNA_SERVER_LIST_COUNT", Constant.API_ENDPOINT_MULTIPLE.length).commit();
                } catch (Exception e) {
                    Log.i(TAG, "onFailure: " + e.getMessage());
                    // The retry runs from the callback after this request has ended, and the call
                    // returns right after posting, so the stack does not grow with each URL.
                    multipleServerChecksRegister(email, password);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                if (res != null) {
                    try {
                        JSONObject response = new JSONObject(res);
                        message = response.getString("message");
                        // Success is judged by the status field in the JSON, not by the HTTP code.
                        // Any other value shows the server message in red and keeps the screen
                        // open.
                        if (response.getInt("status") == 200) {
                            _toast(message, "ic_check_circle", "#06925D");
                            // The toast is built on the application context, so it stays on screen
                            // after finish.
                            finish();
                        } else {
                            _toast(message, "ic_error", "#FF4343");
                        }
                    } catch (JSONException e) {
                        // A body missing message or status shows whatever message was last known.
                        _toast(message, "ic_error", "#FF4343");
                    }
                }
                progress_bar.setVisibility(View.GONE);
                btnRegister.setAlpha(1.0f);
                // Any parsed answer, good or bad, ends the walk, so the next attempt starts at the
                // last URL again.
                prefs.edit().putInt("DYNA_SERVER_LIST_COUNT", Constant.API_ENDPOINT_MULTIPLE.length).commit();
            }
        });
    }

    /**
     * Tints the background with the given #RRGGBB colour and looks up the icon by drawable name.
     * If the name resolves to identifier 0, ic_notification is used instead.
     */
    private void _toast(String message, String icon, String color) {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.custom_toast, findViewById(R.id.custom_toast_layout));
        layout.setBackgroundResource(R.drawable.input_btn_radius);
        GradientDrawable drawable = (GradientDrawable) layout.getBackground();
        drawable.setColor(Color.parseColor(color));
        ImageView notifyIcon = layout.findViewById(R.id.notifyIcon);
        int iconId = getResources().getIdentifier("@drawable/" + icon, null, getPackageName());
        if (iconId == 0) {
            iconId = getResources().getIdentifier("@drawable/ic_notification", null, getPackageName());
        }
        notifyIcon.setImageDrawable(getResources().getDrawable(iconId));
        TextView text = layout.findViewById(R.id.txtvw);
        text.setText(message);
        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.BOTTOM, 0, 100);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }
}
