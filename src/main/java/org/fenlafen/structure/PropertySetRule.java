package org.fenlafen.structure;

/**
 * Sets the property named propertyName from the text of the element that the path names. A Date
 * value is parsed with dateFormat.
 */
public class PropertySetRule extends FenlafenRule {

	private String propertyName = null;
	private String dateFormat = null;

	public PropertySetRule(String path, String propertyName, String dateFormat) {
		super(path);
		this.propertyName = propertyName;
		this.dateFormat = dateFormat;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public String getDateFormat() {
		return dateFormat;
	}

}
