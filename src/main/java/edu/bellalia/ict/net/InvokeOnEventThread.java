package edu.bellalia.ict.net;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation indicates to the MRE module event dispatcher that the respective method (typically a listener for an
 * event) needs to be called on the Swing event thread.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME) public @interface InvokeOnEventThread {

	/**
	 * If true, the method will be called using <code>invokeAndWait</code> instead of <code>invokeLater</code>
	 */
	boolean invokeAndWait() default false;

}
