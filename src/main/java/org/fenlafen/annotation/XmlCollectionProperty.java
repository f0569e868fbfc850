package org.fenlafen.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Target annotation to use for attributes being repeatable native elements
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD})
public @interface XmlCollectionProperty {
	/**
	 * Method name.
	 * @return methodName
	 */
    String methodName() default "";

	/**
	 * XML tag name used for each native element
	 * @return tag name
	 */
    String xmltag() default "";

	/**
	 * If element in child list is date, here we specify the format. By default it is MM/dd/yy HH.mm.ss
	 * @return date format
	 */
	String dateFormat() default "MM/dd/yy HH.mm.ss";

	/**
	 * Class representing repeatable element.
	 * @see Class
	 * @return element native/non-native class
	 */
	Class element();
}
