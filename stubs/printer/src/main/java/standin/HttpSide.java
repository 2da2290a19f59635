/*
 * HTTP side of the stand-in printer (not part of the app): GET /mfpif.xml describes the printer,
 * and the SOAP service it names answers get_information. Both are built from the printer's
 * settings.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

public class HttpSide implements Closeable {

    private final StandInPrinter printer;
    private HttpServer server;

    public HttpSide(StandInPrinter printer) {
        this.printer = printer;
    }

    public HttpSide start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(printer.get("address"), Integer.parseInt(printer.get("http.port"))), 0);
        server.createContext("/mfpif.xml", this::mfpif);
        server.createContext(printer.get("service.path"), this::service);
        server.start();
        return this;
    }

    /** The server, so that other sides can answer more paths on the same port. */
    public HttpServer getServer() {
        return server;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void mfpif(HttpExchange ex) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<mfp-description>\n");
        xml.append("  <serviceURL>").append(esc(printer.get("service.path"))).append("</serviceURL>\n  <variables>\n");
        if (Boolean.parseBoolean(printer.get("remotescan"))) {
            variable(xml, "mobile-if", "2");
        }
        variable(xml, "netscan", printer.get("netscan"));
        variable(xml, "ooxml-print", printer.get("ooxml.print"));
        variable(xml, "printrelease", printer.get("printrelease"));
        xml.append("  </variables>\n</mfp-description>\n");
        reply(ex, 200, "text/xml", xml.toString());
    }

    private static void variable(StringBuilder xml, String name, String value) {
        xml.append("    <variable><name>").append(name).append("</name><values><value>")
                .append(esc(value)).append("</value></values></variable>\n");
    }

    /** get_information: one response per requested path this printer knows. */
    private void service(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            reply(ex, 405, "text/plain", "POST only\n");
            return;
        }
        Element request;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = f.newDocumentBuilder().parse(ex.getRequestBody());
            request = (Element) doc.getElementsByTagNameNS("*", "get_information").item(0);
        } catch (Exception e) {
            request = null;
        }
        if (request == null) {
            reply(ex, 400, "text/plain", "no get_information\n");
            return;
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xml.append("<Envelope xmlns=\"http://schemas.xmlsoap.org/soap/envelope/\"><Body>\n");
        xml.append("<get_informationResponse xmlns=\"").append(esc(request.getNamespaceURI() == null ? "" : request.getNamespaceURI()))
                .append("\"><responses>\n");
        NodeList paths = request.getElementsByTagNameNS("*", "request");
        for (int i = 0; i < paths.getLength(); i++) {
            String path = paths.item(i).getTextContent().trim();
            String value = value(path.substring(path.lastIndexOf('/') + 1));
            if (value != null) {
                xml.append("<response><path>").append(esc(path)).append("</path><value>").append(value).append("</value></response>\n");
            }
        }
        xml.append("</responses></get_informationResponse>\n</Body></Envelope>\n");
        reply(ex, 200, "text/xml", xml.toString());
    }

    /** The value element for the last step of a requested path, null for an unknown one. */
    private String value(String name) {
        boolean scan = Boolean.parseBoolean(printer.get("remotescan"));
        switch (name) {
            case "osa-http":
            case "osa-https":
                return element(name, scan ? "enable" : "disable");
            case "osa-http-port":
                return scan ? element(name, printer.get("remotescan.port")) : null;
            case "osa-https-port":
                return scan ? element(name, printer.get("remotescan.https.port")) : null;
            case "data-receive":
                return element(name, printer.get("printrelease.datareceive"));
            case "modelName":
                return element(name, printer.get("model"));
            case "location":
                return "<location>" + element("address", printer.get("location")) + "</location>";
            default:
                return null;
        }
    }

    private static String element(String name, String text) {
        return "<" + name + ">" + esc(text) + "</" + name + ">";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
