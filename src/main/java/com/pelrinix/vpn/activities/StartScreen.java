/*
 * Startup screen that searches a list of service endpoints for one that answers, then refreshes
 * that list, compares a server checksum and logs in with saved credentials. Each step is a SOAP
 * call run on a background task. onPostExecute tells which step finished by comparing the task
 * against the four task fields, then starts the next step: working check, URL refresh, checksum,
 * account check. A call that yields nothing drops the head endpoint and tries the next one. The
 * buttons open the login, sign-up and about screens.
 */
package com.pelrinix.vpn.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.pelrinix.vpn.LaunchVPN;
import com.pelrinix.vpn.R;
import com.pelrinix.vpn.VpnProfile;
import com.pelrinix.vpn.core.EncryptionWrapper;
import com.pelrinix.vpn.core.ICSOpenVPNApplication;
import com.pelrinix.vpn.core.ProfileManager;
import com.pelrinix.vpn.core.TinyDB;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.HttpResponseException;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class StartScreen extends Activity {
	

    /**
     * Candidate endpoints, tried head first. The head is removed whenever a call yields nothing or
     * the working check answers false.
     */
    public ArrayList<String> check_list;

	/**
	 * One field per step, so onPostExecute can tell by identity which call completed.
	 */
	soapAsyncTask soap, soap_refresh_urls, soap_server_checksum, soap_is_it_working;
	ICSOpenVPNApplication appstate;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_startscreen);
        
        appstate = (ICSOpenVPNApplication)getApplicationContext();

        // The list has to be filled before the check runs, because the check reads its head.
        prepare_checking();

        start_check_server_working();
    }
	

	/**
	 * Puts the current service URL first, then the stored alternates in their order; for example,
	 * current A with alternates [B, C] gives [A, B, C]. Duplicates are kept.
	 */
	public void prepare_checking(){
		
		check_list  = new ArrayList<String>();
		
		check_list.add(appstate.service_url);
		
		for(int i = 0; i < appstate.ary_service_url.size(); i++){
			
			check_list.add(appstate.ary_service_url.get(i));
		}
	}

    /**
     * Stops with a message when offline. Otherwise it points the app at the list head and asks
     * whether it works. Once the list is used up, it falls back to launching a stored VPN profile.
     */
    public void start_check_server_working(){

        if (!this.isNetworkConnected()) {

            appstate.showErrorMsg(this, "This software needs internet connection which is not present.");

            return;
        }
        else if(check_list.size() > 0){

            // setSoapAction copies service_url when it is called, so this assignment has to happen
            // before it.
            appstate.service_url = check_list.get(0);

            soap_is_it_working = new soapAsyncTask();
            soap_is_it_working.setSoapAction("https://service-host.example/IsServiceWorking");
            soap_is_it_working.execute();
        }
        else{

            checkVPNProfileAndConnect();
        }
    }
	
	public void load_urls_from_server(){

        soap_refresh_urls = new soapAsyncTask();

        soap_refresh_urls.setSoapAction("https://service-host.example/GetServiceURLs");
        soap_refresh_urls.execute();


	}
	
	public void check_checksum(){
				
        soap_server_checksum = new soapAsyncTask();
        
        soap_server_checksum.setSoapAction("https://service-host.example/GetServersCheckSum");
        soap_server_checksum.execute();
    }
			
	/**
	 * Sends the account check only when the saved user name is non-empty; otherwise nothing
	 * further is started. The saved credentials go into the app state before the call.
	 */
	public void check_and_log_in_default(){

        TinyDB tb = new TinyDB(appstate);

        String usrName = tb.getString("user_name_saved");

        String password = tb.getString("password_saved");

        if(usrName != null && !usrName.isEmpty()){

            soap = new soapAsyncTask();

            soap.setSoapAction("https://service-host.example/IsAccountValid");

            appstate.user_name = usrName;
            appstate.password = password;

            Map<String, String> map = new HashMap<String, String>();

            map.put("Username", usrName);

            map.put("Password", password);

            soap.requestParams = map;
            soap.execute();
        }
	}
	

	
    /**
     * Starts LaunchVPN with the UUID of the first profile the manager returns. With no profiles,
     * nothing happens.
     */
    public void checkVPNProfileAndConnect(){

    	ProfileManager vpl = ProfileManager.getInstance(this);

        Collection<VpnProfile> profileList = vpl.getProfiles();
          
        // Launch only the first stored profile
        for (VpnProfile vp : profileList){
        	
            Intent intent = new Intent(this, LaunchVPN.class);

            intent.putExtra(LaunchVPN.EXTRA_KEY, vp.getUUID().toString());
            
            intent.setAction(Intent.ACTION_MAIN);
            
            startActivity(intent);
            
            break;
        }
    	

    }
    
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // Gives false both when there is no active network and when it is not connected.
        return !(ni == null) && ni.isConnected();
     }

	public void loginTapped(View v){
        Intent i = new Intent(this, LogInActivity.class);

        startActivity(i);
	}
	
	public void signupTapped(View v){

        Intent i = new Intent(this, SignUpActivity.class);

        startActivity(i);
	}

    public void aboutTapped(View v){
        Intent i = new Intent(this, AboutActivity.class);

        startActivity(i);
    }

	/**
	 * Runs one SOAP call per instance, and AsyncTask allows each instance to execute once, so
	 * every step builds a new task. The outcome lands in resultPrimitive or resultObj; both stay
	 * null when nothing usable came back.
	 */
	private class soapAsyncTask extends AsyncTask<Void, Void, Void> {

        private  String SOAP_ACTION = "https://service-host.example/IsAccountValid";
        private  String METHOD_NAME = "IsAccountValid";
        private  String NAMESPACE = "https://service-host.example/";

        private String URL= "https://service-host.example/Services/Service.asmx";

        public  Map<String,String> requestParams = null;

        SoapPrimitive resultPrimitive = null;
        SoapObject resultObj = null;

		// The method name is the last path segment of the action; the rest is the namespace
		public void setSoapAction(String action)
		{
            // The endpoint is taken from service_url at the moment the action is set, not when the
            // task runs.
            this.URL = appstate.service_url;
			this.SOAP_ACTION = action;

            String[] splitted = action.split("/");
            this.METHOD_NAME = splitted[splitted.length - 1];

            // For an action ending in /IsServiceWorking, the method becomes IsServiceWorking and
            // the namespace is the remaining text, trailing slash included.
            this.NAMESPACE = action.replace(this.METHOD_NAME, "");
		}

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            appstate.hideLoading();

            TinyDB tb = new TinyDB(appstate);

            // Both results null means no usable response. Whatever step this was, the head
            // endpoint is dropped and the working check restarts on the next candidate.
            if(this.resultPrimitive == null && this.resultObj == null){

                check_list.remove(0);

                start_check_server_working();
            }

            if(this == soap_is_it_working && this.resultPrimitive != null){

                // Boolean.valueOf gives true only for the text true, in any case; any other answer
                // counts as not working.
                boolean res = Boolean.valueOf(this.resultPrimitive.toString());

                if(res){

                    load_urls_from_server();
                }
                else{

                    check_list.remove(0);

                    start_check_server_working();
                }
            }

            if(this == soap_refresh_urls && this.resultObj != null){

                // Replaces the alternates with the server's list. Each entry's second property
                // holds an encrypted URL, which is decrypted before it is added.
                appstate.ary_service_url.clear();

                int count = this.resultObj.getPropertyCount();

                for(int i = 0; i < count; i++){

                    SoapObject server_property = (SoapObject)(this.resultObj.getProperty(i));

                    String server_url = server_property.getProperty(1).toString();

                    server_url = EncryptionWrapper.decryptData(server_url);

                    appstate.ary_service_url.add(server_url);
                }

                // Persisted so a later launch can read the refreshed alternates.
                tb.putList("ary_service_url", appstate.ary_service_url);


                check_checksum();
            }

            if(this == soap_server_checksum && this.resultPrimitive != null){

                String res_str = this.resultPrimitive.toString();

                String checksum_saved = tb.getString("checksum");

                // checksum_changed becomes true only when a saved checksum exists and differs from
                // the server's, ignoring case. For example, saved ab12 against server AB12 gives
                // false. A first run with nothing saved also counts as unchanged.
                if(checksum_saved != null && res_str.equalsIgnoreCase(checksum_saved)){

                    appstate.checksum_changed = false;
                }
                else if(checksum_saved == null){

                    appstate.checksum_changed = false;
                }
                else{

                    appstate.checksum_changed = true;
                }

                // The server value is always saved, so the next launch compares against it.
                tb.putString("checksum",res_str);

                check_and_log_in_default();
            }

            if(this == soap && this.resultPrimitive != null){

                boolean res_bool = Boolean.valueOf(this.resultPrimitive.toString());

                if(res_bool){

                    Intent i = new Intent(StartScreen.this, MainScreenActivity.class);

                    // Clears any activities above an existing main screen and reuses that instance
                    // instead of stacking a new one.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    startActivity(i);

                    // Finishing removes the start screen from the back stack.
                    finish();
                }
                else{

                    appstate.showErrorMsg(StartScreen.this, "Account is not valid.");
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            appstate.showLoading(StartScreen.this);
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

            if(requestParams != null){

                for (Map.Entry<String, String> entry : requestParams.entrySet()) {

                    // Parameters go in the map's iteration order, which HashMap does not fix.
                    request.addProperty(entry.getKey(),entry.getValue());
                }
            }

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);
            // Makes ksoap2 format the request for .NET-style services.
            envelope.dotNet = true;

            HttpTransportSE httpTransport = new HttpTransportSE(URL);
            httpTransport.debug = true;


            // Transport errors are only logged. The result fields then stay null, and
            // onPostExecute treats that as a failed endpoint.
            try {
                httpTransport.call(SOAP_ACTION, envelope);

            } catch (HttpResponseException e) {
                e.printStackTrace();

            } catch (IOException e) {
                e.printStackTrace();

            } catch (XmlPullParserException e) {
                e.printStackTrace();
            }

            try {
                if(envelope.bodyIn != null){

                    // A structured response goes to resultObj; anything else is cast to
                    // SoapPrimitive.
                    if(envelope.getResponse().getClass() == SoapObject.class){

                        this.resultObj = (SoapObject) envelope.getResponse();
                    }
                    else{

                        this.resultPrimitive = (SoapPrimitive) envelope.getResponse();
                    }
                }
            } catch (SoapFault e1) {
                e1.printStackTrace();
            }

            return null;
        }
    }
	




}
