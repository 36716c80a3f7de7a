/*
 * Creates an account from the email and password fields once the password matches its
 * confirmation. signUpTapped encrypts both values with EncryptionWrapper and gives them to a
 * private AsyncTask. The task shows the shared loading dialog and makes a SignUp SOAP call to the
 * application's service_url in the background. It then hides the dialog and shows either a message
 * that closes the screen on OK, or an error.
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

/**
 * Screen that creates an account with the service.
 */
public class SignUpActivity extends Activity {
    ICSOpenVPNApplication appstate;
    EditText txt_email;
    EditText txt_password;
    EditText txt_pass_confirm;
    /**
     * The latest task started; an earlier task that finishes later sees it is not this one and
     * ignores its answer.
     */
    soapAsyncTask soap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        appstate = (ICSOpenVPNApplication) getApplicationContext();
        txt_email = findViewById(R.id.editText);
        txt_password = findViewById(R.id.editText2);
        txt_pass_confirm = findViewById(R.id.editText3);

    }
    /////////////////////// UI Events//////////////////////////////

    public void signUpTapped(View v) {
        String usrName = txt_email.getText().toString();
        String password = txt_password.getText().toString();

        // An exact string comparison, so spaces count; two empty fields match and go on to the
        // request.
        if(!password.equals(txt_pass_confirm.getText().toString()))
        {
            appstate.showErrorMsg(this, "New password and confirm password don't match.");
        }
        else
        {
            // A new task on each tap, because an AsyncTask executes only once. Assigning soap
            // first makes this the task whose answer is used.
            soap = new soapAsyncTask();
            soap.setSoapAction("https://api.example/SignUp");
            Map<String,String> map = new HashMap<String, String>();
            // Sent encrypted, in the same form the login screen uses.
            map.put("Username", EncryptionWrapper.encryptData(usrName));
            map.put("Password", EncryptionWrapper.encryptData(password));
            soap.requestParams = map;
            soap.execute();
        }
    }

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

        private String SOAP_ACTION = "https://api.example/SignUp";
        private String METHOD_NAME = "SignUp";
        private String NAMESPACE =  "https://api.example/";
        private String URL = "https://api.example/Service.asmx";
        public Map<String,String> requestParams = null;

        SoapPrimitive resultPrimitive = null;
        SoapObject resultObj = null;

        /**
         * Reads service_url from the application, so it must run before execute. The method name
         * is the last path segment of the action, and the namespace is what is left when that name
         * is removed. For example, ns/x/SignUp gives method SignUp and namespace ns/x/.
         */
        public void setSoapAction(String soapAction)
        {
            URL = appstate.service_url;
            SOAP_ACTION = soapAction;
            String[] splitted = soapAction.split("/");
            METHOD_NAME = splitted[splitted.length-1];
            NAMESPACE = soapAction.replace(METHOD_NAME,"");
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            appstate.hideLoading();
            if(resultPrimitive != null || resultObj != null)
            {
                // Only the latest task reacts; an older one has already hidden the loading dialog
                // above and stops there.
                if(this == soap)
                {
                    // Success needs a primitive reply whose text Boolean.valueOf reads as true, in
                    // any case. A SoapObject reply, or any other text, is treated as a refusal.
                    boolean res_bool = resultPrimitive != null && Boolean.valueOf(resultPrimitive.toString());
                    if(res_bool)
                    {
                        // This dialog cannot be cancelled, and its OK button finishes this
                        // activity.
                        appstate.showErrorMsgWithFinish(SignUpActivity.this,"Your account has been created.");
                    }
                    else
                    {
                        appstate.showErrorMsg(SignUpActivity.this,"Sign up has been refused.");
                    }
                }
            }
            else
            {
                // Shown when no result field was set, as after a call that threw or an envelope
                // with no response.
                appstate.showErrorMsg(SignUpActivity.this,"Soap call failed.");
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            appstate.showLoading(SignUpActivity.this);
        }

        @Override
        protected Void doInBackground(Void... params) {

            SoapObject request = new SoapObject(NAMESPACE,METHOD_NAME);
            if(requestParams != null)
            {
                for(Map.Entry<String,String> entry : requestParams.entrySet())
                {
                    request.addProperty(entry.getKey(),entry.getValue());
                }
            }

            // SOAP 1.1 with dotNet set, so ksoap2 encodes the request in the form .NET ASMX
            // services read.
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);
            envelope.dotNet = true;
            HttpTransportSE httpTransport = new HttpTransportSE(URL);
            httpTransport.debug = true;

            // Errors are printed and not rethrown, so the response is still read below.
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
                    // An exact class check: a SoapObject reply is kept as such, and any other
                    // reply is cast to SoapPrimitive.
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
