// Stand-in for kSOAP2's HttpTransportSE: SOAP 1.1 over HTTP with HttpURLConnection.
package org.ksoap2.transport;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.client.HttpResponseException;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class HttpTransportSE {
    /**
     * The debug flag does nothing here, whereas kSOAP2 keeps the request and response text in
     * requestDump and responseDump when it is set.
     */
    public boolean debug;
    private final String url;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException, XmlPullParserException {
        // No connect or read timeout is set here, unlike kSOAP2, which applies a default timeout
        // of 20 seconds.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        c.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
        try (OutputStream out = c.getOutputStream()) {
            XmlSerializer s = Xml.newSerializer();
            s.setOutput(out, "utf-8");
            envelope.write(s);
        }
        int status = c.getResponseCode();
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            if (status / 100 == 2) {
                envelope.parse(parser(in));
                return;
            }
            // A 500 whose body is a SOAP Fault is an answer; any other error status is not.
            if (status == 500 && in != null) {
                try {
                    envelope.parse(parser(in));
                } catch (XmlPullParserException e) {
                }
                if (envelope.bodyIn instanceof SoapFault) return;
                envelope.bodyIn = null;
            }
            throw new HttpResponseException(status, c.getResponseMessage());
        }
    }

    private static XmlPullParser parser(InputStream in) throws XmlPullParserException {
        XmlPullParser p = Xml.newPullParser();
        p.setInput(in, null);
        return p;
    }
}
