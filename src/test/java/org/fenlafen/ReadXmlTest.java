/*
 * Reads XML strings into the model and checks mapped values, recursion through a class that holds
 * its own kind, failing root classes, skipped bad text and absent setters, joined text, unmapped
 * elements, a dropped instance and a reused handler.
 */
package org.fenlafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Arrays;

import javax.xml.parsers.SAXParserFactory;

import org.fenlafen.Model.Book;
import org.fenlafen.Model.Library;
import org.fenlafen.Model.Node;
import org.fenlafen.Model.Shape;
import org.fenlafen.structure.CloseInstanceRule;
import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ReadXmlTest
{
    /**
     * Each call makes a new non-validating parser, and the caller passes the handler so a test can
     * reuse it or give it its own rules.
     */
    static Object read(FenlafenSAXHandler handler, String xml) throws Exception
    {
        SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(xml)), handler);
        return handler.getRootObject();
    }

    static Library read(String xml) throws Exception
    {
        return (Library) read(new FenlafenSAXHandler(new AnnotationRuleBuilder(Library.class)), xml);
    }

    @Test
    public void readsDocumentIntoModel() throws Exception
    {
        // The newlines and spaces between children must not disturb the mapping.
        Library lib = read("<library name='City' opened='2020-03-04' rooms='7'>\n <year>1999</year>\n"
            + " <address city='Delft'/>\n <book><title>A</title><price>2.5</price></book>\n"
            + " <book><title>B</title></book>\n <tag>x</tag><tag>y</tag>\n</library>");
        assertEquals("City", lib.getName());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2020-03-04"), lib.getOpened());
        assertEquals(7, lib.getRooms());
        assertEquals(Integer.valueOf(1999), lib.getYear());
        assertEquals("Delft", lib.getAddress().getCity());
        assertEquals(2, lib.getBooks().size());
        Book first = lib.getBooks().get(0);
        assertEquals("A", first.getTitle());
        assertEquals(2.5, first.getPrice(), 0);
        // The book's parent reference is the root Library instance itself.
        assertSame(lib, first.getLibrary());
        assertEquals("B", lib.getBooks().get(1).getTitle());
        assertEquals(Arrays.asList("x", "y"), lib.getTags());
    }

    @Test
    public void readsModelThatHoldsItsOwnClass() throws Exception
    {
        // Nodes three deep are all built from the one "../node/node" rule set, since each path is
        // relative to the enclosing node tag.
        Node root = (Node) read(new FenlafenSAXHandler(new AnnotationRuleBuilder(Node.class)),
            "<node id='1'><node id='2'><node id='3'/></node><node id='4'/></node>");
        assertEquals(1, root.getId());
        assertEquals(2, root.getChildren().size());
        assertEquals(2, root.getChildren().get(0).getId());
        assertEquals(3, root.getChildren().get(0).getChildren().get(0).getId());
        assertEquals(4, root.getChildren().get(1).getId());
    }

    @Test
    public void rootClassThatCannotBeUsedFails() throws Exception
    {
        // String has no @TagInstance, so building the rules fails at once, while Shape's rules
        // build and only the parse fails.
        assertThrows(FenlafenException.class, () -> new AnnotationRuleBuilder(String.class));
        FenlafenSAXHandler handler = new FenlafenSAXHandler(new AnnotationRuleBuilder(Shape.class));
        assertThrows(SAXException.class, () -> read(handler, "<shape/>"));
    }

    @Test
    public void unconvertibleTextAndMissingSetterAreSkipped() throws Exception
    {
        // Each bad value is skipped and the default stays: rooms "many" gives 0, opened "soon"
        // fails yyyy-MM-dd, 19x9 leaves year null, empty Character texts leave floor and wing null
        // and add no door, and country BE has no setter, so NL remains.
        Library lib = read("<library rooms='many' opened='soon'><year>19x9</year>"
            + "<address city='Delft' floor=''><wing></wing><door/><country>BE</country></address>"
            + "<book><price>cheap</price><title>A</title></book></library>");
        assertEquals(0, lib.getRooms());
        assertNull(lib.getOpened());
        assertNull(lib.getYear());
        assertEquals("Delft", lib.getAddress().getCity());
        assertEquals("NL", lib.getAddress().getCountry());
        assertNull(lib.getAddress().getFloor());
        assertNull(lib.getAddress().getWing());
        assertEquals(0, lib.getAddress().getDoors().size());
        // The price that cannot be parsed does not stop the title after it.
        assertEquals(0, lib.getBooks().get(0).getPrice(), 0);
        assertEquals("A", lib.getBooks().get(0).getTitle());
    }

    @Test
    public void joinsTextThatTheParserSplits() throws Exception
    {
        // The entity and the CDATA sections reach the handler in pieces. It must join them and
        // trim only the ends: " Tom & Jerry " gives "Tom & Jerry", and the inner spaces of " and "
        // stay.
        Library lib = read("<library><book><title> Tom &amp; Jerry </title></book>"
            + "<book><title><![CDATA[A <b>]]> and <![CDATA[c]]></title></book></library>");
        assertEquals("Tom & Jerry", lib.getBooks().get(0).getTitle());
        assertEquals("A <b> and c", lib.getBooks().get(1).getTitle());
    }

    @Test
    public void unmappedElementDoesNotCloseTheInstanceAroundIt() throws Exception
    {
        // note has no rule, yet the price after it must still reach the one book.
        Library lib = read("<library><book><title>X</title><note>n</note><price>3.5</price></book></library>");
        assertEquals(1, lib.getBooks().size());
        assertEquals(3.5, lib.getBooks().get(0).getPrice(), 0);
    }

    @Test
    public void instanceWithoutCloseRuleIsDroppedAtItsEndTag() throws Exception
    {
        // With no close rules the address is never handed to the library, yet the year after it
        // still lands on the library.
        Library lib = (Library) read(new FenlafenSAXHandler(new AnnotationRuleBuilder(Library.class) {
            public CloseInstanceRule[] getCloseInstanceRule(String[] paths) { return new CloseInstanceRule[0]; }
        }), "<library><address city='Delft'/><year>1999</year></library>");
        assertNull(lib.getAddress());
        assertEquals(Integer.valueOf(1999), lib.getYear());
    }

    @Test
    public void handlerUsedTwiceReturnsEachDocumentsRoot() throws Exception
    {
        FenlafenSAXHandler handler = new FenlafenSAXHandler(new AnnotationRuleBuilder(Library.class));
        read(handler, "<library name='first'/>");
        // The second read must return the second document's root and not the first one.
        assertEquals("second", ((Library) read(handler, "<library name='second'/>")).getName());
    }
}
