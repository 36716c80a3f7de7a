/*
 * Lets a signed-in user change their password through a SOAP call to the account service.
 * changePassTapped encrypts the three fields with EncryptionWrapper, checks that the two new
 * entries match and that the old entry matches the encrypted password held in the application
 * object, then starts a soapAsyncTask with the request parameters. The task shows the loading
 * indicator, sends the request off the main thread, then hides the indicator back on the main
 * thread and reports the outcome. On a true reply the new encrypted password replaces the one in
 * the application object and in TinyDB, and the success message is shown through
 * showErrorMsgWithFinish.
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

public class ChangePasswordActivity extends Activity {
    ICSOpenVPNApplication appstate;
    EditText txt_prev_pass;
    EditText txt_new_pass;
    EditText txt_pass_confirm;
    /**
     * Latest task started; onPostExecute acts only when it is still the task stored here.
     */
    soapAsyncTask soap;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changepass);
        appstate = (ICSOpenVPNApplication) getApplicationContext();
        txt_prev_pass = findViewById(R.id.editText);
        txt_new_pass = findViewById(R.id.editText2);
        txt_pass_confirm = findViewById(R.id.editText3);

    }
    /////////////////////// UI Events//////////////////////////////

    public void changePassTapped(View v) {

        String str_prev_pass = EncryptionWrapper.encryptData(txt_prev_pass.getText().toString());
        String str_new_pass = EncryptionWrapper.encryptData(txt_new_pass.getText().toString());
        String str_new_pass_confirm = EncryptionWrapper.encryptData(txt_pass_confirm.getText().toString());

        // The confirmation is checked first, so a mismatch is reported even when the old password
        // is also wrong. Both sides are encrypted values, and appstate.password is compared in the
        // same encrypted form that LogInActivity stores there.
        if(!str_new_pass.equals(str_new_pass_confirm))
        {
            appstate.showErrorMsg(this, "New password and confirm password don't match.");
        }
        else if(!str_prev_pass.equals(appstate.password))
        {
            appstate.showErrorMsg(this, "Original password is wrong.");
        }
        else {

            soap = new soapAsyncTask();
            soap.setSoapAction("https://api.example/ChangePassword");
            Map<String,String> map = new HashMap<String, String>();
            map.put("Username", appstate.user_name);
            // The current password sent is the stored encrypted value, which the check above has
            // shown equals the encrypted entry.
            map.put("strCurrentPassword", appstate.password);
            map.put("strNewPassword", str_new_pass);
            soap.requestParams = map;
            // execute runs onPreExecute, then doInBackground on a worker thread, then
            // onPostExecute on the main thread; an AsyncTask instance can be executed only once,
            // so each tap builds a new one.
            soap.execute();
        }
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

        /**
         * These defaults are overwritten by setSoapAction, which the one caller runs before
         * execute.
         */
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
            // The endpoint comes from the application object, not from the default URL above.
            URL = appstate.service_url;
            SOAP_ACTION = soapAction;
            String[] splitted = soapAction.split("/");
            // For an action ending in /ChangePassword, split gives ChangePassword as the last
            // element, and removing it leaves a namespace ending in the slash; String.replace
            // removes every occurrence of the name, not only the final one.
            METHOD_NAME = splitted[splitted.length-1];
            NAMESPACE = soapAction.replace(METHOD_NAME,"");
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            appstate.hideLoading();
            if(resultPrimitive != null || resultObj != null)
            {
                TinyDB tb = new TinyDB(appstate);
                // A reply from an older task that is no longer stored in soap is dropped here,
                // after the loading indicator has already been hidden.
                if(this == soap)
                {
                    // Boolean.valueOf is true only for "true", in any letter case; any other reply
                    // text, or an object reply, counts as failure.
                    boolean res_bool = resultPrimitive != null && Boolean.valueOf(resultPrimitive.toString());
                    if(res_bool)
                    {
                        // The new password is read from the field again and encrypted, then saved
                        // under password_saved so the stored copy matches the one in memory.
                        appstate.password = EncryptionWrapper.encryptData(txt_new_pass.getText().toString());
                        tb.putString("password_saved",appstate.password);

                        appstate.showErrorMsgWithFinish(ChangePasswordActivity.this,"Password has been changed successfully.");
                    }
                    else
                    {
                        appstate.showErrorMsg(ChangePasswordActivity.this,"Changing Password has been failed.");
                    }
                }
            }
            else
            {
                appstate.showErrorMsg(ChangePasswordActivity.this,"Operation failed.");
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            appstate.showLoading(ChangePasswordActivity.this);
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Each map entry becomes one child property of the request element, in the HashMap's
            // iteration order.
            SoapObject request = new SoapObject(NAMESPACE,METHOD_NAME);
            if(requestParams != null)
            {
                for(Map.Entry<String,String> entry : requestParams.entrySet())
                {
                    request.addProperty(entry.getKey(),entry.getValue());
                }
            }

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);
            // dotNet makes ksoap2 write the request in the form ASP.NET web services expect.
            envelope.dotNet = true;
            HttpTransportSE httpTransport = new HttpTransportSE(URL);
            httpTransport.debug = true;

            // Transport and parse errors are only printed; the task still goes on, and
            // onPostExecute reports failure when neither result field was set.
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
                    // Only a response whose class is exactly SoapObject is kept as an object; any
                    // other response is cast to SoapPrimitive.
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
