/*
 * Checks that the DTD model reads the same declarations from any source, and that it splits
 * content models and attribute lists into the parts the tests need.
 */
package org.fenlafen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.fenlafen.dtd.DefaultDtdModel;
import org.fenlafen.dtd.DtdAttList;
import org.fenlafen.dtd.DtdElement;
import org.fenlafen.dtd.DtdModel;
import org.junit.Test;

public class DtdModelTest
{
    @Test
    public void loadsFromPathFileAndStream() throws Exception
    {
        DtdModel fromPath = new DefaultDtdModel("/library.dtd");
        // A relative File resolves against the working directory, so this line needs the project
        // root to be the working directory.
        DtdModel fromFile = new DefaultDtdModel(new File("src/test/resources/library.dtd"));
        DtdModel fromStream;
        try (InputStream is = getClass().getResourceAsStream("/library.dtd")) {
            fromStream = new DefaultDtdModel(is);
        }
        // All three sources must agree: 9 element declarations and 6 attribute lists.
        for (DtdModel dtd : new DtdModel[] { fromPath, fromFile, fromStream }) {
            assertEquals(9, dtd.dtdElementCount());
            assertEquals(6, dtd.dtdAttListCount());
        }
        // A name that finds no DTD throws instead of giving an empty model.
        assertThrows(FileNotFoundException.class, () -> new DefaultDtdModel("no/such.dtd"));
    }

    @Test
    public void readsElementAndAttributeListDeclarations() throws Exception
    {
        DtdModel dtd = new DefaultDtdModel("/library.dtd");

        DtdElement library = dtd.getDtdElement("library");
        assertTrue(library.isCategorySequence());
        // The sequence year, address, book, tag is the child order that WriteXmlTest expects in
        // its output.
        assertArrayEquals(new String[] { "year", "address", "book", "tag" },
            library.extractWords(library.getCategory()));
        DtdElement title = dtd.getDtdElement("title");
        assertTrue(title.isCategoryOptions());
        assertArrayEquals(new String[] { "#PCDATA", "em" }, title.extractCategoryOptions(title.getCategory()));

        // These are positions in the model's list, so editing library.dtd can move them.
        DtdAttList name = dtd.getDtdAttListAt(0);
        assertEquals("library", name.getElementName());
        assertEquals("name", name.getAttributeName());
        assertTrue(name.isTypeCDATA());
        assertEquals("#IMPLIED", name.getAttributeDefaultValue());
        DtdAttList kind = dtd.getDtdAttListAt(4);
        assertEquals("book", kind.getElementName());
        assertTrue(kind.isTypeENUM());
        // Quoted defaults keep their quotes, and the empty default at index 5 comes back as two
        // quote characters.
        assertEquals("\"novel\"", kind.getAttributeDefaultValue());
        assertEquals("\"\"", dtd.getDtdAttListAt(5).getAttributeDefaultValue());
    }
}
