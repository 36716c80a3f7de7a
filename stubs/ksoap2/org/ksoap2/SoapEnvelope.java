// Stand-in for kSOAP2's SoapEnvelope (kSOAP2 is not on Maven Central): the SOAP version constant.
package org.ksoap2;

public class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
}
