/*
 * Checks how the handler reports parser problems: a fatal error is recorded once and ends the
 * parse, and validation errors end it unless stop-on-error is turned off.
 */
package org.fenlafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.fenlafen.Model.Library;
import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ParserProblemsTest
{
    @Test
    public void malformedDocumentStopsWithFatalError() throws Exception
    {
        FenlafenSAXHandler handler = new FenlafenSAXHandler(new AnnotationRuleBuilder(Library.class));
        // The book end tag is missing, so the document is not well-formed.
        assertThrows(SAXException.class, () -> ReadXmlTest.read(handler, "<library><book></library>"));
        assertEquals(1, handler.getFatals().size());
    }

    @Test
    public void validationErrorsStopOrAreRecorded() throws Exception
    {
        // The internal DTD declares library EMPTY and declares neither name nor year, so a
        // validating parse finds several errors.
        String xml = "<!DOCTYPE library [<!ELEMENT library EMPTY>]><library name='x'><year>5</year></library>";
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setValidating(true);
        SAXParser parser = factory.newSAXParser();
        FenlafenSAXHandler handler = new FenlafenSAXHandler(new AnnotationRuleBuilder(Library.class));

        assertThrows(SAXException.class, () -> parser.parse(new InputSource(new StringReader(xml)), handler));
        assertEquals(1, handler.getErrors().size());

        // With stopping off, the parse runs to the end and still maps year.
        handler.setStopOnError(false);
        parser.parse(new InputSource(new StringReader(xml)), handler);
        assertTrue(handler.getErrors().size() > 1);
        assertEquals(Integer.valueOf(5), ((Library) handler.getRootObject()).getYear());
    }
}
