/*
 * Query contract for a parsed DTD: attribute-list and element declarations as lists, by index, by
 * count, and elements by name.
 */
package org.fenlafen.dtd;

import java.util.ArrayList;

/**
 * Defines a DTD Data Model.
 */
public interface DtdModel {

	ArrayList<DtdAttList> getDtdAttLists();

	ArrayList<DtdElement> getDtdElements();

	int dtdAttListCount();

	int dtdElementCount();

	DtdAttList getDtdAttListAt(int idx);

	DtdElement getDtdElementAt(int idx);

	DtdElement getDtdElement(String name);

}
