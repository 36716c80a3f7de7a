/*
 * Asks the account service for more days using the user_name and password held on the application.
 * PayPal sends a SendInvoice request; Google Play first needs a purchase token, which is sent
 * encrypted with a VerifyPurchase request. A private AsyncTask shows the shared loading dialog and
 * makes the SOAP call off the main thread. It then hides the dialog and either flags the remaining
 * days for refresh and closes, or shows an error.
 */
package com.pelrinix.vpn.activities;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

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

import playbilling.PlayBilling;

/**
 * Screen that buys more days through the gateway picked on the main screen.
 */
public class PurchaseActivity extends Activity {
    ICSOpenVPNApplication appstate;
    /**
     * The latest task started; an earlier task that finishes later compares itself with this and
     * ignores its own answer.
     */
    soapAsyncTask soap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);
        appstate = (ICSOpenVPNApplication) getApplicationContext();

    }
    /////////////////////// UI Events//////////////////////////////

    public void purchaseTapped(View v) {
        Map<String,String> map = new HashMap<String, String>();
        map.put("Username", appstate.user_name);
        map.put("Password", appstate.password);
        // Kept for any method other than 0; only Google Play swaps in VerifyPurchase below.
        String action = "https://api.example/SendInvoice";
        // 0 is Google Play, 1 PayPal.
        if(appstate.selectedPaymentMethod == 0)
        {
            String token = PlayBilling.purchase();
            if(token == null)
            {
                appstate.showErrorMsg(this, "The purchase has not been paid.");
                return;
            }
            action = "https://api.example/VerifyPurchase";
            // Sent encrypted, as the service takes every parameter.
            map.put("PurchaseToken", EncryptionWrapper.encryptData(token));
        }
        // A new task on each tap, since an AsyncTask can execute only once. Storing it in soap
        // first makes it the task whose answer counts.
        soap = new soapAsyncTask();
        soap.setSoapAction(action);
        soap.requestParams = map;
        soap.execute();
    }

    public void backTapped(View v) {
        finish();
    }

    ////////////SOAP Implementation//////////////

    private class soapAsyncTask extends AsyncTask<Void,Void,Void>
    {

        private String SOAP_ACTION = "https://api.example/SendInvoice";
        private String METHOD_NAME = "SendInvoice";
        private String NAMESPACE =  "https://api.example/";
        private String URL = "https://api.example/Service.asmx";
        public Map<String,String> requestParams = null;

        SoapPrimitive resultPrimitive = null;
        SoapObject resultObj = null;

        /**
         * Also reads service_url from the application, so it must run before execute. The method
         * name is the action's last path segment, and the namespace is the action with that name
         * removed. For example, ns/x/VerifyPurchase gives method VerifyPurchase and namespace
         * ns/x/.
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
                // Only the latest task acts on its answer; every task still hides the loading
                // dialog above.
                if(this == soap)
                {
                    // Success needs a primitive reply whose text Boolean.valueOf reads as true, in
                    // any letter case. A complex SoapObject reply, or any other text, counts as a
                    // failed purchase.
                    boolean res_bool = resultPrimitive != null && Boolean.valueOf(resultPrimitive.toString());
                    if(res_bool)
                    {
                        // MainScreenActivity.onResume refreshes the days and thanks the user.
                        appstate.need_refresh_remaining_days = true;
                        finish();
                    }
                    else
                    {
                        appstate.showErrorMsg(PurchaseActivity.this,"The purchase has failed.");
                    }
                }
            }
            else
            {
                // Reached when neither result field was set, for example when the call threw or
                // the envelope held no response.
                appstate.showErrorMsg(PurchaseActivity.this,"Soap call failed.");
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            appstate.showLoading(PurchaseActivity.this);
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

            // Transport and parse errors are only printed, so the code goes on to read whatever
            // response the envelope holds.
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
                    // An exact class check: a complex reply is kept as a SoapObject, and anything
                    // else is cast to SoapPrimitive.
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
