// Stand-in for ksoap2's SoapEnvelope (no registry here serves ksoap2): the SOAP version constant
// and the outgoing and incoming bodies that HttpTransportSE writes and reads.
package org.ksoap2;

public class SoapEnvelope {
    public static final int VER10 = 100;

    public final int version;
    public Object bodyOut;
    public Object bodyIn;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
