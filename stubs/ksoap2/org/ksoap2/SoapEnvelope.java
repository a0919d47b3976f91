/*
 * Stand-in for the ksoap2 library, which no registry these machines reach serves: only the
 * members the app calls. The SOAP version constant that SoapSerializationEnvelope takes.
 */
package org.ksoap2;

public class SoapEnvelope {

    public static final int VER11 = 110;

    public int version;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
