/*
 * Loads a DTD from a classpath resource, file or stream and cuts its text into <!ATTLIST and
 * <!ELEMENT declarations with one regular expression, keeping each as a DtdAttList or DtdElement
 * in input order. Afterwards the two lists are plain mutable state that the getters expose
 * directly and that the setters, add and remove methods change.
 */
package org.fenlafen.dtd;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A default implementation of the DtdModel
 */
public class DefaultDtdModel implements DtdModel {
	/**
	 * Runs from <!ATTLIST or <!ELEMENT to the first '>' after it, across lines if needed, so the
	 * body itself holds no '>'.
	 */
	public static String DTD_PATTERN = "<!(ATTLIST|ELEMENT)\\s+[\\S\\s&&[^>]]+>";

	public static Pattern pattern = Pattern.compile(DTD_PATTERN);

	private ArrayList<DtdAttList> dtdAttLists = new ArrayList<DtdAttList>();

	private ArrayList<DtdElement> dtdElements = new ArrayList<DtdElement>();


	/**
	 * Tries a classpath resource relative to this package (or the classpath root when the path
	 * starts with '/'), then a file path; if neither is found it throws FileNotFoundException with
	 * the path.
	 */
	public DefaultDtdModel(String path) throws IOException {
		InputStream is = DefaultDtdModel.class.getResourceAsStream(path);
		if(is == null) {
			File file = new File(path);
			if(file.exists()) {
				is = new FileInputStream(file);
			}
		}
		if(is != null) {
			try {
				parseIn(is);
			} finally {
				is.close();
			}
		} else {
			throw new FileNotFoundException(path);
		}
	}

	public DefaultDtdModel(File file)  throws IOException{
		FileInputStream fis = new FileInputStream(file);
		try {
			parseIn(fis);
		} finally {
			fis.close();
		}
	}

	/**
	 * The stream is left open for the caller to close.
	 */
	public DefaultDtdModel(InputStream inputStream)  throws IOException{
		parseIn(inputStream);
	}

	/**
	 * Reads in 200-byte chunks until read returns -1, then decodes the bytes with the platform
	 * default charset.
	 */
	private void parseIn(InputStream inputStream)  throws IOException {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[200];
		int size = 0;
		while(size >= 0 ) {
			size = inputStream.read(buffer);
			if(size > 0) {
				baos.write(buffer, 0, size);
			}
		}
		String data = new String(baos.toByteArray());
		Matcher match = pattern.matcher(data);
		String tag;
		while(match.find()) {
			tag = match.group();
			if (tag.startsWith("<!ATTLIST")) {
				// A declaration these constructors reject throws IllegalArgumentException out of
				// the model's constructor.
				dtdAttLists.add(new DtdAttList(tag));
			} else {
				dtdElements.add(new DtdElement(tag));
			}
		}
	}

	@Override
	public ArrayList<DtdAttList> getDtdAttLists() {
		// The live list, not a copy.
		return dtdAttLists;
	}

	public void setDtdAttLists(ArrayList<DtdAttList> dtdAttLists) {
		this.dtdAttLists = dtdAttLists;
	}

	@Override
	public ArrayList<DtdElement> getDtdElements() {
		return dtdElements;
	}

	public void setDtdElements(ArrayList<DtdElement> dtdElements) {
		this.dtdElements = dtdElements;
	}

	public void addDtdAttList(DtdAttList dtdAttList) {
		this.dtdAttLists.add(dtdAttList);
	}

	public void addDtdElement(DtdElement dtdElement) {
		this.dtdElements.add(dtdElement);
	}

	public void removeDtdAttList(DtdAttList dtdAttList) {
		this.dtdAttLists.remove(dtdAttList);
	}

	public void removeDtdElement(DtdElement dtdElement) {
		this.dtdElements.remove(dtdElement);
	}

	@Override
	public int dtdAttListCount() {
		return dtdAttLists.size();
	}

	@Override
	public int dtdElementCount() {
		return dtdElements.size();
	}

	@Override
	public DtdAttList getDtdAttListAt(int idx) {
		return dtdAttLists.get(idx);
	}

	@Override
	public DtdElement getDtdElementAt(int idx) {
		return dtdElements.get(idx);
	}

	@Override
	public DtdElement getDtdElement(String name) {
		// The first match in input order wins; an unknown or null name gives null.
		for(DtdElement element : dtdElements) {
			if(element.getElementName().equals(name)) {
				return  element;
			}
		}
		return null;
	}
}
