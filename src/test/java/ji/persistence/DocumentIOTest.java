/*
 * Checks that documents saved through CorrespondenceResponse or read through DocumentIO's XML
 * parser come back with the same ids, values and structure. They must also flag or refuse bad
 * input. Each test builds its input in one of two ways: it saves a document into a byte buffer, or
 * it turns a literal string into a stream with the in helper. It then loads that input into a
 * fresh node.
 */
package ji.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import ji.conversation.Question;
import ji.conversation.model.Conversation;
import ji.conversation.model.CorrespondenceResponse;
import ji.parser.xml.XmlNode;

/** Reading and writing persistent documents through the XML parser. */
class DocumentIOTest {
    /**
     * Encodes the literal as UTF-8, so the parser sees exactly the characters written in the test.
     */
    private static ByteArrayInputStream in(String xml) {
        return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void savedTextWithMarkupAndAccentsReadsBackUnchanged() throws Exception {
        // The text holds every character XML must escape in content or attributes, plus two
        // non-ASCII characters, so both escaping and encoding must survive the round trip.
        String text = "a < b & \"c\" > d, caf\u00e9 \u20ac";
        CorrespondenceResponse doc = new CorrespondenceResponse("7");
        doc.setResponseValue("note", text);
        doc.getResponseData().setAction("display");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        doc.save(out);

        // Loads into a document created with id "x", so the "7" asserted below can only have come
        // from the saved stream.
        CorrespondenceResponse read = (CorrespondenceResponse) new CorrespondenceResponse("x")
            .load(new ByteArrayInputStream(out.toByteArray()), null);
        assertTrue(read.isLoaded(), "the DOCTYPE the document names must not be fetched");
        assertEquals("7", read.getId());
        assertEquals(text, read.getValue("note"));
        assertEquals("display", read.getResponseData().getAction());
    }

    @Test
    void savedTextOutsideTheBasicPlaneReadsBack() throws Exception {
        // The surrogate pair is one character outside the Basic Multilingual Plane, so the save
        // and load path must keep both UTF-16 units together.
        String text = "smile \uD83D\uDE00";
        CorrespondenceResponse doc = new CorrespondenceResponse("8");
        doc.setResponseValue("note", text);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        doc.save(out);
        CorrespondenceResponse read = (CorrespondenceResponse) new CorrespondenceResponse("x")
            .load(new ByteArrayInputStream(out.toByteArray()), null);
        assertEquals(text, read.getValue("note"));
    }

    @Test
    void textBrokenByEntitiesArrivesWhole() throws Exception {
        // Two entity references interrupt the text of b; the assertion needs the decoded pieces
        // joined into one string.
        XmlNode root = DocumentIO.loadInto(new XmlNode("a"), in("<a><b>x &amp; y &lt; z</b></a>"), null);
        assertEquals("x & y < z", root.getChildText("b"));
    }

    @Test
    void malformedOrForeignDocumentsAreRejected() throws Exception {
        // The unclosed questionResponse makes the XML not well-formed; load reports this through
        // isDirtyOrFailed instead of throwing.
        CorrespondenceResponse read = (CorrespondenceResponse) new CorrespondenceResponse("x")
            .load(in("<Correspondence><questionResponse></Correspondence>"), null);
        assertTrue(read.isDirtyOrFailed());
        // A document whose root is conversation, loaded into a node named styles, is refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
            () -> DocumentIO.loadInto(new XmlNode("styles"), in("<conversation/>"), null));
    }

    @Test
    void parsedNodesTakeTheClassesTheirParentsName() throws Exception {
        // Two questionGroup elements must yield two pages numbered from 1, and the second question
        // must be found by id with its label attribute.
        Conversation c = (Conversation) new Conversation("q").load(in(
            "<conversation id=\"q\"><questionGroup><question id=\"q1\">One</question></questionGroup>"
            + "<questionGroup><question id=\"q2\" label=\"Two:\">Two</question></questionGroup></conversation>"), null);
        Question q = c.getReference("q2");
        assertEquals("Two:", q.getLabel(null));
        assertEquals(2, c.getPageCount());
        assertEquals(1, c.getPage(1).getNumber());
    }
}
