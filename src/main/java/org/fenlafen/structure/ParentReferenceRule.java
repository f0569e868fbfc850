package org.fenlafen.structure;

/**
 * Sets the parent instance on the property attributeName of the instance created for the element
 * that the path names.
 */
public class ParentReferenceRule extends FenlafenRule {

	private String attributeName = null;

	public ParentReferenceRule(String path, String attributeName) {
		super(path);
		this.attributeName = attributeName;
	}

	public String getAttributeName() {
		return attributeName;
	}

}
