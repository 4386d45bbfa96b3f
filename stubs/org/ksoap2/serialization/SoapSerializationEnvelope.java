// Stand-in for ksoap2's SoapSerializationEnvelope: holds the request object and gives the first
// value of the response body.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

public class SoapSerializationEnvelope extends SoapEnvelope {
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object request) {
        bodyOut = request;
    }

    /** The result element inside the response element, or null when the method returned nothing. */
    public Object getResponse() {
        if (!(bodyIn instanceof SoapObject)) return null;
        SoapObject response = (SoapObject) bodyIn;
        return response.getPropertyCount() == 0 ? null : response.getProperty(0);
    }
}
