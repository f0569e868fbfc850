/*
 * Writes models as UTF-8 XML against library.dtd and checks escaping, CDATA output, child order
 * from the DTD, null values, and failure for a class without @TagInstance.
 */
package org.fenlafen;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Date;

import org.fenlafen.Model.Book;
import org.fenlafen.Model.Library;
import org.fenlafen.dtd.DefaultDtdModel;
import org.fenlafen.dtd.DtdModel;
import org.junit.Test;

public class WriteXmlTest
{
    /**
     * withCData puts element text in CDATA sections instead of escaping it.
     */
    static String write(Object model, boolean withCData) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FenlafenModelToXml.writeXmlFromModel(out, model, new DefaultDtdModel("/library.dtd"), withCData);
        return out.toString("UTF-8");
    }

    @Test
    public void writesModelEscapedAndInCdata() throws Exception
    {
        Library lib = new Library();
        lib.setName("Zo\u00eb \"&\" B");
        lib.setOpened(new Date());
        lib.setYear(2001);
        lib.addTag("<x>");
        Book book = new Book();
        book.setTitle("a]]>b");
        lib.addBook(book);

        String escaped = write(lib, false);
        // Nothing is written before the root element.
        assertTrue(escaped, escaped.startsWith("<library ") && escaped.endsWith("</library>"));
        assertTrue(escaped, escaped.contains(" name=\"Zo\u00eb &quot;&amp;&quot; B\""));
        // price was never set, so the double default 0.0 is written.
        assertTrue(escaped, escaped.contains("<book><title>a]]&gt;b</title><price>0.0</price></book>"));
        assertTrue(escaped, escaped.contains("<tag>&lt;x&gt;</tag>"));

        String cdata = write(lib, true);
        // "]]>" cannot appear inside a CDATA section, so the text is split after "]]" into two
        // sections.
        assertTrue(cdata, cdata.contains("<title><![CDATA[a]]]]><![CDATA[>b]]></title>"));
        assertTrue(cdata, cdata.contains("<tag><![CDATA[<x>]]></tag>"));
    }

    @Test
    public void writesChildrenInDtdOrder() throws Exception
    {
        Library lib = new Library();
        lib.setYear(1999);
        lib.addTag("t");
        Book book = new Book();
        book.setTitle("A");
        lib.addBook(book);
        lib.addBook(book);

        String xml = write(lib, false);
        // Children are set as year, tag, book but written in the DTD order year, address, book,
        // tag. The null address is left out, and the book added twice is written twice.
        assertTrue(xml, xml.endsWith("><year>1999</year><book><title>A</title><price>0.0</price></book>"
            + "<book><title>A</title><price>0.0</price></book><tag>t</tag></library>"));
    }

    @Test
    public void unsetAttributeAndElementAreWrittenWithoutException() throws Exception
    {
        Library lib = new Library();
        lib.setName("n");
        lib.setBooks(null);
        lib.setTags(null);

        String xml = write(lib, false);
        // Null lists and an unset year give no elements and throw nothing.
        assertTrue(xml, xml.contains(" name=\"n\"") && !xml.contains("<year>"));
    }

    @Test
    public void classWithoutTagInstanceFails()
    {
        // A String has no @TagInstance, so writing it fails.
        assertThrows(FenlafenException.class, () -> write("text", false));
    }
}
