/*
 * Tests XmlToJson under Robolectric, since the converter gets its parser from Android's Xml class.
 * The cases cover leaf text, repeated siblings becoming an array, nested and self-closing
 * elements, and replies that are not well-formed XML.
 */
package com.alririx.dzcl.common.utils;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmlToJsonTest {

    @Test
    public void singleValuesAndRepeatedSiblings() throws Exception {
        JSONObject f = XmlToJson.convertXml2Json("<?xml version=\"1.0\"?>\n<Function><Cmd>3014</Cmd>"
                + "<Status>0</Status><Status>2</Status></Function>").getJSONObject("Function");
        // Cmd is stored as the string "3014", and getInt converts it, because every leaf is kept
        // as text.
        assertEquals(3014, f.getInt("Cmd"));
        // The second Status is index 1 of the accumulated array and holds "2".
        assertEquals(2, f.getJSONArray("Status").getInt(1));
    }

    @Test
    public void nestedElementsAndEmptyOnes() throws Exception {
        JSONObject file = XmlToJson.convertXml2Json("<LIST><ALLFile><File><NAME>a.MP4</NAME><SIZE/></File></ALLFile></LIST>")
                .getJSONObject("LIST").getJSONObject("ALLFile").getJSONObject("File");
        assertEquals("a.MP4", file.getString("NAME"));
        // <SIZE/> has no children and no text, so it becomes the empty string.
        assertEquals("", file.getString("SIZE"));
    }

    @Test
    public void replyThatIsNotXmlGivesAnEmptyObject() {
        assertEquals(0, XmlToJson.convertXml2Json("404 Not Found").length());
        // The unclosed root reaches END_DOCUMENT inside readElement, and the resulting exception
        // empties the whole result rather than leaving a partial one.
        assertEquals(0, XmlToJson.convertXml2Json("<Function><Status>0</Status>").length());
    }
}
