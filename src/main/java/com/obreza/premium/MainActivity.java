/*
 * Main screen of an OpenVPN client. It fetches an encrypted server config from a list of API
 * endpoints, keeps it in preferences, and on the connect button parses it with the library's
 * ConfigParser, saves it as a profile named after the device model and launches it through
 * LaunchVPN. Between onResume and onStop it receives VpnStatus state and byte-count callbacks,
 * which switch between the connect, cancel and disconnect controls and fill in the traffic
 * counters. The shared App.connection_status field is set here to 1 when a start begins, 2 on
 * CONNECTED and 0 on stop, and other screens can read it. The OpenVPN service is bound in onResume
 * and unbound in onPause so that stop_vpn can reach it through mService.
 */
package com.obreza.premium;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ShareCompat;

import com.obreza.premium.activity.FaqActivity;
import com.obreza.premium.activity.LoginActivity;
import com.obreza.premium.model.ServerListModel;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.App;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers as both VpnStatus listener types in onResume and removes itself in onStop, so state
 * and traffic callbacks only reach this screen between those two calls.
 */
public class MainActivity extends AppCompatActivity implements VpnStatus.ByteCountListener, VpnStatus.StateListener {
    private SessionManager session;
    private ProgressDialog progressDialog;
    private SharedPreferences prefs;
    private FirebaseAnalytics mFirebaseAnalytics;

    private TextView txtDownloadSpeed, txtUploadSpeed, txtUploadSpeedTotal, txtDownloadSpeedTotal;
    public static final String TAG = MainActivity.class.getSimpleName();

    boolean isRunningThread = false;
    int progress = 0;
    String TODAY;

    /**
     * Set when the connect press runs and cleared by cancel and by stopVPNForce. updateState reads
     * it to decide whether an EXITING state should start an auto-connecting fetch.
     */
    boolean isAutoConnect = false;
    boolean EnableConnectButton = false;
    ArrayList<ServerListModel> serverListArray = new ArrayList<>();

    ImageView iv_home;
    CardView btn_connection;

    ConfigParser cp;
    ProfileManager pm;
    VpnProfile vp;

    InputStream inputStream;
    BufferedReader bufferedReader;
    Thread thread;

    CountDownTimer ConnectionTimer;

    /**
     * Delay in milliseconds between a connect press and the start attempt. The pressed view stays
     * disabled for that span, so double taps are ignored.
     */
    public long TIME = 100;


    /**
     * True unless the stored file_id is an empty string. A missing key yields "NA", which counts
     * as present.
     */
    boolean hasFile = true;
    Animation fade_in_1000, fade_out_1000;
    String FileID = "NULL";
    /**
     * Holds the decrypted config text that the connect button passes to start_vpn. It is rewritten
     * in onResume, by defaultServerRand and after an auto-connect fetch.
     */
    String File = "NULL";
    String City = "NULL";
    String Image = "NULL";

    LinearLayout layoutSelectCountry;

    ProgressBar progressServeCheckEndPoint;
    CardView actionVPNProcessCancel;
    CardView actionVPNProcessDisconnect;
    /**
     * Non-null only while the OpenVPN service is bound. stop_vpn checks it before calling into the
     * service.
     */
    IOpenVPNServiceInternal mService;
    /**
     * Turns the binder from bindService into the service's AIDL interface, and drops it when the
     * service goes away.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = IOpenVPNServiceInternal.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mService = null;

        }
    };


    @Override
    protected void onStop() {
        // Pairs with the listener registration in onResume, so each resume adds the listeners once
        // and each stop removes them.
        VpnStatus.removeStateListener(this);
        VpnStatus.removeByteCountListener(this);
        super.onStop();

    }

    @Override
    protected void onRestart() {
        super.onRestart();


    }

    @Override
    protected void onResume() {
        super.onResume();

        // Every resume starts a fresh endpoint fetch without auto-connect, so the stored config is
        // refreshed each time the screen returns.
        this.multipleServerActionServerList(false);

        EncryptData store = new EncryptData();
        // file_id, city and image come from the connection_data file. The config itself is read in
        // encrypted form from the default preferences and decrypted with EncryptData.
        SharedPreferences pref = getSharedPreferences("connection_data", Context.MODE_PRIVATE);
        FileID = pref.getString("file_id", "NA");

        String encrypted = prefs.getString("current_selected_server_config_data", null);
        if (encrypted != null) {
            File = store.decrypt(encrypted);
        }


        City = pref.getString("city", "NA");
        Image = pref.getString("image", "NA");


        if (!FileID.isEmpty()) {
            hasFile = true;

        } else {

            hasFile = false;
        }

        // Listener registration and the service bind share one try. A failure is reported to
        // Analytics under app_param_error with the tag MA2, and the screen carries on.
        try {
            VpnStatus.addStateListener(this);
            VpnStatus.addByteCountListener(this);

            Intent intent = new Intent(this, OpenVPNService.class);
            intent.setAction("de.blinkt.openvpn.START_SERVICE");
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {

            Bundle bundle = new Bundle();
            bundle.putString("device_id", App.device_id);
            bundle.putString("exception", "MA2" + e.toString());
            mFirebaseAnalytics.logEvent("app_param_error", bundle);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the bind in onResume. Once unbound, onServiceDisconnected is not called, so
        // mService keeps its last value.
        unbindService(mConnection);


    }


    @Override
    public void onBackPressed() {
        // Sends the task to the background instead of finishing, so the screen and its listeners
        // stay in place.
        moveTaskToBack(true);
    }


    /**
     * Tries endpoints from the last index down, one per call. The position persists in
     * DYNA_SERVER_LIST_COUNT and is reset after a success, so the next fetch starts at the last
     * endpoint again. A call that sees -1 stores the full count again and makes no request.
     */
    public void multipleServerActionServerList(final boolean autoConnect) {
        // Walks the endpoint list from the end; the remaining count is kept in preferences
        int server_index = prefs.getInt("DYNA_SERVER_LIST_COUNT", Constant.API_ENDPOINT_MULTIPLE.length) - 1;
        // The lowered index is saved before the request is sent, so the next call continues one
        // endpoint lower, whether it is a retry or a new fetch. With 3 endpoints and nothing
        // stored, index 2 is requested. If it fails with code 0, the retry stores 1, then 0, then
        // -1, and the -1 call restores 3 and stops.
        prefs.edit().putInt("DYNA_SERVER_LIST_COUNT", server_index).commit();
        if (server_index < 0) {
            progressDialog.dismiss();
            prefs.edit().putInt("DYNA_SERVER_LIST_COUNT", Constant.API_ENDPOINT_MULTIPLE.length).commit();
            return;
        }
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();

        // Every endpoint gets the same token header and vpn_type=open_vpn query parameter. The
        // path is appended to the chosen base URL.
        client.addHeader("token", "YOUR_API_TOKEN");
        params.put("vpn_type", "open_vpn");
        client.get(Constant.API_ENDPOINT_MULTIPLE[server_index] + "bdix/servers/BDIXVPN", params, new TextHttpResponseHandler() {

            @Override
            public void onFailure(int code, Header[] headers, String responseString, Throwable throwable) {
                // Code 0 is the response handler's code when no HTTP response arrived, and only
                // that case retries at once. An HTTP error status leaves the saved index lowered,
                // so the next fetch starts one endpoint further down.
                if (code == 0) {
                    multipleServerActionServerList(autoConnect);
                }
            }

            @Override
            public void onSuccess(int code, Header[] headers, String responseString) {
                // A success puts the full count back, so the next fetch begins again from the last
                // endpoint.
                prefs.edit().putInt("DYNA_SERVER_LIST_COUNT", Constant.API_ENDPOINT_MULTIPLE.length).commit();
                if (responseString != null) {
                    // The response body is decrypted with McryptData and stored under two keys.
                    // BACKUP_SERVER_LIST is reloaded by onCreate on the next launch.
                    // current_selected_server_config_data is what the connect button checks and
                    // what onResume decrypts again with EncryptData.
                    McryptData mcrypt = new McryptData("YOUR_MCRYPT_KEY");
                    String serverJson = mcrypt.decrypt(responseString);
                    prefs.edit().putString("BACKUP_SERVER_LIST", serverJson).commit();
                    prefs.edit().putString("current_selected_server_config_data", serverJson).commit();

                    defaultServerRand(serverJson);
                    if (autoConnect) {
                        Log.i(TAG, "onSuccess: " + autoConnect);
                        EncryptData store = new EncryptData();
                        File = store.decrypt(serverJson);
                        // performClick runs the connect listener, so a start with the new File
                        // follows after TIME milliseconds. The setPressed and invalidate pairs
                        // only flash the button's pressed look.
                        btn_connection.performClick();
                        btn_connection.setPressed(true);
                        btn_connection.invalidate();
                        btn_connection.setPressed(false);
                        btn_connection.invalidate();
                    }

                }
                // Runs for both null and non-null bodies, so every successful response closes the
                // loading dialog.
                progressDialog.dismiss();
            }
        });
    }


    /**
     * Returns null only for null input. Otherwise it returns "success", even when a VPN is
     * connected, where File is left as it is so the running session keeps its config. When
     * decrypting throws, the stored selection is removed instead.
     */
    public String defaultServerRand(String server_list_encrp) {
        EncryptData store = new EncryptData();
        if (server_list_encrp != null) {
            if (isVPNConnected()) {

                return "success";
            }

            try {
                File = store.decrypt(server_list_encrp);


            } catch (Exception e) {
                removeConfigPrefs();
            }

        } else {
            return null;
        }
        return "success";
    }


    /**
     * After this the connect button finds no stored config and starts a fetch instead of a
     * connection. apply writes asynchronously, so a read right after still sees the change in
     * memory.
     */
    public void removeConfigPrefs() {
        prefs.edit().remove("current_selected_server_config_server_id")
                .remove("current_selected_server_config_labelName")
                .remove("current_selected_server_country_name")
                .remove("current_selected_server_config_data")
                .remove("current_selected_server_country_code")
                .apply();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // prefs must be assigned here because onResume runs after onCreate and immediately reads
        // it through multipleServerActionServerList.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);
        session = new SessionManager(getApplicationContext()); // session

        progressServeCheckEndPoint = findViewById(R.id.progressServeCheckEndPoint);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        iv_home = findViewById(R.id.iv_home);
        btn_connection = findViewById(R.id.actionVPNConnect);
        actionVPNProcessCancel = findViewById(R.id.actionVPNProcessCancel);
        actionVPNProcessDisconnect = findViewById(R.id.actionVPNProcessDisconnect);

        fade_in_1000 = AnimationUtils.loadAnimation(this, R.anim.fade_in_1000);
        fade_out_1000 = AnimationUtils.loadAnimation(this, R.anim.fade_out_1000);


        txtDownloadSpeed = findViewById(R.id.tx);
        txtUploadSpeed = findViewById(R.id.rx);
        txtUploadSpeedTotal = findViewById(R.id.rxTotal);
        txtDownloadSpeedTotal = findViewById(R.id.txTotal);



        // connection_status 2 means connected, as isVPNConnected also uses. The disconnect control
        // is restored when the activity is recreated during a session.
        if (App.connection_status == 2) {
            btn_connection.setVisibility(View.GONE);
            actionVPNProcessCancel.setVisibility(View.GONE);
            actionVPNProcessDisconnect.setVisibility(View.VISIBLE);
        }

        // Loads the last fetched list into File at startup, so a connect can work before the fetch
        // started by onResume finishes.
        String backup_current_server = prefs.getString("BACKUP_SERVER_LIST", null);
        if (backup_current_server != null) {
            defaultServerRand(backup_current_server);
        }

        iv_home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(MainActivity.this, iv_home);
                popup.getMenuInflater().inflate(R.menu.menu_setting, popup.getMenu());
                //registering popup with OnMenuItemClickListener
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.faq:
                                Intent intent = new Intent(MainActivity.this, FaqActivity.class);

                                startActivity(intent);
                                return true;
                            case R.id.tellYourFriends:
                                tellFriends(MainActivity.this);
                                return true;
                            // Logout stops a connected VPN and ignores any failure there, then
                            // clears the session login and token, opens the login screen and
                            // finishes this one.
                            case R.id.logout:
                                if (App.connection_status == 2) {
                                    try {
                                        stop_vpn();
                                    } catch (Exception e) {

                                    }
                                }

                                session.setLogin(false);
                                session.setToken(null);

                                startActivity(new Intent(MainActivity.this, LoginActivity.class));

                                finish();
                                return true;
                            default:
                                Toast.makeText(MainActivity.this, "Unknown menu source", Toast.LENGTH_SHORT).show();
                                return true;
                        }
                    }
                });

                popup.show();
            }


        });


        // The delayed runnable enables the view again and marks the attempt as auto-connect. With
        // no stored config it starts a fetch and shows an error toast. Otherwise it passes File to
        // start_vpn, and any exception, which start_vpn wraps in IllegalStateException, leads to
        // stopVPNForce to reset the controls and fetch again.
        btn_connection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                v.setEnabled(false);
                progressServeCheckEndPoint.setVisibility(View.VISIBLE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setEnabled(true);
                        isAutoConnect = true;
                        String currentServeCD = prefs.getString("current_selected_server_config_data", null);
                        if (currentServeCD == null) {
                            multipleServerActionServerList(false);
                            _toast("Please try again after sometime", "ic_error", "#FF4343");
                        } else {
                            try {
                                start_vpn(File);
                            } catch (Exception e) {
                                Log.i(TAG, "onClick: " + e.getMessage());
                                stopVPNForce();
                            }

                        }

                    }
                }, TIME);


            }
        });

        actionVPNProcessDisconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                stopVPNForce();
            }
        });

        actionVPNProcessCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the flag first means the EXITING state reported during the stop does
                // not start an auto-connecting fetch.
                isAutoConnect = false;
                progressServeCheckEndPoint.setVisibility(View.GONE);
                stopVPNForce();

            }
        });


    }


    public void stopVPNForce() {
        isAutoConnect = false;

        // Each forced stop also starts a fetch without auto-connect, which lowers the saved
        // endpoint index once.
        multipleServerActionServerList(false);
        progressServeCheckEndPoint.setVisibility(View.GONE);
        try {
            stop_vpn();
            // The inner try keeps a failure from cancel from skipping the time reset and usage
            // flag below.
            try {
                ConnectionTimer.cancel();
            } catch (Exception e) {

            }


            SharedPreferences sharedPreferences = getSharedPreferences("settings_data", MODE_PRIVATE);
            // connection_time is stored as a string and parsed with Long.valueOf. A non-numeric
            // value throws NumberFormatException, which the outer catch logs as MA6. Values of 20
            // or more are reset to "0", and smaller values are kept.
            Long remain_time = Long.valueOf(sharedPreferences.getString("connection_time", "0"));
            if (remain_time >= 20) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("connection_time", "0");
                editor.apply();
            }
            // Set only when the stop and the time handling above both finished without throwing.
            App.ShowDailyUsage = true;

        } catch (Exception e) {

            Bundle bundle = new Bundle();
            bundle.putString("device_id", App.device_id);
            bundle.putString("exception", "MA6" + e.toString());
            mFirebaseAnalytics.logEvent("app_param_error", bundle);
        }

        // Cleared whether or not the stop succeeded.
        App.isStart = false;
    }

    public void tellFriends(Activity activity) {
        String app_name = getString(R.string.app_name);

        // Opens a chooser to share a plain-text store link built from this app's package name.
        ShareCompat.IntentBuilder
                .from(activity)
                .setType("text/plain")
                .setChooserTitle(app_name + " - The Great VPN App")
                .setText("http://play.google.com/store/apps/details?id=" + activity.getPackageName())
                .startChooser();
    }


    private boolean isVPNConnected() {
        // Reads the shared status that updateState sets to 2 on CONNECTED and stop_vpn resets to
        // 0.
        return App.connection_status == 2;
    }

    private boolean hasInternetConnection() {
        boolean wifiAvailable = false;
        boolean mobileAvailable = false;

        try {
            // Returns true when any network whose type name is WIFI or MOBILE reports connected.
            // If enumeration throws, the error is logged as MA10 and the result reflects only the
            // networks checked before the failure.
            ConnectivityManager conManager = (ConnectivityManager) getSystemService
                    (Context.CONNECTIVITY_SERVICE);
            NetworkInfo[] networkInfo = conManager.getAllNetworkInfo();
            for (NetworkInfo netInfo : networkInfo) {
                if (netInfo.getTypeName().equalsIgnoreCase("WIFI"))
                    if (netInfo.isConnected())
                        wifiAvailable = true;
                if (netInfo.getTypeName().equalsIgnoreCase("MOBILE"))
                    if (netInfo.isConnected())
                        mobileAvailable = true;
            }
            return wifiAvailable || mobileAvailable;
        } catch (Exception e) {

            Bundle bundle = new Bundle();
            bundle.putString("device_id", App.device_id);
            bundle.putString("exception", "MA10" + e.toString());
            mFirebaseAnalytics.logEvent("app_param_error", bundle);
        }
        return wifiAvailable || mobileAvailable;
    }


    /**
     * Counts the attempt under a per-day key built from TODAY, formatted as dd-MMM-yyyy plus
     * "_connections". TODAY is computed for each attempt. A failure to build or launch the
     * profile is passed on to the caller.
     */
    private void start_vpn(String serverConfig) {

        // The pattern uses the default locale, so the month abbreviation in the key follows the
        // device language.
        TODAY = new SimpleDateFormat("dd-MMM-yyyy").format(Calendar.getInstance().getTime());

        // The daily and total counters go up before any parsing, so an attempt that later fails is
        // still counted.
        SharedPreferences pref = getSharedPreferences("daily_usage", MODE_PRIVATE);
        long connections_count = pref.getLong(TODAY + "_connections", 0);
        long total_connections_count = pref.getLong("total_connections", 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(TODAY + "_connections", connections_count + 1);
        editor.putLong("total_connections", total_connections_count + 1);
        editor.apply();

        Bundle bundle = new Bundle();
        bundle.putString("device_id", App.device_id);
        bundle.putString("city", City);
        mFirebaseAnalytics.logEvent("app_param_country", bundle);

        // Status 1 marks a start in progress until updateState sets 2 on CONNECTED.
        App.connection_status = 1;
        try {

            inputStream = null;
            bufferedReader = null;


            try {
                // The config string becomes a UTF-8 byte stream that ConfigParser reads line by
                // line.
                inputStream = new ByteArrayInputStream(serverConfig.getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {

                Bundle bundle2 = new Bundle();
                bundle2.putString("device_id", App.device_id);
                bundle2.putString("exception", "MA11" + e.toString());
                mFirebaseAnalytics.logEvent("app_param_error", bundle2);
            }


            try {
                bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            } catch (Exception e) {

                Bundle bundle2 = new Bundle();
                bundle2.putString("device_id", App.device_id);
                bundle2.putString("exception", "MA12" + e.toString());
                mFirebaseAnalytics.logEvent("app_param_error", bundle2);
            }


            cp = new ConfigParser();

            try {
                // A parse failure is only logged. The convertProfile call that follows can then
                // throw, which the outer catch logs as MA17 and passes on.
                cp.parseConfig(bufferedReader);
            } catch (Exception e) {

                Bundle bundle2 = new Bundle();
                bundle2.putString("device_id", App.device_id);
                bundle2.putString("exception", "MA13" + e.toString());
                mFirebaseAnalytics.logEvent("app_param_error", bundle2);
            }


            // Builds the VpnProfile from whatever the parser collected. If parsing failed, this is
            // the step that can throw into the outer catch.
            vp = cp.convertProfile();

            // Apps listed under "blocked" are excluded from the tunnel
            vp.mAllowedAppsVpnAreDisallowed = true;

            EncryptData store = new EncryptData();
            // The app list is read from app_values, decrypted, and expected to be a JSON object
            // whose "blocked" array holds objects with an "app" field. On any JSON error the error
            // is logged as MA14, and the profile keeps the packages added before the failure.
            String Payload = getSharedPreferences("app_values", Context.MODE_PRIVATE)
                    .getString("app_details", "NA");
            Payload = store.decrypt(Payload);
            try {

                JSONArray allPackages = new JSONObject(Payload).getJSONArray("blocked");
                for (int i = 0; i < allPackages.length(); i++) {
                    JSONObject singleObject = allPackages.getJSONObject(i);

                    vp.mAllowedAppsVpn.add(singleObject.getString("app"));
                    Log.e("packages", singleObject.getString("app"));

                }
            } catch (JSONException e) {


                Bundle bundle2 = new Bundle();
                bundle2.putString("device_id", App.device_id);
                bundle2.putString("exception", "MA14" + e.toString());
                mFirebaseAnalytics.logEvent("app_param_error", bundle2);

            }


            try {
                // The profile name is the device model. The lookup below and the removal in
                // stop_vpn both find the profile by that name.
                vp.mName = Build.MODEL;
            } catch (Exception e) {

                Bundle bundle2 = new Bundle();
                bundle2.putString("device_id", App.device_id);
                bundle2.putString("exception", "MA15" + e.toString());
                mFirebaseAnalytics.logEvent("app_param_error", bundle2);
            }

            vp.mUsername = PropertiesService.getEMAIL();
            vp.mPassword = PropertiesService.getPASSWORD();


            try {
                // The profile is added, the list and the profile are saved, and the profile is
                // then fetched back by name to get the UUID that LaunchVPN needs in its shortcut
                // extra.
                pm = ProfileManager.getInstance(this);
                pm.addProfile(vp);
                pm.saveProfileList(this);
                pm.saveProfile(this, vp);
                vp = pm.getProfileByName(Build.MODEL);
                Intent intent = new Intent(getApplicationContext(), LaunchVPN.class);
                intent.putExtra("de.blinkt.openvpn.shortcutProfileUUID", vp.getUUID().toString());
                intent.setAction(Intent.ACTION_MAIN);
                startActivity(intent);
                // Stays false until updateState sees CONNECTED and sets it to true.
                App.isStart = false;

            } catch (Exception e) {

                Bundle bundle2 = new Bundle();
                bundle2.putString("device_id", App.device_id);
                bundle2.putString("exception", "MA16" + e.toString());
                mFirebaseAnalytics.logEvent("app_param_error", bundle2);
                // The rethrown exception also reaches the outer catch, so one failure is logged as
                // MA16 and then as MA17 before it is wrapped and thrown to the caller.
                throw e;
            }

        } catch (Exception e) {

            Bundle bundle2 = new Bundle();
            bundle2.putString("device_id", App.device_id);
            bundle2.putString("exception", "MA17" + e.toString());
            mFirebaseAnalytics.logEvent("app_param_error", bundle2);
            throw new IllegalStateException(e);
        }

    }

    /**
     * Status 0 and the abort flag are set first, so the shared state reads stopped even when no
     * service is bound. Only with a bound service is the VPN stopped and the device-model profile
     * removed, so the next start_vpn adds a fresh one.
     */
    public void stop_vpn() {

        App.connection_status = 0;
        OpenVPNService.abortConnectionVPN = true;
        ProfileManager.setConntectedVpnProfileDisconnected(this);

        if (mService != null) {
            try {
                mService.stopVPN(false);
            } catch (RemoteException e) {

                Bundle bundle2 = new Bundle();
                bundle2.putString("device_id", App.device_id);
                bundle2.putString("exception", "MA18" + e.toString());
                mFirebaseAnalytics.logEvent("app_param_error", bundle2);
            }


            try {
                pm = ProfileManager.getInstance(this);
                vp = pm.getProfileByName(Build.MODEL);
                pm.removeProfile(this, vp);

            } catch (Exception e) {

                Bundle bundle2 = new Bundle();
                bundle2.putString("device_id", App.device_id);
                bundle2.putString("exception", "MA17" + e.toString());
                mFirebaseAnalytics.logEvent("app_param_error", bundle2);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
    }


    @Override
    public void updateState(final String state, String logmessage, int resid,
                            final ConnectionStatus level) {
        // The body touches views and shared state, so it is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Log.i(TAG, "debug: =======" + state);
                // An exit during an auto-connect attempt starts a fetch with auto-connect, which
                // then presses the connect button again.
                if (state.equals("EXITING") && isAutoConnect) {
                    multipleServerActionServerList(true);
                }

                // A reconnect is turned into a full stop plus a fresh fetch. stopVPNForce already
                // fetches once, so the counter moves twice. Starting from 4, index 3 is fetched
                // without connecting and index 2 is fetched with auto-connect.
                if (state.equals("RECONNECTING")) {
                    stopVPNForce();
                    multipleServerActionServerList(true);
                }

                uiUpdate(level, state);

                // Setting status 2 here is what lets onCreate restore the disconnect control when
                // the screen is rebuilt during a session.
                if (state.equals("CONNECTED")) {

                    App.isStart = true;
                    App.connection_status = 2;

                    Log.i(TAG, "run: updateState: CONNECTED EnableConnectButton");
                    EnableConnectButton = true;
                }

            }

        });

    }

    @Override
    public void updateByteCount(final long TotalIn, final long TotalOuts, final long diffIn, final long diffOut) {

        // Total is computed before posting and is only used for logging.
        final long Total = TotalIn + TotalOuts;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                String downloadSpeed, uploadSpeed;
                // Thresholds are decimal, and integer division truncates. A diffIn of 999 shows
                // "999 byte/s", 1500 shows "1 kb/s", exactly 1000000 shows "1000 kb/s", and
                // 2500000 shows "2 mb/s". The upload branch below applies the same rules to
                // diffOut.
                if (diffIn < 1000) {
                    downloadSpeed = diffIn + " byte/s";
                } else if (diffIn >= 1000 && diffIn <= 1000000) {
                    downloadSpeed = (diffIn / 1000) + " kb/s";
                } else {
                    downloadSpeed = (diffIn / 1000000) + " mb/s";
                }

                if (diffOut < 1000) {
                    uploadSpeed = diffOut + " byte/s";
                } else if (diffOut >= 1000 && diffOut <= 1000000) {
                    uploadSpeed = (diffOut / 1000) + " kb/s";
                } else {
                    uploadSpeed = (diffOut / 1000000) + " mb/s";

                }

                txtDownloadSpeed.setText(downloadSpeed);
                txtUploadSpeed.setText(uploadSpeed);

                // The totals use formatUsage, which reports KB and MB instead of bytes.
                txtUploadSpeedTotal.setText(formatUsage(TotalOuts));
                txtDownloadSpeedTotal.setText(formatUsage(TotalIn));

                if (Total < 1000) {
                    Log.i(TAG, "run: updateByteCount 1KB USED");
                } else if (Total >= 1000 && Total <= 1000000) {
                    Log.i(TAG, "run: updateByteCount " + Total / 1000 + "KB");
                    Log.i(TAG, "run: updateByteCount USED");
                } else {
                    Log.i(TAG, "run: updateByteCount" + Total / 1000000 + "MB");
                    Log.i(TAG, "run: else updateByteCount USED");

                }
            }
        });
    }

    /**
     * Values below 1000 show "00 KB". Otherwise the value is truncated by division, so 999999
     * gives "999 KB", 1000000 gives "1000 KB" and 1500000 gives "1 MB".
     */
    private String formatUsage(long bytes) {
        String formatedString = "";
        if (bytes < 1000) {
            Log.i(TAG, "run: updateByteCount 1KB USED");
            formatedString = "00 KB";
        } else if (bytes >= 1000 && bytes <= 1000000) {
            formatedString = (bytes / 1000) + " KB";
        } else {
            formatedString = (bytes / 1000000) + " MB";

        }

        return formatedString;
    }

    /**
     * color must be a string that Color.parseColor accepts, such as "#FF4343", or it throws
     * IllegalArgumentException. icon is looked up as a drawable name.
     */
    private void _toast(String msg, String icon, String color) {

        LayoutInflater inflater = getLayoutInflater();

        View layout = inflater.inflate(R.layout.custom_toast, findViewById(R.id.custom_toast_layout));

        layout.setBackgroundColor(Color.parseColor(color));
        // The resource set here replaces the plain color from the line above. The cast below
        // requires input_btn_radius to be a shape drawable, which is then tinted with the same
        // color.
        layout.setBackgroundResource(R.drawable.input_btn_radius);


        GradientDrawable background = (GradientDrawable) layout.getBackground();
        background.setColor(Color.parseColor(color));

        ImageView notifyIcon = layout.findViewById(R.id.notifyIcon);
        int iconRes = getResources().getIdentifier("@drawable/" + icon, null, getPackageName());
        // getIdentifier returns 0 for an unknown name, so the toast then falls back to
        // ic_notification.
        if (iconRes != 0) {
            notifyIcon.setImageDrawable(getResources().getDrawable(iconRes));
        } else {
            iconRes = this.getResources().getIdentifier("@drawable/ic_notification", null, this.getPackageName());
            notifyIcon.setImageDrawable(getResources().getDrawable(iconRes));
        }

        TextView txtvw = layout.findViewById(R.id.txtvw);
        txtvw.setText(msg);

        Toast toast = new Toast(getApplicationContext());
        // The custom view is shown at the bottom of the screen, 100 pixels up from the edge, for
        // the long duration.
        toast.setGravity(Gravity.BOTTOM, 0, 100);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }

    private void uiUpdate(ConnectionStatus level, String state) {

        Log.i(TAG, "uiUpdate: " + level + " => " + state + " => " + isAutoConnect);
        // The levels fall into three groups. Not connected, paused or unknown shows the connect
        // button. Connected shows disconnect. Any other level, such as the stages of connecting,
        // shows cancel with the progress bar.
        if (level == ConnectionStatus.LEVEL_NOTCONNECTED || level == ConnectionStatus.LEVEL_VPNPAUSED
                || level == ConnectionStatus.UNKNOWN_LEVEL) {
            btn_connection.setVisibility(View.VISIBLE);
            actionVPNProcessCancel.setVisibility(View.GONE);
            actionVPNProcessDisconnect.setVisibility(View.GONE);
            progressServeCheckEndPoint.setVisibility(View.GONE);

        } else if (level == ConnectionStatus.LEVEL_CONNECTED) {
            progressServeCheckEndPoint.setVisibility(View.GONE);

            btn_connection.setVisibility(View.GONE);
            actionVPNProcessCancel.setVisibility(View.GONE);
            actionVPNProcessDisconnect.setVisibility(View.VISIBLE);
        } else {
            btn_connection.setVisibility(View.GONE);
            actionVPNProcessCancel.setVisibility(View.VISIBLE);
            actionVPNProcessDisconnect.setVisibility(View.GONE);

            if (progressServeCheckEndPoint.getVisibility() == View.GONE) {
                progressServeCheckEndPoint.setVisibility(View.VISIBLE);
            }

        }
    }


    @Override
    public void setConnectedVPN(String uuid) {

    }

}
