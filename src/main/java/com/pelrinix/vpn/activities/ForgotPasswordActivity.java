/*
 * Sends a password recovery request for an entered username through a SOAP call.
 * forgotPasswordTapped encrypts the entered text with EncryptionWrapper, puts it in a one-entry
 * parameter map and starts a soapAsyncTask. The task shows the loading indicator and calls the
 * service off the main thread. Back on the main thread it hides the indicator and shows a message:
 * a true reply gets the check-your-email text through showErrorMsgWithFinish, while any other
 * reply, or none, gets an error text.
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

public class ForgotPasswordActivity extends Activity {
    ICSOpenVPNApplication appstate;
    EditText txt_email;
    /**
     * Latest task started; onPostExecute answers only the task still stored here.
     */
    soapAsyncTask soap;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgotpassword);
        appstate = (ICSOpenVPNApplication) getApplicationContext();
        txt_email = findViewById(R.id.editText);

    }
    /////////////////////// UI Events//////////////////////////////

    public void forgotPasswordTapped(View v) {

        // The text from txt_email is sent as the Username parameter; nothing is checked locally,
        // so empty input still goes to the service.
        String usrName = txt_email.getText().toString();

        soap = new soapAsyncTask();
        soap.setSoapAction("https://api.example/ForgotPassword");
        Map<String,String> map = new HashMap<String, String>();
        map.put("Username", EncryptionWrapper.encryptData(usrName));
        soap.requestParams = map;
        // A new task is built on every tap, since an AsyncTask runs only once; tapping again while
        // one runs starts a second call, and only the latest is answered.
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
            // For an action ending in /ForgotPassword, the method name is ForgotPassword and the
            // namespace is the action with that name removed, ending in a slash.
            METHOD_NAME = splitted[splitted.length-1];
            NAMESPACE = soapAction.replace(METHOD_NAME,"");
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            appstate.hideLoading();
            // No result in either field means the call or the reading of its response failed.
            if(resultPrimitive != null || resultObj != null)
            {
                // Replies from tasks replaced by a later tap are ignored.
                if(this == soap)
                {
                    // Only the reply text "true", in any letter case, counts as success; an object
                    // reply does not.
                    boolean res_bool = resultPrimitive != null && Boolean.valueOf(resultPrimitive.toString());
                    if(res_bool)
                    {
                        appstate.showErrorMsgWithFinish(ForgotPasswordActivity.this,"Please check your email to retrieve your password.");
                    }
                    else
                    {
                        appstate.showErrorMsg(ForgotPasswordActivity.this,"Operation Failed.");
                    }
                }
            }
            else
            {
                appstate.showErrorMsg(ForgotPasswordActivity.this,"Soap call failed.");
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            appstate.showLoading(ForgotPasswordActivity.this);
        }

        @Override
        protected Void doInBackground(Void... params) {

            SoapObject request = new SoapObject(NAMESPACE,METHOD_NAME);
            if(requestParams != null)
            {
                for(Map.Entry<String,String> entry : requestParams.entrySet())
                {
                    // Each map entry becomes one child property of the request, here only
                    // Username.
                    request.addProperty(entry.getKey(),entry.getValue());
                }
            }

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);
            // dotNet makes ksoap2 write the request in the form ASP.NET web services expect.
            envelope.dotNet = true;
            HttpTransportSE httpTransport = new HttpTransportSE(URL);
            httpTransport.debug = true;

            // Errors are only printed; the task continues so that onPostExecute can report the
            // empty result.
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
                    // An exact SoapObject class keeps the reply as an object, which onPostExecute
                    // treats as failure; anything else is cast to SoapPrimitive.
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
