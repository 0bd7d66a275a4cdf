package edu.bellalia.ict.net;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a listener method for a named event.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME) public @interface IPCEvent {

	/**
	 * The event name; empty if not specified.
	 */
	String name() default "";

}
