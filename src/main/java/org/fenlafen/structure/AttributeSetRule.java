package org.fenlafen.structure;

/**
 * Sets the property named propertyName from the XML attribute xmlAttributeName of the element that
 * the path names. A Date value is parsed with dateFormat.
 */
public class AttributeSetRule extends FenlafenRule {

	private String xmlAttributeName = null;
	private String propertyName = null;
	private String dateFormat = null;

	public AttributeSetRule(String path, String xmlAttributeName, String propertyName, String dateFormat) {
		super(path);
		this.xmlAttributeName = xmlAttributeName;
		this.propertyName = propertyName;
		this.dateFormat = dateFormat;
	}

	public String getXmlAttributeName() {
		return xmlAttributeName;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public String getDateFormat() {
		return dateFormat;
	}

}
