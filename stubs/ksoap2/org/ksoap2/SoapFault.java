// Stand-in for kSOAP2's SoapFault: a SOAP Fault body, carrying its faultstring.
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {
    public SoapFault(String faultstring) {
        super(faultstring);
    }
}
