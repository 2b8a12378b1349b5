/*
 * Drives the tablet's setup screen: a password gates both saving a server host and searching the
 * local network for one, and dialogs switch Wi-Fi or change the stored password. A search runs
 * onSearchClick, then pingServer, whose Retrofit callback calls connectionCheck. connectionCheck
 * either saves the found host or builds the next address and calls pingServer again. searchHost
 * and isFirstSearh carry the scan's position across these asynchronous calls, so onSearchClick
 * resets them before the first ping. Connectivity and Wi-Fi state broadcasts are received only
 * between onStart and onStop.
 */
package com.braratra.tabletmenuiopos;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.ImageViewCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.braratra.tabletmenuiopos.models.ConnectStatus;
import com.braratra.tabletmenuiopos.network.ApiService;
import com.braratra.tabletmenuiopos.utils.NetworkUtils;
import com.braratra.tabletmenuiopos.utils.PrefUtils;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class MainActivity extends BaseActivity {
    private ImageView imgWifiConnect;

    /**
     * True until the first failed ping of a search; that failure jumps the scan to octet 1 instead
     * of incrementing the device's own octet.
     */
    private boolean isFirstSearh = true;
    /**
     * Highest last octet the scan tries; once the next value would exceed it, the search stops and
     * reports failure.
     */
    private static final int MAX_IP_VALUE = 20;
    /**
     * Address currently being pinged, read back by connectionCheck after the asynchronous reply to
     * build either the next address or the saved host.
     */
    private String searchHost;
    private ProgressDialog progressDialog;

    private EditText edtPassword;
    private EditText edtHost;

    private EditText edtOldPass;
    private EditText edtNewPass;
    private EditText edtConfirm;

    private AlertDialog wifiDlg;
    private AlertDialog passwordDlg;

    private RadioGroup radioGroupWifi;

    /**
     * Radio button id that matched the current SSID when the Wi-Fi dialog opened, or -1 when none
     * matched.
     */
    private int currentWifiID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        imgWifiConnect = findViewById(R.id.wifi_connect_img);
        edtPassword = findViewById(R.id.password_edt);
        edtHost = findViewById(R.id.host_edt);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Looking for...");

        PrefUtils preData = new PrefUtils();
        edtHost.setText(preData.getActiveHost(this));

        // Starts the inactivity dimming from BaseActivity; it has to run here, before onStart,
        // which restarts the same timer.
        initDimHander();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop, so the receivers live only while the screen
        // is visible; each register call must stay paired with its unregister call.
        registerReceiver(connectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(WifiReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));

        // Sets the icon tint from the current state right away rather than waiting for a
        // broadcast.
        checkWifiConnection();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(connectionReceiver);
        unregisterReceiver(WifiReceiver);
    }

    /**
     * Any connectivity change refreshes the Wi-Fi icon tint.
     */
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkWifiConnection();
        }
    };

    private BroadcastReceiver WifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int wifiStateExtra = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);

            // Only the change to enabled matters: a network id left in NetworkUtils.enablingWifiID
            // is connected then, and the id is cleared to -1 either way, so it is used at most
            // once.
            if (wifiStateExtra == WifiManager.WIFI_STATE_ENABLED) {
                if (NetworkUtils.enablingWifiID > -1) {
                    NetworkUtils.connectNewWifi(MainActivity.this, NetworkUtils.enablingWifiID);
                }
                NetworkUtils.enablingWifiID = -1;
            }
        }
    };

    private void showToastMsg(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Checks the change-password fields in order and stops at the first failure with its own
     * message; the stored password is compared last. Example: old filled, new abc, confirm abd
     * gives err_new_match without reading the stored password. The fields are set by
     * onSettingClick, so this only works from that dialog.
     */
    private boolean checkNewPassword() {
        if (edtOldPass.getText().toString().isEmpty()) {
            showToastMsg(getString(R.string.err_pass_request));
            return false;
        }

        if (edtNewPass.getText().toString().isEmpty()) {
            showToastMsg(getString(R.string.err_new_pass_request));
            return false;
        }

        if (edtConfirm.getText().toString().isEmpty()) {
            showToastMsg(getString(R.string.err_confirm_request));
            return false;
        }

        if (!edtNewPass.getText().toString().equals(edtConfirm.getText().toString())) {
            showToastMsg(getString(R.string.err_new_match));
            return false;
        }

        PrefUtils prefUtils = new PrefUtils();
        String oldPass = prefUtils.getAppPassword(this);

        if (!edtOldPass.getText().toString().equals(oldPass)) {
            showToastMsg(getString(R.string.err_old_match));
            return false;
        }

        return true;
    }

    private boolean isWebUrl(String testUrl) {
        return URLUtil.isHttpUrl(testUrl) || URLUtil.isHttpsUrl(testUrl);
    }

    private void pingServer(String ip) {
        String baseUrl = String.format("http://%s:9091/service/", ip);
        Retrofit.Builder builder = new Retrofit.Builder().baseUrl(baseUrl);
        Retrofit retrofit = builder.build();
        ApiService appClient = retrofit.create(ApiService.class);

        // The reply arrives asynchronously, and every outcome ends in connectionCheck, which
        // either finishes the search or pings the next address.
        appClient.ping().enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                 if (response.isSuccessful()) {
                     connectionCheck(ConnectStatus.Connect);
                 }
                 else {
                     // A non-success reply is treated like no server and continues the scan, as
                     // does a network failure below.
                     connectionCheck(ConnectStatus.NotConnect);
                 }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                connectionCheck(ConnectStatus.ConnectError);
            }
        });

    }

    private void checkWifiConnection() {
        // A connected Wi-Fi tints the icon red; otherwise it takes the main colour.
        if (NetworkUtils.isWifiConnected(this)) {
            ImageViewCompat.setImageTintList(imgWifiConnect,
                    ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorRed)));
        } else {
            ImageViewCompat.setImageTintList(imgWifiConnect,
                    ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorMain)));
        }
    }

    public void onWifiSettingClick(View view) {
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
        View dlgView = getLayoutInflater().inflate(R.layout.dlg_wifi_setting, null, false);
        radioGroupWifi = dlgView.findViewById(R.id.wifi_radio_group);
        ImageView imgWifiSys = dlgView.findViewById(R.id.wifi_sys_img);

        imgWifiSys.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK);
                intent.putExtra("extra_prefs_show_button_bar", true);
                startActivity(intent);
            }
        });

        dlgBuilder.setView(dlgView);

        // The empty listener only makes the button appear; its real handler is set in onShow, so a
        // click does not dismiss the dialog automatically.
        dlgBuilder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        dlgBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        wifiDlg = dlgBuilder.create();
        // Called before show, since window features must be requested before the dialog builds its
        // content.
        wifiDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        wifiDlg.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The dialog buttons exist only once it is shown, which is why they are styled and
                // wired here rather than on the builder.
                final Button confirmButton = wifiDlg.getButton(AlertDialog.BUTTON_POSITIVE);
                confirmButton.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorMain));

                Button cancelButton = wifiDlg.getButton(AlertDialog.BUTTON_NEGATIVE);
                cancelButton.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorMain));

                String currentWifi = NetworkUtils.getCurrentSsid(MainActivity.this);

                // Only these four SSIDs preselect a radio button; for any other network, nothing
                // is checked here and no network counts as current.
                currentWifiID = -1;
                if (currentWifi.equals("tabletmenukaart")) {
                    radioGroupWifi.check(R.id.wifi_1);
                    currentWifiID = R.id.wifi_1;
                } else if (currentWifi.equals("TMK01")) {
                    radioGroupWifi.check(R.id.wifi_2);
                    currentWifiID = R.id.wifi_2;
                } else if (currentWifi.equals("TMK02")) {
                    radioGroupWifi.check(R.id.wifi_3);
                    currentWifiID = R.id.wifi_3;
                } else if (currentWifi.equals("TMK3")) {
                    radioGroupWifi.check(R.id.wifi_4);
                    currentWifiID = R.id.wifi_4;
                }

                confirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Connects only when the selection differs from the network matched at
                        // open. If nothing matched and nothing is checked, both ids are -1 and
                        // Save just closes the dialog.
                        if (radioGroupWifi.getCheckedRadioButtonId() != currentWifiID) {
                            NetworkUtils.connectNewWifi(MainActivity.this, radioGroupWifi.getCheckedRadioButtonId());
                        }
                        wifiDlg.dismiss();
                    }
                });
            }
        });

        wifiDlg.show();
    }

    public void onSettingClick(View view) {
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
        dlgBuilder.setTitle("Change Password");

        View dlgView = getLayoutInflater().inflate(R.layout.dlg_change_password, null, false);
        edtOldPass = dlgView.findViewById(R.id.old_password_edt);
        edtNewPass = dlgView.findViewById(R.id.new_password_edt);
        edtConfirm = dlgView.findViewById(R.id.confirm_password_edt);

        dlgBuilder.setView(dlgView);

        // As in the Wi-Fi dialog, the real Save handler is attached in onShow, so the dialog stays
        // open when validation fails.
        dlgBuilder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        dlgBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        passwordDlg = dlgBuilder.create();

        passwordDlg.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                final Button confirmButton = passwordDlg.getButton(AlertDialog.BUTTON_POSITIVE);
                confirmButton.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorMain));

                Button cancelButton = passwordDlg.getButton(AlertDialog.BUTTON_NEGATIVE);
                cancelButton.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorMain));

                confirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Saves and closes only when every check passes; otherwise
                        // checkNewPassword has already shown the reason, and the fields stay open
                        // for correction.
                        if (checkNewPassword()) {
                            PrefUtils prefUtils = new PrefUtils();
                            prefUtils.saveAppPassword(MainActivity.this, edtNewPass.getText().toString());
                            passwordDlg.dismiss();
                        }
                    }
                });
            }
        });

        passwordDlg.show();
    }

    /**
     * Requires the stored app password and then an http or https host; either failing check
     * focuses its field and returns. Only after both pass is the host saved and WebViewActivity
     * started.
     */
    public void onActiveClick(View view) {
        PrefUtils prefUtils = new PrefUtils();
        String password = prefUtils.getAppPassword(this);

        if (!password.equals(edtPassword.getText().toString())) {
            showToastMsg(getString(R.string.err_not_password));
            edtPassword.setFocusable(true);
            edtPassword.requestFocus();
            return;
        }

        String host = edtHost.getText().toString();
        if (host.isEmpty() || !isWebUrl(host)) {
            showToastMsg(getString(R.string.err_not_host));
            edtHost.setFocusable(true);
            edtHost.requestFocus();
            return;
        }

        prefUtils.saveActiveHost(host, this);

        Intent intent = new Intent(this, WebViewActivity.class);
        startActivity(intent);
    }

    public void onExitClick(View view) {
        finish();
    }

    public void onSearchClick(View view) {
        PrefUtils prefUtils = new PrefUtils();
        String password = prefUtils.getAppPassword(this);

        if (!password.equals(edtPassword.getText().toString())) {
            showToastMsg(getString(R.string.err_not_password));
            edtPassword.setFocusable(true);
            edtPassword.requestFocus();
            return;
        }

        // The dialog cannot be cancelled, so it stays up until connectionCheck ends the search or
        // the IP lookup below fails.
        progressDialog.show();

        // The scan starts from the device's own address, which is pinged once before its last
        // octet is replaced.
        searchHost = NetworkUtils.getIpAddr(this);

        if (searchHost == null) {
            showToastMsg("Cannot find your ip address");
            progressDialog.dismiss();
            return;
        }

        // Reset so that the first failure of this search restarts at octet 1, even if an earlier
        // search left it false.
        isFirstSearh = true;

        pingServer(searchHost);
    }

    /**
     * Called from the ping callback once per address tried; searchHost still holds the address
     * that produced this state.
     */
    public void connectionCheck(ConnectStatus state) {
        if (state == ConnectStatus.Connect) {
            progressDialog.dismiss();

            String availableHost = String.format("http://%s:9091", searchHost);

            PrefUtils prefUtils = new PrefUtils();
            prefUtils.saveActiveHost(availableHost, this);

            edtHost.setText(availableHost);
        } else {
            // Scan the last octet of the local subnet, starting at 1
            String[] elements = searchHost.split("\\.");
            if (elements.length > 3) {
                String lastElement = elements[elements.length - 1];
                int intValue = Integer.parseInt(lastElement);
                if (isFirstSearh) {
                    isFirstSearh = false;
                    intValue = 1;
                } else intValue++;

                lastElement = "" + intValue;

                elements[elements.length - 1] = lastElement;

                if (intValue <= MAX_IP_VALUE) {
                    searchHost = "";
                    // Rejoins the parts with dots; for example, 192, 168, 1 and 3 become
                    // 192.168.1.3.
                    for (String element : elements) {
                        if (searchHost.isEmpty()) {
                            searchHost = element;
                        } else searchHost = String.format("%s.%s", searchHost, element);
                    }
                    pingServer(searchHost);
                } else {
                    showToastMsg("can not find the available server");
                    progressDialog.dismiss();
                }
            }
            else {
                showToastMsg("can not find the available server");
                progressDialog.dismiss();
            }
        }
    }
}
