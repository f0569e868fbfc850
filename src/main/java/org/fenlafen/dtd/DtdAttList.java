/*
 * Holds one <!ATTLIST declaration as raw text and reads its parts on demand with one composite
 * regular expression. Each getter re-runs the pattern on the stored text and returns a fixed
 * capturing group, which needs no check because the constructor already found a match in the same
 * unchanging text.
 */
package org.fenlafen.dtd;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DtdAttList {
	/**
	 * Allows hyphens only between word characters, e.g. xml-lang; ':' and '.' are not accepted.
	 */
	public static String ATTRIBUTE_NAME = "(\\w([\\w\\-]*\\w)*)";

	/**
	 * One enum value, which may hold inner spaces, e.g. "big red", but never '|', '(' or ')'.
	 */
	public static String NAME_WITH_SPACE = "([\\S&&[^\\|\\(\\)]]{1,2}|[\\S&&[^\\|\\(\\)]][\\s\\S&&[^\\|\\(\\)]]+[\\S&&[^\\|\\(\\)]])";

	public static String TYPE_ENUM = "\\(\\s*" + NAME_WITH_SPACE + "(\\s*\\|\\s*" + NAME_WITH_SPACE + ")*\\s*\\)";

	public static String CDATA = "CDATA";

	public static String ID = "ID";

	public static String IDREF = "IDREF";

	public static String IDREFS = "IDREFS";

	public static String NMTOKEN = "NMTOKEN";

	public static String NMTOKENS = "NMTOKENS";

	public static String ENTITY = "ENTITY";

	public static String ENTITIES = "ENTITIES";

	public static String NOTATION = "NOTATION";

	/**
	 * Group 5. For "IDREF #IMPLIED" the ID branch matches first, the following \s+ fails on 'R',
	 * and backtracking retries with IDREF.
	 */
	public static String ATTRIBUTE_TYPE = "("+CDATA+"|"+ID+"|"+IDREF+"|"+IDREFS+"|"+NMTOKEN+"|"+NMTOKENS+
			"|"+ENTITY+"|"+ENTITIES+"|"+NOTATION+"|"+TYPE_ENUM+")";

	/**
	 * Greedy, so it runs to the last quote before '>'. The quotes may hold nothing.
	 */
	public static String OPEN_VALUE = "\"[\\s\\S]*\"";

	public static String FIXED_VALUE = "#FIXED\\s+"+OPEN_VALUE;

	public static String REQUIRED_VALUE = "#REQUIRED";

	public static String IMPLIED_VALUE = "#IMPLIED";

	/**
	 * Group 9; quotes and any #FIXED keyword stay in the returned text.
	 */
	public static String DEVAULT_VALUE = "("+OPEN_VALUE+"|"+REQUIRED_VALUE+"|"+IMPLIED_VALUE+"|"+FIXED_VALUE+")";

	public static String ATTLIST = "ATTLIST";

	/**
	 * Groups: 1-2 element name, 3-4 attribute name, 5 type, 6-8 enum values, 9 default.
	 */
	public static String ATTLIST_PATTERN = "<!"+ATTLIST+"\\s+"+DtdElement.NAME+"\\s+"+ATTRIBUTE_NAME+"\\s+"+ATTRIBUTE_TYPE+
			"\\s+"+DEVAULT_VALUE+">";

	private String string = null;

	public static Pattern attlistPattern = Pattern.compile(ATTLIST_PATTERN);

	public boolean isTypeID() {
		return ID.equals(getAttributeType());
	}

	public boolean isTypeIDREF() {
		return IDREF.equals(getAttributeType());
	}

	public boolean isTypeIDREFS() {
		return IDREFS.equals(getAttributeType());
	}

	public boolean isTypeNMTOKEN() {
		return NMTOKEN.equals(getAttributeType());
	}

	public boolean isTypeNMTOKENS() {
		return NMTOKENS.equals(getAttributeType());
	}

	public boolean isTypeENTITY() {
		return ENTITY.equals(getAttributeType());
	}

	public boolean isTypeENTITIES() {
		return ENTITIES.equals(getAttributeType());
	}

	public boolean isTypeNOTATION() {
		return NOTATION.equals(getAttributeType());
	}

	public boolean isTypeCDATA() {
		return CDATA.equals(getAttributeType());
	}

	public boolean isTypeENUM() {
		// Enum types come back with their parentheses, e.g. "(yes | no)".
		return getAttributeType().startsWith("(");
	}

	public DtdAttList(String attlist)  {
		Matcher match = attlistPattern.matcher(attlist);
		// find accepts text around the declaration, and the whole string is kept.
		if(match.find()) {
			string = attlist;
		} else {
			throw new IllegalArgumentException("Provided string is not a valid DTD Attribute List : "+attlist);
		}
	}

	public String getAttributeName(){
		// group 3 is the attribute name; groups 1 and 2 belong to the element name
		Matcher match = attlistPattern.matcher(string);
		match.find();
		return match.group(3);
	}

	public String getElementName() {
		Matcher match = attlistPattern.matcher(string);
		match.find();
		return match.group(1);
	}

	public String getAttributeType() {
		Matcher match = attlistPattern.matcher(string);
		match.find();
		return match.group(5);
	}

	public String getAttributeDefaultValue() {
		Matcher match = attlistPattern.matcher(string);
		match.find();
		return match.group(9);
	}

}
