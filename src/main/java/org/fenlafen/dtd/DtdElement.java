/*
 * Holds one <!ELEMENT declaration as raw text and parses its content model with regular
 * expressions built from smaller pieces. The accepted model is ANY, EMPTY, a '|' choice, or a ','
 * sequence whose items are names, #PCDATA or one level of nested choice. The extract methods split
 * a category string passed in by the caller into tokens.
 */
package org.fenlafen.dtd;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DtdElement {

	public static String NAME = "(\\w([\\w\\-]*\\w)*)";

	private static String EMPTY = "EMPTY";

	private static String ANY = "ANY";

	private static String ELEMENT = "ELEMENT";

	public static String PCDATA = "#PCDATA";

	private static String GREEDY_MARK = "[\\?\\*\\+]?";

	public static String CHILD = NAME+GREEDY_MARK;

	/**
	 * Needs at least two alternatives, e.g. "(#PCDATA|b|i)*", and allows no nested groups.
	 */
	public static String OPTIONS = "\\(\\s*("+PCDATA+"|"+CHILD+")(\\s*\\|\\s*"+CHILD+")+\\s*\\)"+GREEDY_MARK;

	/**
	 * One item is enough, so "(#PCDATA)" and "(a)" match, while "(a|b)" does not.
	 */
	public static String CHILDS = "\\(\\s*("+PCDATA+"|"+CHILD+"|"+OPTIONS+")(\\s*,\\s*("+PCDATA+"|"+CHILD+
			"|"+OPTIONS+"))*\\s*\\)" + GREEDY_MARK;

	public static String CATEGORY = "("+ANY+"|"+EMPTY+"|"+CHILDS+"|"+OPTIONS+")";

	public static String ELEMENT_PATTERN = "<!"+ELEMENT+"\\s+"+NAME+"\\s+"+CATEGORY+">";

	private static Pattern elementPattern = Pattern.compile(ELEMENT_PATTERN);

	/**
	 * Same expression as elementPattern, so group 1 is the element name.
	 */
	private static Pattern namePattern = Pattern.compile(ELEMENT_PATTERN);

	private static Pattern chidsPattern = Pattern.compile(CHILDS);

	private static Pattern optionsPattern = Pattern.compile(OPTIONS);

	private static Pattern optionExtractPattern = Pattern.compile(PCDATA+"|"+CHILD);

	private static Pattern childsExtractPattern = Pattern.compile(PCDATA+"|"+CHILD+"|"+OPTIONS);

	private String string = null;

	public DtdElement(String string) {
		Matcher match = elementPattern.matcher(string);
		if(match.find()) {
			this.string = string;
		} else {
			throw new IllegalArgumentException("Provided string is not a valid DTD Element : "+string);
		}
	}

	public String getElementName() {
		Matcher match = namePattern.matcher(string);
		match.find();
		return match.group(1);
	}

	public String getCategory() {
		// group 3 is the category; groups 1 and 2 belong to the element name
		Matcher match = elementPattern.matcher(string);
		match.find();
		return match.group(3);
	}

	public boolean isCategoryAny() {
		return getCategory().equals(ANY);
	}

	public boolean isCategoryEmpty() {
		return getCategory().equals(EMPTY);
	}

	public boolean isCategorySequence() {
		// The match is not anchored, yet a choice category like "(a|b)" still gives false, since
		// its only '(' starts no sequence.
		Matcher match = chidsPattern.matcher(getCategory());
		return match.find();
	}

	public boolean isCategoryOptions() {
		// Anchored so that the choice nested in "(a, (b|c))" is not taken for a choice category.
		Pattern optionpattern = Pattern.compile("\\A"+OPTIONS+"\\z");
		Matcher match = optionpattern.matcher(getCategory());
		return match.find();
	}

	/**
	 * Takes the first choice group in the argument, e.g. "(a+|b)*" gives [a+, b] with the group's
	 * '*' dropped; no group gives an empty array.
	 */
	public String[] extractCategoryOptions(String optionCategory) {
		ArrayList<String> arr = new ArrayList<String>();
		Matcher match = optionsPattern.matcher(optionCategory);
		if(match.find()) {
			Matcher match2 = optionExtractPattern.matcher(match.group());
			while(match2.find()) {
				arr.add(match2.group());
			}
			return arr.toArray(new String[arr.size()]);
		}
		return new String[0];
	}

	public Object[] extractCategorySequence(String sequence) {
		ArrayList<Object> arr = new ArrayList<Object>();
		Matcher match = chidsPattern.matcher(sequence);
		if(match.find())  {
			Matcher match2 = childsExtractPattern.matcher(match.group());
			while(match2.find()) {
				String token = match2.group();
				if(token.startsWith("(")) {
					// A nested choice becomes a String[]: "(head, (p|div)*, foot?)" gives [head,
					// [p, div], foot?].
					arr.add(extractCategoryOptions(match2.group()));
				} else {
					arr.add(match2.group());
				}
			}
			return arr.toArray(new Object[arr.size()]);
		}
		return new Object[0];
	}

	public String[] extractWords(String sequence) {
		ArrayList<String> arr = new ArrayList<String>();
		// '#' is not a word character, so "(#PCDATA|b)" gives [PCDATA, b].
		Pattern wordPattern = Pattern.compile(NAME);
		Matcher match = wordPattern.matcher(sequence);
		while(match.find()) {
			arr.add(match.group());
		}
		return arr.toArray(new String[arr.size()]);
	}


}
