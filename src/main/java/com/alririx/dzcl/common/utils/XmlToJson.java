/*
 * Turns an XML reply into a JSONObject by walking it with a pull parser. convertXml2Json skips to
 * the first start tag and stores that element under its name, and readElement recurses into each
 * child until the matching end tag. Any parser, I/O or JSON error, including an element that is
 * never closed, yields an empty object instead of an exception.
 */
package com.alririx.dzcl.common.utils;

import android.util.Xml;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;

/**
 * 把记录仪返回的 XML 转成 JSON：根元素为键，同名的兄弟元素成为 JSONArray，单个的为值，
 * 没有子元素的元素取其文本。不是 XML 的回复得到空的 JSONObject。
 */
public class XmlToJson {

    public static JSONObject convertXml2Json(String xml) {
        JSONObject json = new JSONObject();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            int type = parser.next();
            // Skips the XML declaration and anything else before the root; input with no element
            // at all reaches END_DOCUMENT and returns the empty object.
            while (type != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
                type = parser.next();
            }
            if (type == XmlPullParser.START_TAG) {
                json.put(parser.getName(), readElement(parser));
            }
        } catch (XmlPullParserException | IOException | JSONException e) {
            return new JSONObject();
        }
        return json;
    }

    private static Object readElement(XmlPullParser parser) throws XmlPullParserException, IOException, JSONException {
        JSONObject children = new JSONObject();
        StringBuilder text = new StringBuilder();
        int type;
        while ((type = parser.next()) != XmlPullParser.END_TAG) {
            if (type == XmlPullParser.START_TAG) {
                // accumulate turns a second child with the same name into a JSONArray, e.g. two
                // Status children give ["0","2"].
                children.accumulate(parser.getName(), readElement(parser));
            } else if (type == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (type == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unclosed element");
            }
        }
        // An element with children returns the object and drops its loose text; a leaf returns its
        // trimmed text, so <SIZE/> gives "".
        return children.length() > 0 ? children : text.toString().trim();
    }
}
