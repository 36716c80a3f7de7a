/*
 * Main screen of a VPN client. It restores the saved login, shows the account's remaining days,
 * loads the server list over SOAP, lets the user pick a server and UDP or TCP, and starts or stops
 * the tunnel. onCreate starts the remaining-days request. When that request succeeds, its
 * onPostExecute starts the server-list request, which fills four parallel lists and selects the
 * first server. connectVPN rebuilds a single profile from a bundled config asset, overrides its
 * credentials, host, protocol and port, and hands its UUID to LaunchVPN. VpnStatus callbacks then
 * set currentConnectionBtnStatus and the button image, and checkAndReconnect uses the bound
 * service to restart a running tunnel after the server or protocol changes.
 */
package com.pelrinix.vpn.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelrinix.vpn.LaunchVPN;
import com.pelrinix.vpn.R;
import com.pelrinix.vpn.VpnProfile;
import com.pelrinix.vpn.core.ConfigParser;
import com.pelrinix.vpn.core.EncryptionWrapper;
import com.pelrinix.vpn.core.ICSOpenVPNApplication;
import com.pelrinix.vpn.core.OpenVPNService;
import com.pelrinix.vpn.core.ProfileManager;
import com.pelrinix.vpn.core.TinyDB;
import com.pelrinix.vpn.core.VpnStatus;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.apache.http.client.HttpResponseException;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Implements StateListener so VpnStatus can push tunnel states into updateState. The listener is
 * registered only on the logged-in path of onCreate.
 */
public class MainScreenActivity extends Activity implements VpnStatus.StateListener {
    /**
     * Application-wide state shared with other screens: saved credentials, the refresh flag, the
     * chosen payment method, and the loading and message dialogs.
     */
    ICSOpenVPNApplication appstate;

    TextView lbl_account_name;
    TextView lbl_expired;
    TextView lbl_remaining_days;
    RelativeLayout linear_remaining_days_layout;
    ImageView img_flag;
    ImageView img_connection_btn;
    Spinner spinner_protocol;
    RelativeLayout rlServerList;
    TextView lbl_server_name;
    TextView mConnectStatus;
    TinyDB tb;

    /**
     * onPostExecute compares these two references against itself to tell which request finished.
     * Creating a new task replaces the reference, so only the latest task of each kind is
     * recognised.
     */
    soapAsyncTask soap_get_servers;
    soapAsyncTask soap_remain_days;

    /**
     * True means UDP. It matches spinner position 0 and is persisted under the key
     * "is_protocol_udp".
     */
    boolean is_protocol_udp = true;
    /**
     * Set to true as soon as the user taps connect, and back to false only by a DISCONNECTED or
     * unrecognised state. It decides whether the next tap connects or disconnects, and whether
     * checkAndReconnect does anything.
     */
    boolean currentConnectionBtnStatus = false;
    /**
     * These four lists are parallel: index i in each one describes the same server. They are
     * filled together from the server-list reply and read with the same position by the adapter
     * and the click handler.
     */
    ArrayList<String> serverNameList = new ArrayList<>();
    ArrayList<String> hostNameList = new ArrayList<>();
    ArrayList<String> secretList = new ArrayList<>();
    ArrayList<String> countryList = new ArrayList<>();

    /**
     * Persisted under host_name_saved and server_name_saved. The host becomes the profile's server
     * name with an "ov-" prefix, and the server name becomes the profile name.
     */
    String hostNameSelected;
    String serverNameSelected;

    /**
     * The profile most recently built by doImport.
     */
    VpnProfile mResult;

    /**
     * Set by mConnection once the bind completes, and null before that or after the service
     * disconnects.
     */
    protected OpenVPNService mService;

    @Override
    protected void onResume() {
        super.onResume();
        // The service is bound on every resume so that checkAndReconnect can reach mService. Its
        // management interface is needed to stop the running tunnel. onDestroy unbinds it.
        Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction(OpenVPNService.START_SERVICE);
        bindService(intent,
                mConnection, Context.BIND_AUTO_CREATE);

        // The flag is cleared first, so a later resume does not repeat the request or the message.
        if(appstate.need_refresh_remaining_days) {
            appstate.need_refresh_remaining_days = false;
            // Only payment method 0, the first row of the payment dialog, refreshes the remaining
            // days at once. Any other method only shows a message.
            if( appstate.selectedPaymentMethod == 0 ) {
                soap_remain_days = new soapAsyncTask();
                soap_remain_days.setSoapAction("https://soapservice.example/GetRemainingDays");
                Map<String, String> map = new HashMap<>();
                map.put("Username", appstate.user_name);
                map.put("Password", appstate.password);
                soap_remain_days.requestParams = map;
                soap_remain_days.execute();

                appstate.showErrorMsg(this, "Thank you! Your item purchase has been verified.");
            }
            else {
                appstate.showErrorMsg(this, "Thank you! We've sent an invoice to your email, please check your email.");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mainscreen);
        // The cast throws ClassCastException unless the application object is an
        // ICSOpenVPNApplication.
        appstate = (ICSOpenVPNApplication) getApplicationContext();

        lbl_expired = findViewById(R.id.textView7);
        lbl_remaining_days = findViewById(R.id.textView9);
        lbl_account_name = findViewById(R.id.textView6);
        linear_remaining_days_layout = findViewById(R.id.linearExpire);
        img_flag = findViewById(R.id.imageView7);
        img_connection_btn = findViewById(R.id.imageView6);
        rlServerList = findViewById(R.id.relativeLayout3);
        lbl_server_name = findViewById(R.id.textView27);
        spinner_protocol = findViewById(R.id.spinner);

        tb = new TinyDB(appstate);
        // The stored values are kept in encoded form. They are sent to the service as they are and
        // passed through decryptData only for display and for the profile.
        appstate.user_name = tb.getString("user_name_saved");
        appstate.password = tb.getString("password_saved");
        // Without a saved user name, no listener is wired, the state listener is not registered
        // and the lists stay empty.
        if( appstate.user_name != null && !appstate.user_name.isEmpty() ) {
            soap_remain_days = new soapAsyncTask();
            soap_remain_days.setSoapAction("https://soapservice.example/GetRemainingDays");
            Map<String, String> map = new HashMap<>();
            map.put("Username", appstate.user_name);
            map.put("Password", appstate.password);
            soap_remain_days.requestParams = map;
            soap_remain_days.execute();

            lbl_account_name.setText(EncryptionWrapper.decryptData(appstate.user_name));

            hostNameSelected = tb.getString("host_name_saved");
            serverNameSelected = tb.getString("server_name_saved");
            // With no server saved yet, the default UDP choice is written first so the read below
            // finds a stored value.
            if( hostNameSelected == null || hostNameSelected.isEmpty() ){
                tb.putBoolean("is_protocol_udp", is_protocol_udp);
            }
            is_protocol_udp = tb.getBoolean("is_protocol_udp");

            // The server picker stays disabled until the server-list reply enables it.
            rlServerList.setEnabled(false);
            rlServerList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A fresh dialog is built on every tap, so it always shows the current
                    // contents of the lists.
                    final Dialog list_dialog = new Dialog(MainScreenActivity.this);
                    list_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    list_dialog.setContentView(R.layout.listdialog);

                    final ListView list = list_dialog.findViewById(R.id.listView);
                    CountryListArrayAdapter countryAdapter = new CountryListArrayAdapter(MainScreenActivity.this);
                    list.setAdapter(countryAdapter);

                    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // An empty list produces no rows, and this check also guards the
                            // parallel get calls below.
                            if(countryList != null && countryList.size() > 0) {
                                // The flag drawable name comes from the country value: "US"
                                // becomes "us_48", which is then looked up among the drawable
                                // resources.
                                String img_name = countryList.get(position).toLowerCase()+"_48";
                                int flagResId = getResources().getIdentifier(img_name, "drawable", getPackageName());
                                img_flag.setImageDrawable(getResources().getDrawable(flagResId));
                                hostNameSelected = hostNameList.get(position);
                                serverNameSelected = serverNameList.get(position);
                                lbl_server_name.setText(serverNameSelected);
                                tb.putString("host_name_saved", hostNameSelected);
                                tb.putString("server_name_saved", serverNameSelected);
                                // Restarts the tunnel on the new server only if it is currently
                                // marked as on.
                                checkAndReconnect();

                                list_dialog.dismiss();
                            }
                        }
                    });

                    list_dialog.show();
                }
            });

            // Position 0 is UDP and position 1 is TCP. A reconnect happens only when the choice
            // really changes, so the callback fired by the setSelection below just rewrites the
            // same preference.
            spinner_protocol.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if( position == 0 ) {
                        if( !is_protocol_udp) {
                            is_protocol_udp = true;
                            checkAndReconnect();
                        }
                    }
                    else {
                        if( is_protocol_udp ){
                            is_protocol_udp = false;
                            checkAndReconnect();
                        }
                    }
                    tb.putBoolean("is_protocol_udp", is_protocol_udp);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            if( is_protocol_udp )
                spinner_protocol.setSelection(0);
            else
                spinner_protocol.setSelection(1);

            mConnectStatus = findViewById(R.id.textView10);
            // Removed again in onDestroy.
            VpnStatus.addStateListener(this);
        }
        else{
            appstate.showErrorMsgWithFinish(this, "You have to log in first.");
        }
    }

    /**
     * Blanking the stored user name makes the next onCreate take the not-logged-in branch. The
     * saved server and protocol are kept.
     */
    public void logoutTapped(View v){
        Intent i = new Intent(this, StartScreen.class);
        startActivity(i);

        TinyDB tb = new TinyDB(appstate);
        appstate.user_name = "";
        appstate.password = "";
        tb.putString("user_name_saved", appstate.user_name);
        tb.putString("password_saved", appstate.password);
        finish();
    }

    public void aboutTapped(View v){
        Intent i = new Intent(this, AboutActivity.class);
        startActivity(i);
    }

    public void changePasswordTapped(View v){
        Intent i = new Intent(this, ChangePasswordActivity.class);
        startActivity(i);
    }

    /**
     * The tapped row index is stored in selectedPaymentMethod, which onResume reads after the
     * purchase screen returns.
     */
    public void purchaseTapped(View v){
        final Dialog list_dialog = new Dialog(this);
        list_dialog.setTitle("Select the Payment Gateway:");
        list_dialog.setContentView(R.layout.listdialog);

        final ListView list = list_dialog.findViewById(R.id.listView);
        PaymentMethodAdapter paymentAdapter = new PaymentMethodAdapter(this);
        list.setAdapter(paymentAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                list_dialog.dismiss();
                appstate.selectedPaymentMethod = position;
                Intent i = new Intent(MainScreenActivity.this, PurchaseActivity.class);
                startActivity(i);
            }
        });
        list_dialog.show();
    }

    /**
     * Flips and saves the protocol without moving the spinner and without reconnecting.
     */
    public void protocolTapped(View v){
        is_protocol_udp = !is_protocol_udp;
        tb.putBoolean("is_protocol_udp", is_protocol_udp);
    }

    /**
     * When off, the button is marked on straight away and shows "Connecting..." before any state
     * arrives. When on, the tap opens DisconnectVPN, and the flag stays true until a DISCONNECTED
     * state clears it.
     */
    public void connectBtnTapped(View v){
        if( !currentConnectionBtnStatus ) {
            mConnectStatus.setTextColor(Color.parseColor("#563e00"));
            mConnectStatus.setText("Connecting...");
            currentConnectionBtnStatus = true;
            connectVPN();
        }
        else {
            disconnectVPN();
        }
        setConnectionBtnImageByStatus();
    }

    private void disconnectVPN(){
        Intent intent = new Intent(this, DisconnectVPN.class);
        startActivity(intent);
    }

    /**
     * Every saved profile is removed first, so the profile imported below is the only one left.
     */
    public void connectVPN(){
        ProfileManager profileManager = ProfileManager.getInstance(this);
        Collection<VpnProfile> profileList = profileManager.getProfiles();
        Iterator<VpnProfile> iterator = profileList.iterator();
        while (iterator.hasNext()) {
            VpnProfile profile = iterator.next();
            profileManager.removeProfile(this, profile);
        }

        AssetManager assManager = getApplicationContext().getAssets();
        InputStream inputStream = null;
        try {
            // The asset is chosen by protocol. The server host and port are replaced later in
            // doImport.
            if(is_protocol_udp)
                inputStream = assManager.open("fl-us.ovpn");
            else
                inputStream = assManager.open("fl-us-tcp.ovpn");
        } catch (IOException e) {
            e.printStackTrace();
        }

        doImport(inputStream, serverNameSelected);
    }

    /**
     * Parses the config, then overrides the name, the decrypted credentials, the host, the
     * protocol and the port. For example, host "abc" becomes server name "ov-abc". An IO or parse
     * error is swallowed, so no profile is saved and nothing is launched.
     */
    private void doImport(InputStream inputStream, String newName) {
        ConfigParser config = new ConfigParser();
        try (InputStreamReader isr = new InputStreamReader(inputStream)) {
            config.parseConfig(isr);
            mResult = config.convertProfile();
            mResult.mName = newName;
            mResult.mUsername = EncryptionWrapper.decryptData(appstate.user_name);
            mResult.mPassword = EncryptionWrapper.decryptData(appstate.password);
            if( hostNameSelected != null && !hostNameSelected.isEmpty() )
                mResult.mServerName = "ov-"+hostNameSelected;
            mResult.mUseUdp = is_protocol_udp;

            // Pick a random server port in the range 41000-44999
            Random rand = new Random();
            int minPort = 41000;
            // nextInt(4000) returns 0 to 3999, so a draw of 1234 gives port 42234.
            int port = rand.nextInt(4000) + minPort;
            mResult.mServerPort = ""+port;

            // The profile is added, saved, and the profile list saved before launching, so
            // LaunchVPN can find it by the UUID passed in the extra.
            ProfileManager pm = ProfileManager.getInstance(this);
            pm.addProfile(mResult);
            pm.saveProfile(this, mResult);
            pm.saveProfileList(this);

            Intent intent = new Intent(this, LaunchVPN.class);
            intent.putExtra(LaunchVPN.EXTRA_KEY, mResult.getUUID().toString() );
            intent.setAction(Intent.ACTION_MAIN);
            startActivity(intent);
        } catch (IOException e) {
        } catch (ConfigParser.ConfigParseError e) {
        }
    }

    @Override
    public void updateState(final String status, String logMessage, final int resId, VpnStatus.ConnectionStatus level) {
        // State callbacks may arrive off the main thread, so the views are only touched inside
        // runOnUiThread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each in-progress state shows a brown colour and keeps the button on, CONNECTED
                // is green, and EXITING is black but still on. DISCONNECTED and any string not
                // listed here turn the text red and the button off.
                if( status.equals("CONNECTING") ) {
                    mConnectStatus.setTextColor(Color.parseColor("#563e00"));
                    currentConnectionBtnStatus = true;
                }
                else if( status.equals("WAIT") ) {
                    mConnectStatus.setTextColor(Color.parseColor("#563e00"));
                    currentConnectionBtnStatus = true;
                }
                else if( status.equals("AUTH") ){
                    mConnectStatus.setTextColor(Color.parseColor("#563e00"));
                    currentConnectionBtnStatus = true;
                }
                else if( status.equals("GET_CONFIG") ){
                    mConnectStatus.setTextColor(Color.parseColor("#563e00"));
                    currentConnectionBtnStatus = true;
                }
                else if( status.equals("ASSIGN_IP") ){
                    mConnectStatus.setTextColor(Color.parseColor("#563e00"));
                    currentConnectionBtnStatus = true;
                }
                else if( status.equals("ADD_ROUTES") ){
                    mConnectStatus.setTextColor(Color.parseColor("#563e00"));
                    currentConnectionBtnStatus = true;
                }
                else if( status.equals("CONNECTED") ){
                    mConnectStatus.setTextColor(Color.GREEN);
                    currentConnectionBtnStatus = true;
                }
                else if( status.equals("DISCONNECTED") ){
                    mConnectStatus.setTextColor(Color.RED);
                    currentConnectionBtnStatus = false;
                }
                else if( status.equals("RECONNECTING") ){
                    mConnectStatus.setTextColor(Color.parseColor("#563e00"));
                    currentConnectionBtnStatus = true;
                }
                else if( status.equals("EXITING") ){
                    mConnectStatus.setTextColor(Color.BLACK);
                    currentConnectionBtnStatus = true;
                }
                else if( status.equals("RESOLVE") ){
                    mConnectStatus.setTextColor(Color.parseColor("#563e00"));
                    currentConnectionBtnStatus = true;
                }
                else if( status.equals("TCP_CONNECT") ){
                    mConnectStatus.setTextColor(Color.parseColor("#563e00"));
                    currentConnectionBtnStatus = true;
                }
                else{
                    mConnectStatus.setTextColor(Color.RED);
                    currentConnectionBtnStatus = false;
                }
                // The shown text comes from the resource id supplied with the state, not from the
                // status string.
                mConnectStatus.setText(getString(resId));
                setConnectionBtnImageByStatus();
            }

        });
    }

    /**
     * Syncs the button image with currentConnectionBtnStatus. Callers change the flag first and
     * then call this.
     */
    public void setConnectionBtnImageByStatus(){
        if( currentConnectionBtnStatus )
            img_connection_btn.setImageResource(R.drawable.on_btn);
        else
            img_connection_btn.setImageResource(R.drawable.off_btn);
    }

    private ServiceConnection mConnection  = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
             // We've bound to LocalService, cast the IBinder and get LocalService instance
             OpenVPNService.LocalBinder binder = (OpenVPNService.LocalBinder) service;
             mService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mService = null;
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        VpnStatus.removeStateListener(this);
        // Undoes the bind made in onResume.
        unbindService(mConnection);
    }

    /**
     * Acts only while the button is on. The connected profile is first marked disconnected. The
     * tunnel is stopped and rebuilt with the current server and protocol only when the service is
     * bound and its management interface exists; otherwise nothing more happens.
     */
    public void checkAndReconnect(){
        if(currentConnectionBtnStatus){
            ProfileManager.setConnectedVpnProfileDisconnected(this);
            if(mService != null && mService.getManagement() != null) {
                mService.getManagement().stopVPN();
                connectVPN();
            }
        }
    }

    /**
     * Shows one row per entry in serverNameList. getItem and getItemId carry no data, so the click
     * handler relies on position alone.
     */
    public class CountryListArrayAdapter extends BaseAdapter {

        private final Activity context;

        public CountryListArrayAdapter(Activity context) {
            this.context = context;
        }

        public int getCount() {
            return serverNameList.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;

            // A recycled row already holds its ViewHolder in its tag, so only new rows are
            // inflated and looked up.
            if (rowView == null) {
                LayoutInflater inflater = context.getLayoutInflater();
                rowView = inflater.inflate(R.layout.countryselect, null);
                final ViewHolder viewHolder = new ViewHolder();
                viewHolder.name = rowView.findViewById(R.id.name);
                viewHolder.flag = rowView.findViewById(R.id.flag);
                rowView.setTag(viewHolder);
            }

            // Uses the same "<country>_48" drawable naming as the click handler, such as "us_48"
            // for "US".
            String img_name = countryList.get(position).toLowerCase()+"_48";
            int flagResId = getResources().getIdentifier(img_name, "drawable", getPackageName());
            String serverName = serverNameList.get(position);

            ViewHolder holder = (ViewHolder) rowView.getTag();
            holder.name.setText(serverName);
            holder.flag.setImageDrawable(getResources().getDrawable(flagResId));

            return rowView;
        }

        class ViewHolder {
            protected TextView name;
            protected ImageView flag;
        }

    }

    /**
     * Always shows exactly two rows. The row position is what purchaseTapped stores as the payment
     * method, with 0 being the first row.
     */
    public class PaymentMethodAdapter extends BaseAdapter {

        private final Activity context;

        public PaymentMethodAdapter(Activity context) {
            this.context = context;
        }

        public int getCount() {
            return 2;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;

            if (rowView == null) {
                LayoutInflater inflater = context.getLayoutInflater();
                rowView = inflater.inflate(R.layout.countryselect, null);
                final ViewHolder viewHolder = new ViewHolder();
                viewHolder.name = rowView.findViewById(R.id.name);
                viewHolder.flag = rowView.findViewById(R.id.flag);
                rowView.setTag(viewHolder);
            }

            // Any position other than 0 shows the second gateway.
            if( position == 0 ) {
                ViewHolder holder = (ViewHolder) rowView.getTag();
                holder.name.setText("Google Play");
                holder.flag.setImageResource(R.drawable.googleplay);
            }
            else {
                ViewHolder holder = (ViewHolder) rowView.getTag();
                holder.name.setText("PayPal");
                holder.flag.setImageResource(R.drawable.paypal);
            }

            return rowView;
        }

        class ViewHolder {
            protected TextView name;
            protected ImageView flag;
        }
    }

    /**
     * onPreExecute shows the loading dialog, doInBackground performs the SOAP call off the main
     * thread and fills one of the two result fields, and onPostExecute reads them back on the main
     * thread. The default strings are replaced whenever setSoapAction is called.
     */
    private class soapAsyncTask extends AsyncTask<Void, Void, Void> {
        private String SOAP_ACTION = "https://soapservice.example/IsAccountValid";
        private String METHOD_NAME = "IsAccountValid";
        private String NAMESPACE = "https://soapservice.example/";
        private String URL = "https://soapservice.example/Services/AccountServices.asmx";

        /**
         * The method name is the last path segment of the action and the namespace is the action
         * with that name removed. For example, "a/b/GetServers" gives method "GetServers" and
         * namespace "a/b/". The endpoint always comes from appstate.service_url.
         */
        public void setSoapAction(String str){
            URL = appstate.service_url;
            SOAP_ACTION = str;
            String[] splitted = str.split("/");
            METHOD_NAME = splitted[splitted.length-1];
            NAMESPACE = str.replace(METHOD_NAME, "");
        }
        /**
         * Each entry becomes a request property. Because this is a HashMap, the properties are
         * sent in its iteration order.
         */
        public Map<String, String> requestParams = null;
        SoapPrimitive resultPrimitive = null;
        SoapObject resultObj = null;

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            appstate.hideLoading();

            // Both results stay null when the call throws or returns no body. A failed request
            // shows a message and never starts the server-list request.
            if(resultPrimitive != null || resultObj != null){
                // The remaining-days branch reads resultPrimitive only, so an object reply is
                // ignored. A non-numeric value throws NumberFormatException.
                if( this == soap_remain_days && resultPrimitive != null ) {
                    // Zero or less shows the expired label, 1 to 7 shows the count in red, and
                    // anything above 7 shows it in black. For example, 5 gives "5 days" in red.
                    int res_val = Integer.valueOf(resultPrimitive.toString());
                    if( res_val <= 0 ) {
                        linear_remaining_days_layout.setVisibility(View.INVISIBLE);
                        lbl_expired.setVisibility(View.VISIBLE);
                    }
                    else {
                        linear_remaining_days_layout.setVisibility(View.VISIBLE);
                        lbl_expired.setVisibility(View.INVISIBLE);
                        if( res_val <= 7 ){
                            lbl_remaining_days.setTextColor(Color.RED);
                        }
                        else{
                            lbl_remaining_days.setTextColor(Color.BLACK);
                        }
                    }

                    lbl_remaining_days.setText(resultPrimitive.toString() + " days");
                    // The server list is fetched only after remaining days succeed, so the two
                    // requests always run in this order. Each success of the remaining-days call
                    // starts a fresh server request, which replaces the lists.
                    soap_get_servers = new soapAsyncTask();
                    soap_get_servers.setSoapAction("https://soapservice.example/GetServers");
                    Map<String, String> map = new HashMap<>();
                    map.put("Username", appstate.user_name);
                    map.put("Password", appstate.password);
                    soap_get_servers.requestParams = map;
                    soap_get_servers.execute();
                }
                // Each child object of the reply holds four properties in a fixed order: server
                // name, host, secret and country, and each one is decrypted. The lists are cleared
                // first, so each reply fully replaces the previous servers.
                if( this == soap_get_servers ){
                    serverNameList.clear();
                    hostNameList.clear();
                    secretList.clear();
                    countryList.clear();
                    int count = resultObj.getPropertyCount();
                    for(int i=0; i<count; i++){
                        String server_name = EncryptionWrapper.decryptData(((SoapObject)resultObj.getProperty(i)).getProperty(0).toString());
                        String host_name = EncryptionWrapper.decryptData(((SoapObject)resultObj.getProperty(i)).getProperty(1).toString());
                        String secret = EncryptionWrapper.decryptData(((SoapObject)resultObj.getProperty(i)).getProperty(2).toString());
                        String country = EncryptionWrapper.decryptData(((SoapObject)resultObj.getProperty(i)).getProperty(3).toString());

                        serverNameList.add(server_name);
                        hostNameList.add(host_name);
                        secretList.add(secret);
                        countryList.add(country);
                    }

                    rlServerList.setEnabled(true);

                    // The first server is selected and saved, which replaces the choice restored
                    // from storage in onCreate.
                    if( !countryList.isEmpty() ) {
                        String img_name = countryList.get(0).toLowerCase()+"_48";
                        int flagResId = getResources().getIdentifier(img_name, "drawable", getPackageName());
                        img_flag.setImageDrawable(getResources().getDrawable(flagResId));
                        hostNameSelected = hostNameList.get(0);
                        serverNameSelected = serverNameList.get(0);
                        lbl_server_name.setText(serverNameSelected);
                        tb.putString("host_name_saved", hostNameSelected);
                        tb.putString("server_name_saved", serverNameSelected);
                    }
                }
            }
            else {
                appstate.showErrorMsg(MainScreenActivity.this, "Soap call failed.");
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            appstate.showLoading(MainScreenActivity.this);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Builds the request from the namespace and method name derived in setSoapAction.
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            if( requestParams != null ) {
                for (Map.Entry<String, String> entry : requestParams.entrySet()) {
                    request.addProperty(entry.getKey(), entry.getValue());
                }
            }

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                    SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);
            // Tells ksoap2 to serialize the envelope in the form expected by .NET web services.
            envelope.dotNet = true;

            HttpTransportSE httpTransport = new HttpTransportSE(URL);
            httpTransport.debug = true;

            try {
                // A failed call is only logged. The block below then takes the result from
                // whatever the envelope holds.
                httpTransport.call(SOAP_ACTION, envelope);
            } catch (HttpResponseException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            }

            try {
                if(envelope.bodyIn != null && envelope.getResponse() != null) {
                    // An exact SoapObject class goes to resultObj and any other reply is cast to
                    // SoapPrimitive. A SOAP fault thrown by getResponse is logged, and both
                    // results stay null.
                    if (envelope.getResponse().getClass() == SoapObject.class)
                        resultObj = (SoapObject) envelope.getResponse();
                    else
                        resultPrimitive = (SoapPrimitive) envelope.getResponse();
                }
            } catch (SoapFault e) {
                e.printStackTrace();
            }

            return null;
        }
    }

}
