// Stand-in for ksoap2's SoapSerializationEnvelope, written for this project from its callers; not the library's code.
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * SOAP 1.1 RPC/encoded envelope: writes the request SoapObject with an xsi:type on every element
 * and reads the reply into SoapObject / SoapPrimitive / Boolean / List values.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {
    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";
    private static final String XSD = "http://www.w3.org/2001/XMLSchema";
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    /** Kept for the callers; types are always written, as the server needs them. */
    public boolean implicitTypes;

    private Object bodyOut;
    private Object response;
    private SoapFault fault;

    /**
     * The version argument is ignored, so the envelope always uses the SOAP 1.1 namespaces; ksoap2
     * keeps the version and switches the envelope and encoding namespaces for VER10 and VER12.
     */
    public SoapSerializationEnvelope(int version) {
        // only SoapEnvelope.VER11 exists
    }

    /** The call to send: a SoapObject named after the method, its properties the parameters. */
    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /** The call's return value, null before a call or when the reply has none. */
    public Object getResponse() throws SoapFault {
        if (fault != null) {
            throw fault;
        }
        return response;
    }

    @Override
    public void write(OutputStream out) throws IOException {
        SoapObject call = (SoapObject) bodyOut;
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        sb.append("<v:Envelope xmlns:v=\"").append(ENV).append("\" xmlns:c=\"").append(ENC)
                .append("\" xmlns:d=\"").append(XSD).append("\" xmlns:i=\"").append(XSI).append("\">")
                .append("<v:Header/><v:Body>");
        sb.append("<n0:").append(call.name).append(" xmlns:n0=\"").append(escape(call.namespace))
                .append("\" v:encodingStyle=\"").append(ENC).append("\">");
        writeProperties(sb, call, call.namespace);
        sb.append("</n0:").append(call.name).append("></v:Body></v:Envelope>");
        out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void writeProperties(StringBuilder sb, SoapObject object, String callNamespace) {
        for (int i = 0; i < object.propertyNames.size(); i++) {
            String name = object.propertyNames.get(i);
            Object value = object.propertyValues.get(i);
            sb.append('<').append(name);
            if (value == null) {
                sb.append(" i:nil=\"true\"/>");
                continue;
            }
            if (value instanceof String) {
                sb.append(" i:type=\"d:string\">").append(escape((String) value));
            } else if (value instanceof Integer) {
                sb.append(" i:type=\"d:int\">").append(value);
            } else if (value instanceof Boolean) {
                sb.append(" i:type=\"d:boolean\">").append(value);
            } else if (value instanceof SoapPrimitive) {
                SoapPrimitive primitive = (SoapPrimitive) value;
                appendType(sb, primitive.namespace, primitive.name, callNamespace);
                sb.append('>').append(escape(primitive.value));
            } else if (value instanceof SoapObject) {
                SoapObject child = (SoapObject) value;
                appendType(sb, child.namespace, child.name, callNamespace);
                sb.append('>');
                writeProperties(sb, child, callNamespace);
            } else {
                throw new IllegalArgumentException("Cannot serialize " + value.getClass().getName());
            }
            sb.append("</").append(name).append('>');
        }
    }

    /** Appends i:type, declaring a prefix on the element when the namespace has none yet. */
    private static void appendType(StringBuilder sb, String namespace, String type, String callNamespace) {
        String prefix;
        if (namespace == null || namespace.isEmpty()) {
            prefix = null;
        } else if (ENC.equals(namespace)) {
            prefix = "c";
        } else if (XSD.equals(namespace)) {
            prefix = "d";
        } else if (namespace.equals(callNamespace)) {
            prefix = "n0";
        } else {
            prefix = "n1";
            sb.append(" xmlns:n1=\"").append(escape(namespace)).append('"');
        }
        sb.append(" i:type=\"").append(prefix == null ? "" : prefix + ":").append(type).append('"');
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    @Override
    public void parse(InputStream in) throws IOException, XmlPullParserException {
        response = null;
        fault = null;
        Element root;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            root = factory.newDocumentBuilder().parse(in).getDocumentElement();
        } catch (SAXException | ParserConfigurationException e) {
            throw new XmlPullParserException(e.getMessage());
        }
        Element body = null;
        if (isEnv(root, "Envelope")) {
            for (Element child : childElements(root)) {
                if (isEnv(child, "Body")) {
                    body = child;
                }
            }
        }
        if (body == null) {
            throw new XmlPullParserException("Not a SOAP envelope: " + root.getTagName());
        }
        List<Element> bodyChildren = childElements(body);
        if (bodyChildren.isEmpty()) {
            return;
        }
        Element first = bodyChildren.get(0);
        if (isEnv(first, "Fault")) {
            // Only faultcode and faultstring are read; ksoap2's SoapFault also holds faultactor
            // and detail.
            fault = new SoapFault(childText(first, "faultcode"), childText(first, "faultstring"));
        } else {
            List<Element> values = childElements(first);
            if (!values.isEmpty()) {
                // Only the first value of the reply element becomes the response; ksoap2's
                // getResponse returns a Vector of all values when the reply has several.
                response = read(values.get(0));
            }
        }
    }

    private static Object read(Element e) {
        String nil = e.getAttributeNS(XSI, "nil");
        if ("true".equals(nil) || "1".equals(nil)) {
            return null;
        }
        String type = e.getAttributeNS(XSI, "type");
        String typeNamespace = null;
        String typeName = null;
        if (!type.isEmpty()) {
            int colon = type.indexOf(':');
            typeNamespace = e.lookupNamespaceURI(colon < 0 ? null : type.substring(0, colon));
            typeName = type.substring(colon + 1);
        }
        List<Element> children = childElements(e);
        if ("Array".equals(typeName) || e.hasAttributeNS(ENC, "arrayType")) {
            // Arrays come back as an ArrayList, where ksoap2 builds a Vector by default.
            List<Object> list = new ArrayList<>();
            for (Element child : children) {
                list.add(read(child));
            }
            return list;
        }
        if (XSD.equals(typeNamespace) && "boolean".equals(typeName)) {
            String text = e.getTextContent().trim();
            return "true".equals(text) || "1".equals(text);
        }
        if (XSD.equals(typeNamespace) || ENC.equals(typeNamespace) || (typeName == null && children.isEmpty())) {
            return new SoapPrimitive(typeNamespace, typeName, e.getTextContent());
        }
        SoapObject object = typeName == null
                ? new SoapObject(e.getNamespaceURI(), e.getLocalName())
                : new SoapObject(typeNamespace, typeName);
        for (Element child : children) {
            object.addProperty(child.getLocalName(), read(child));
        }
        return object;
    }

    private static boolean isEnv(Element e, String localName) {
        return ENV.equals(e.getNamespaceURI()) && localName.equals(e.getLocalName());
    }

    private static List<Element> childElements(Element parent) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                list.add((Element) n);
            }
        }
        return list;
    }

    private static String childText(Element parent, String localName) {
        for (Element child : childElements(parent)) {
            if (localName.equals(child.getLocalName())) {
                return child.getTextContent();
            }
        }
        return null;
    }
}
