/*
 * Stand-in for the ksoap2 library: POSTs a SOAP 1.1 envelope over HttpURLConnection and parses
 * the reply. The response is the text of the first child of the response element; a SOAP fault
 * or an HTTP error throws.
 */
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class HttpTransportSE {

    static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    private final String url;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException {
        SoapObject request = envelope.bodyOut;
        String prefix = envelope.dotNet ? "" : "n0:";
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + SOAP_ENV + "\"><soap:Body>");
        xml.append("<").append(prefix).append(request.name).append(envelope.dotNet ? " xmlns=\"" : " xmlns:n0=\"").append(escape(request.namespace)).append("\">");
        for (String[] property : request.properties)
            xml.append("<").append(prefix).append(property[0]).append(">").append(escape(property[1])).append("</").append(prefix).append(property[0]).append(">");
        xml.append("</").append(prefix).append(request.name).append("></soap:Body></soap:Envelope>");

        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setDoOutput(true);
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        con.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
        try (OutputStream out = con.getOutputStream()) {
            out.write(xml.toString().getBytes(StandardCharsets.UTF_8));
        }
        int code = con.getResponseCode();
        Element body;
        try (InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream()) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            body = (Element) factory.newDocumentBuilder().parse(in).getElementsByTagNameNS(SOAP_ENV, "Body").item(0);
        } catch (Exception e) {
            throw new IOException("HTTP " + code + " " + con.getResponseMessage());
        }
        Element response = firstElement(body);
        // A Fault element makes call itself throw a plain IOException carrying the fault text,
        // whereas ksoap2 reports faults as SoapFault.
        if (response != null && response.getLocalName().equals("Fault"))
            throw new IOException("SOAP fault: " + response.getTextContent().trim());
        if (code != HttpURLConnection.HTTP_OK)
            throw new IOException("HTTP " + code + " " + con.getResponseMessage());
        Element result = firstElement(response);
        // Any result element becomes a SoapPrimitive of its text, even one with child elements,
        // for which ksoap2 builds a SoapObject.
        envelope.bodyIn = result == null ? null : new SoapPrimitive(result.getTextContent());
    }

    static Element firstElement(Node parent) {
        if (parent == null)
            return null;
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
            if (child instanceof Element)
                return (Element) child;
        return null;
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
