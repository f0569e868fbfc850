package org.fenlafen.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Target annotation to use for elements being non-repeatable native elements
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD})
public @interface XmlSingleProperty {
    /**
     * XML tag name that element will recognize
     * @return XML tag
     */
    String name();

	/**
	 * In case the element is date, format used to convert String date to Java Date
	 *
     * @return 	format DateFormat - by default MM/dd/yy HH.mm.ss
     */
	String dateFormat() default "MM/dd/yy HH.mm.ss";

	/**
	 * Marks element if it must be present
	 * @return mandatory flag
	 */
	boolean mandatory() default false;
}
