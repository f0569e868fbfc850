package org.fenlafen.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Target annotation to use for attributes
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD})
public @interface XmlAttribute {
	/**
	 * Attribute name to search in a tag
	 * @return attribute name
	 */
	String name();

	/**
	 * If attribute is a date this, specifies the format, by default it is MM/dd/yy HH.mm.ss
	 * @return date format
	 */
	String dateFormat() default "MM/dd/yy HH.mm.ss";

	/**
	 * Attribute mandatory - mean that must be in model (and in XML)
	 * @return mandatory flag, default = false
	 */
	boolean mandatory() default false;

}
