/*
 * Shared XML helpers for parsers: the constructor builds one namespace-aware SAX reader per
 * instance, and static helpers parse a whole stream into a DOM document, pick the first element or
 * text by tag, and copy a stream so it can be logged and still parsed. Failures are printed only
 * when logging is on and turned into null or the unchanged input, so callers must check results.
 */
package com.orange.otvp;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class XmlParserBase {

    private static final String logTag = XmlParserBase.class.getSimpleName();

    /**
     * Character set that decodeUrl passes to URLDecoder.
     */
    protected String encoding = "UTF-8";
    protected SAXParserFactory saxParserFactory = null;
    protected SAXParser saxParser = null;
    protected XMLReader xmlReader = null;

    /**
     * Constructor, most initialization performed here.
     */
    public XmlParserBase() {
        saxParserFactory = SAXParserFactory.newInstance();
        // EpgXmlHandler matches localName, which a parser that is not namespace aware leaves empty.
        saxParserFactory.setNamespaceAware(true);
        try {
            saxParser = saxParserFactory.newSAXParser();
            xmlReader = saxParser.getXMLReader();
        } catch (ParserConfigurationException e) {
            // Parser creation failure is rethrown as Error, an unchecked type, so the constructor
            // needs no throws clause.
            throw new Error("Unable to create SAX parser with the given configuration", new Throwable());
        } catch (SAXException e) {
            throw new Error(e.getMessage(), new Throwable());
        }

    }

    protected static Document parseDocument(InputStream stream) {

        // Stays null if any step fails, since every exception is caught and only printed.
        Document doc = null;

        // Get a DocumentBuilderFactory
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

        try {

            DocumentBuilder db = dbf.newDocumentBuilder();

            doc = db.parse(stream);

        } catch (ParserConfigurationException pce) {
            if (AppPreferences.getInstance().isLoggingEnabled())
                pce.printStackTrace();
        } catch (SAXException se) {
            if (AppPreferences.getInstance().isLoggingEnabled())
                se.printStackTrace();
        } catch (IOException ioe) {
            if (AppPreferences.getInstance().isLoggingEnabled())
                ioe.printStackTrace();
        } catch (DOMException dome) {
            if (AppPreferences.getInstance().isLoggingEnabled())
                dome.printStackTrace();
        } catch (Exception e) {
            if (AppPreferences.getInstance().isLoggingEnabled())
                e.printStackTrace();
        }

        return doc;

    }

    protected static Element findFirstElement(Element root, String tag) {
        Element result = null;
        // A root with no children returns null without searching.
        if (root != null && root.hasChildNodes()) {
            // getElementsByTagName searches all descendants, not just children, so the first match
            // in document order is used.
            NodeList nodeList = root.getElementsByTagName(tag);
            if (nodeList != null && nodeList.getLength() > 0 && nodeList.item(0).getNodeType() == Node.ELEMENT_NODE) {
                result = (Element) (nodeList.item(0));
            }
        }
        return result;
    }

    protected static String getElementText(Element root, String tag) {

        String value = null;

        if (root != null) {
            // Takes the first descendant with this tag and returns the value of its first child;
            // for <name>abc</name> that is "abc", an element with no children gives null, and an
            // element as first child gives null too.
            NodeList nodeList = root.getElementsByTagName(tag);

            if (nodeList != null && nodeList.item(0) != null && nodeList.item(0).hasChildNodes()) {
                value = nodeList.item(0).getChildNodes().item(0).getNodeValue();
            }
        }

        return value;

    }

    protected final String decodeUrl(String url) {
        try {
            // Example: "a%20b" and "a+b" both decode to "a b"; on a decoding error the input is
            // returned unchanged.
            url = URLDecoder.decode(url, encoding);
        } catch(Exception e) {
            if (AppPreferences.getInstance().isLoggingEnabled())
                e.printStackTrace();
        }
        return url;
    }

    protected static InputStream logStream(InputStream xmlStream) {

        /*
         input stream must be copied as there is no way to reset it
         */
        final InputStreamBuffer inputStreamBuffer = new InputStreamBuffer(xmlStream);
        // Two copies from one buffer: one is read to the end for logging, the other is returned
        // unread for the parser.
        InputStream keptStream = inputStreamBuffer.openCopy();
        InputStream checkedStream = inputStreamBuffer.openCopy();

        try {
            byte[] buffer = new byte[1024];
            int len;
            // The logging copy is read to the end even when logging is off; only the Log.d call
            // depends on the setting.
            while ((len = checkedStream.read(buffer)) > 0) {
                if (AppPreferences.getInstance().isLoggingEnabled())
                    Log.d(logTag, new String(buffer, 0, len));
            }
        } catch (Exception e) {
            if (AppPreferences.getInstance().isLoggingEnabled())
                e.printStackTrace();
        }

        return keptStream;

    }

}
