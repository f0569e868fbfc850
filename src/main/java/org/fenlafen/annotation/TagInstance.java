package org.fenlafen.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Base annotation for a class that represents an XML tag
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface TagInstance {
	/**
	 * Provides the path to the tag.
	 * @return Tag
	 */
	String path();
}
