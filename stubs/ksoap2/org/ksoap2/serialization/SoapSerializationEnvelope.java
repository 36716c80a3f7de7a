// Stand-in for kSOAP2's SoapSerializationEnvelope: writes the request, reads the answer's body.
package org.ksoap2.serialization;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapSerializationEnvelope extends SoapEnvelope {
    // dotNet: parameters in the method's namespace, as an ASMX service expects.
    public boolean dotNet;
    public Object bodyIn;
    private SoapObject bodyOut;

    /**
     * The version argument is ignored here, so the envelope is always SOAP 1.1, whereas kSOAP2
     * uses it to pick the envelope namespace (SOAP 1.2 for VER12).
     */
    public SoapSerializationEnvelope(int version) {
    }

    public void setOutputSoapObject(SoapObject request) {
        bodyOut = request;
    }

    // The body element's first property; null when nothing was received.
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) throw (SoapFault) bodyIn;
        SoapObject body = (SoapObject) bodyIn;
        // With several properties this stub returns only the first, where kSOAP2 returns a Vector
        // of them all.
        return body == null || body.getPropertyCount() == 0 ? null : body.getProperty(0);
    }

    public void write(XmlSerializer s) throws IOException {
        s.startDocument("utf-8", null);
        s.setPrefix("soap", ENV);
        s.startTag(ENV, "Envelope").startTag(ENV, "Body");
        s.setPrefix(dotNet ? "" : "n0", bodyOut.namespace);
        s.startTag(bodyOut.namespace, bodyOut.name);
        String ns = dotNet ? bodyOut.namespace : "";
        for (int i = 0; i < bodyOut.names.size(); i++) {
            String name = bodyOut.names.get(i);
            s.startTag(ns, name).text(String.valueOf(bodyOut.values.get(i))).endTag(ns, name);
        }
        s.endTag(bodyOut.namespace, bodyOut.name);
        s.endTag(ENV, "Body").endTag(ENV, "Envelope").endDocument();
    }

    public void parse(XmlPullParser p) throws IOException, XmlPullParserException {
        p.nextTag();
        p.nextTag();
        p.require(XmlPullParser.START_TAG, ENV, "Body");
        if (p.nextTag() != XmlPullParser.START_TAG) return;
        boolean fault = p.getName().equals("Fault") && ENV.equals(p.getNamespace());
        SoapObject body = (SoapObject) read(p, true);
        bodyIn = body;
        if (fault) {
            int i = body.names.indexOf("faultstring");
            bodyIn = new SoapFault(i < 0 ? null : body.getProperty(i).toString());
        }
    }

    // A SoapObject for an element with child elements (or the body element), else a SoapPrimitive.
    private Object read(XmlPullParser p, boolean object) throws IOException, XmlPullParserException {
        SoapObject o = new SoapObject(p.getNamespace(), p.getName());
        StringBuilder text = new StringBuilder();
        while (p.next() != XmlPullParser.END_TAG) {
            if (p.getEventType() == XmlPullParser.START_TAG) o.addProperty(p.getName(), read(p, false));
            else if (p.getEventType() == XmlPullParser.TEXT) text.append(p.getText());
        }
        return object || o.getPropertyCount() > 0 ? o : new SoapPrimitive(text.toString());
    }
}
