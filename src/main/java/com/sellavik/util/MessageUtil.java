/*
 * Turns the XML that WeChat posts into a flat map of element names to text, and builds the XML of
 * a passive text reply; both public parseXml methods feed the private one.
 */
package com.sellavik.util;

import com.sellavik.model.req.TextMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads and writes the XML of WeChat's message pushes and passive replies.
 */
public class MessageUtil {

    /**
     * The child elements of the request body's {@code <xml>}, by name.
     */
    public static Map<String, String> parseXml(HttpServletRequest request) throws Exception {
        try (InputStream in = request.getInputStream()) {
            // The request stream is closed after parsing, so the body cannot be read again.
            return parseXml(new InputSource(in));
        }
    }

    public static Map<String, String> parseXml(String xml) throws Exception {
        return parseXml(new InputSource(new StringReader(xml)));
    }

    private static Map<String, String> parseXml(InputSource source) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // A document with a DOCTYPE declaration makes parse throw.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        NodeList nodes = factory.newDocumentBuilder().parse(source).getDocumentElement().getChildNodes();
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            // Only element children are kept, so whitespace between them is skipped:
            // <xml><MsgType>text</MsgType><Content>hi</Content></xml> gives {MsgType=text,
            // Content=hi}. A repeated name keeps the last value, and nested elements collapse into
            // their text.
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                map.put(node.getNodeName(), node.getTextContent());
            }
        }
        return map;
    }

    /**
     * WeChat's passive text reply.
     */
    public static String messageToXml(TextMessage message) {
        // CreateTime is written bare and the other fields inside CDATA; a null field appears as
        // the text null.
        return "<xml>"
                + "<ToUserName><![CDATA[" + message.getToUserName() + "]]></ToUserName>"
                + "<FromUserName><![CDATA[" + message.getFromUserName() + "]]></FromUserName>"
                + "<CreateTime>" + message.getCreateTime() + "</CreateTime>"
                + "<MsgType><![CDATA[" + message.getMsgType() + "]]></MsgType>"
                + "<Content><![CDATA[" + message.getContent() + "]]></Content>"
                + "</xml>";
    }
}
