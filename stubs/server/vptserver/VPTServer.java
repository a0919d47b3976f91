/*
 * Stand-in for the VPT web service, which can't be had here. It answers the SOAP method
 * VirtualParkingTicket at /WebServiceVPT.asmx with the next online number, or "0" for a ticket
 * without a TicketType or a numeric Lat and Lon, and takes the photos of the tickets it numbered at
 * /photosVPT/picupload.aspx into its photo folder as <VPTNo>_<PhotoNo>.jpg.
 * Run it on its own with: java stubs/server/vptserver/VPTServer.java [port] [photo folder]
 */
package vptserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class VPTServer {

    static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    /** The tickets it numbered: online number to the fields it received. */
    public final Map<String, Map<String, String>> tickets = new ConcurrentHashMap<>();
    public final File photoFolder;
    private final AtomicInteger lastNumber = new AtomicInteger(1000);
    private final HttpServer server;

    public VPTServer(int port, File photoFolder) throws IOException {
        this.photoFolder = photoFolder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/WebServiceVPT.asmx", exchange -> answer(exchange, true));
        server.createContext("/photosVPT/picupload.aspx", exchange -> answer(exchange, false));
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange, boolean soap) throws IOException {
        try {
            if (soap)
                ticket(exchange);
            else
                photo(exchange);
        } catch (Exception e) {
            System.out.println("VPT stand-in: error " + e);
            send(exchange, 500, "text/plain", "Error: " + e);
        }
    }

    private void ticket(HttpExchange exchange) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Node body = factory.newDocumentBuilder().parse(exchange.getRequestBody()).getElementsByTagNameNS(SOAP_ENV, "Body").item(0);
        Element method = firstElement(body.getFirstChild());
        Map<String, String> fields = new LinkedHashMap<>();
        for (Element field = firstElement(method.getFirstChild()); field != null; field = firstElement(field.getNextSibling()))
            fields.put(field.getLocalName(), field.getTextContent());
        String number = "0";
        if (method.getLocalName().equals("VirtualParkingTicket") && !fields.getOrDefault("TicketType", "").isEmpty()
                && isNumber(fields.get("Lat")) && isNumber(fields.get("Lon"))) {
            number = String.valueOf(lastNumber.incrementAndGet());
            tickets.put(number, fields);
        }
        System.out.println("VPT stand-in: ticket " + fields + " -> " + number);
        String name = method.getLocalName();
        send(exchange, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + SOAP_ENV + "\"><soap:Body>"
                + "<" + name + "Response xmlns=\"" + method.getNamespaceURI() + "\"><" + name + "Result>" + number + "</" + name + "Result></" + name + "Response>"
                + "</soap:Body></soap:Envelope>");
    }

    private void photo(HttpExchange exchange) throws IOException {
        String vptNo = exchange.getRequestHeaders().getFirst("VPTNo");
        String photoNo = exchange.getRequestHeaders().getFirst("PhotoNo");
        byte[] jpeg = exchange.getRequestBody().readAllBytes();
        int code = 404;
        if (vptNo != null && tickets.containsKey(vptNo)) {
            code = 400;
            if (jpeg.length > 0) {
                Files.write(new File(photoFolder, vptNo + "_" + photoNo + ".jpg").toPath(), jpeg);
                code = 200;
            }
        }
        System.out.println("VPT stand-in: photo " + photoNo + " of " + vptNo + ", " + jpeg.length + " bytes, PorL "
                + exchange.getRequestHeaders().getFirst("PorL") + " -> " + code);
        send(exchange, code, "text/plain", code == 200 ? "OK" : "Refused");
    }

    private static boolean isNumber(String text) {
        try {
            Double.parseDouble(text);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static Element firstElement(Node node) {
        while (node != null && !(node instanceof Element))
            node = node.getNextSibling();
        return (Element) node;
    }

    private static void send(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 1 ? args[1] : "photos");
        folder.mkdirs();
        VPTServer server = new VPTServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080, folder);
        System.out.println("VPT stand-in: listening on " + server.url() + ", photos in " + folder.getAbsolutePath());
    }
}
