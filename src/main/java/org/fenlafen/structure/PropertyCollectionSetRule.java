package org.fenlafen.structure;

/**
 * Calls methodName with the text of each element that the path names. A Date value is parsed with
 * dateFormat.
 */
public class PropertyCollectionSetRule extends FenlafenRule {

	private String methodName = null;
	private String dateFormat = null;

	public PropertyCollectionSetRule(String path, String methodName, String dateFormat) {
		super(path);
		this.methodName = methodName;
		this.dateFormat = dateFormat;
	}

	public String getMethodName() {
		return methodName;
	}

	public String getDateFormat() {
		return dateFormat;
	}

}
