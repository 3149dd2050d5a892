// Stand-in for ksoap2-android's org.ksoap2.transport.HttpTransportSE: a small working SOAP 1.1
// client over HttpURLConnection. It writes the envelope (method element in its namespace, one
// child per parameter), posts it with the SOAPAction header and the timeout, and reads the text
// of the first child of the <Method>Response element into a SoapPrimitive. A SOAP fault or an
// HTTP error throws IOException.
package org.ksoap2.transport;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

public class HttpTransportSE {
    private static final String ENV_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    private final String url;
    private final int timeout;
    /** debug flag; when set, the last request and reply are kept in requestDump/responseDump */
    public boolean debug;
    public String requestDump;
    public String responseDump;

    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    public void call(String soapAction, SoapSerializationEnvelope env) throws IOException, XmlPullParserException {
        byte[] request = envelope((SoapObject) env.bodyOut).getBytes(StandardCharsets.UTF_8);
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try {
            con.setConnectTimeout(timeout);
            con.setReadTimeout(timeout);
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            con.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
            con.setFixedLengthStreamingMode(request.length);
            try (OutputStream os = con.getOutputStream()) {
                os.write(request);
            }
            int code = con.getResponseCode();
            InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream();
            byte[] reply = in == null ? new byte[0] : readAll(in);
            if (debug) {
                requestDump = new String(request, StandardCharsets.UTF_8);
                responseDump = new String(reply, StandardCharsets.UTF_8);
            }
            boolean ok = code >= 200 && code < 300;
            Element first = null;
            try {
                Element body = reply.length == 0 ? null : body(reply);
                first = body == null ? null : firstChild(body);
            } catch (XmlPullParserException e) {
                if (ok) throw e;
            }
            if (first != null && "Fault".equals(first.getLocalName())) {
                Element fs = childNamed(first, "faultstring");
                throw new IOException("SOAP fault: " + (fs != null ? fs.getTextContent() : first.getTextContent()));
            }
            if (!ok) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            if (first == null) {
                throw new XmlPullParserException("no SOAP body in reply");
            }
            Element result = firstChild(first);
            env.setResponse(result == null ? null : new SoapPrimitive(result.getTextContent()));
        } finally {
            con.disconnect();
        }
    }

    private static String envelope(SoapObject m) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<v:Envelope xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\"")
                .append(" xmlns:d=\"http://www.w3.org/2001/XMLSchema\" xmlns:v=\"").append(ENV_NS).append("\">")
                .append("<v:Header /><v:Body><").append(m.name).append(" xmlns=\"").append(escape(m.namespace)).append("\">");
        for (int k = 0; k < m.names.size(); k++) {
            Object v = m.values.get(k);
            String n = m.names.get(k);
            if (v == null) sb.append('<').append(n).append(" />");
            else sb.append('<').append(n).append('>').append(escape(String.valueOf(v))).append("</").append(n).append('>');
        }
        return sb.append("</").append(m.name).append("></v:Body></v:Envelope>").toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Element body(byte[] xml) throws XmlPullParserException {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            javax.xml.parsers.DocumentBuilder db = f.newDocumentBuilder();
            db.setErrorHandler(null);
            Document doc = db.parse(new java.io.ByteArrayInputStream(xml));
            return childNamed(doc.getDocumentElement(), "Body");
        } catch (Exception e) {
            throw new XmlPullParserException("bad SOAP reply: " + e);
        }
    }

    private static Element firstChild(Element e) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element) return (Element) n;
        return null;
    }

    private static Element childNamed(Element e, String localName) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && localName.equals(n.getLocalName() != null ? n.getLocalName() : n.getNodeName()))
                return (Element) n;
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = is.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }
}
