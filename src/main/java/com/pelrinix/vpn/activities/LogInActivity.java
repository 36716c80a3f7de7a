/*
 * Signs a user in by checking the entered username and password with the account service over
 * SOAP. loginTapped encrypts both values with EncryptionWrapper, stores them in the application
 * object before the call and sends them as the request parameters. The soapAsyncTask shows the
 * loading indicator, calls the service off the main thread and, back on the main thread, hides it.
 * On a true reply it saves both encrypted values in TinyDB, opens MainScreenActivity and closes
 * this screen. ChangePasswordActivity later reads the user_name and password set here in the
 * application object.
 */
package com.pelrinix.vpn.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.pelrinix.vpn.R;
import com.pelrinix.vpn.core.EncryptionWrapper;
import com.pelrinix.vpn.core.ICSOpenVPNApplication;
import com.pelrinix.vpn.core.TinyDB;

import java.io.IOException;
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

public class LogInActivity extends Activity {
    ICSOpenVPNApplication appstate;

    EditText txt_email;
    EditText txt_password;


    /**
     * Latest task started; onPostExecute acts only on the task still stored here.
     */
    soapAsyncTask soap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        appstate = (ICSOpenVPNApplication) getApplicationContext();
        txt_email = findViewById(R.id.editText);
        txt_password = findViewById(R.id.editText2);

    }
/////////////////////// UI Events//////////////////////////////

    public void loginTapped(View v) {

        String usrName = txt_email.getText().toString();
        String password = txt_password.getText().toString();
        // The encrypted values go into the application object before the reply arrives, so they
        // stay there even when the account is rejected; only a true reply saves them to TinyDB.
        appstate.user_name = EncryptionWrapper.encryptData(usrName);
        appstate.password = EncryptionWrapper.encryptData(password);

        soap = new soapAsyncTask();
        soap.setSoapAction("https://api.example/IsAccountValid");
        Map<String,String> map = new HashMap<String, String>();
        map.put("Username", appstate.user_name);
        map.put("Password", appstate.password);
        soap.requestParams = map;
        // Each tap builds a new task, since an AsyncTask can be executed only once.
        soap.execute();

    }

    /*
    * back to the previous screen.
    */
    public void backTapped(View v) {
        finish();
    }

    public void aboutTapped(View v) {
        Intent i = new Intent(this, AboutActivity.class);
        startActivity(i);
    }

    /**
     * Opens the recovery screen on top of this one, leaving the login screen in the back stack.
     */
    public void forgotPasswordTapped(View v) {
        Intent i = new Intent(this, ForgotPasswordActivity.class);
        startActivity(i);
    }
////////////SOAP Implementation//////////////

    private class soapAsyncTask extends AsyncTask<Void,Void,Void>
    {

        private String SOAP_ACTION = "https://api.example/IsAccountValid";
        private String METHOD_NAME = "IsAccountValid";
        private String NAMESPACE =  "https://api.example/";
        private String URL = "https://api.example/Service.asmx";
        public Map<String,String> requestParams = null;

        SoapPrimitive resultPrimitive = null;
        SoapObject resultObj = null;

        // The method name is the last path segment of the action, the namespace is the rest.
        public void setSoapAction(String soapAction)
        {
            // The endpoint comes from the application object, replacing the default URL above.
            URL = appstate.service_url;
            SOAP_ACTION = soapAction;
            String[] splitted = soapAction.split("/");
            // For an action ending in /IsAccountValid, the method name is IsAccountValid and the
            // namespace is the action with that name removed, ending in a slash.
            METHOD_NAME = splitted[splitted.length-1];
            NAMESPACE = soapAction.replace(METHOD_NAME,"");
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            appstate.hideLoading();
            // Neither field set means the call, or the reading of its response, failed.
            if(resultPrimitive == null && resultObj == null)
            {
                appstate.showErrorMsg(LogInActivity.this,"Soap call failed.");
            }
            else
            {
                TinyDB tb = new TinyDB(appstate);
                // Replies from tasks replaced by a later tap are ignored after the indicator is
                // hidden.
                if(this == soap)
                {
                    // Only "true", in any letter case, is a valid account; any other reply text, or
                    // an object reply, is rejected.
                    boolean res_bool = resultPrimitive != null && Boolean.valueOf(resultPrimitive.toString());
                    if(res_bool)
                    {
                        // Both values are saved under user_name_saved and password_saved;
                        // ChangePasswordActivity writes the same password key after a change.
                        tb.putString("user_name_saved",appstate.user_name);
                        tb.putString("password_saved",appstate.password);

                        Intent i = new Intent(LogInActivity.this, MainScreenActivity.class);
                        // CLEAR_TOP removes activities above an existing MainScreenActivity and
                        // SINGLE_TOP reuses that instance rather than creating another; finish
                        // then drops the login screen.
                        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(i);
                        finish();
                    }
                    else
                    {
                        appstate.showErrorMsg(LogInActivity.this,"Account is not valid.");
                    }
                }
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            appstate.showLoading(LogInActivity.this);
        }

        @Override
        protected Void doInBackground(Void... params) {

            SoapObject request = new SoapObject(NAMESPACE,METHOD_NAME);
            if(requestParams != null)
            {
                for(Map.Entry<String,String> entry : requestParams.entrySet())
                {
                    // Each map entry becomes one child property of the request, in the HashMap's
                    // iteration order.
                    request.addProperty(entry.getKey(),entry.getValue());
                }
            }

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);
            // dotNet makes ksoap2 write the request in the form ASP.NET web services expect.
            envelope.dotNet = true;
            HttpTransportSE httpTransport = new HttpTransportSE(URL);
            httpTransport.debug = true;

            // Errors are only printed; the task continues, and onPostExecute reports failure when
            // no result field was set.
            try {
                httpTransport.call(SOAP_ACTION, envelope);
            }
            catch (HttpResponseException e) {
                e.printStackTrace();
            }
            catch (IOException e1) {
                e1.printStackTrace();
            }
            catch (XmlPullParserException e1) {
                e1.printStackTrace();
            }

            try {

                if (envelope.getResponse() != null)
                {
                    // Only an exact SoapObject class is kept as an object reply, which is treated
                    // as a rejected account; anything else is cast to SoapPrimitive.
                    if (envelope.getResponse().getClass() == SoapObject.class)
                    {
                        resultObj = (SoapObject) envelope.getResponse();
                    }
                    else
                    {
                        resultPrimitive = (SoapPrimitive) envelope.getResponse();
                    }
                }

            } catch (SoapFault e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
