// Stand-in for the ValueConverter interface of the JMX4Ant library, which is not served.
package org.apache.tools.ant.taskdefs.optional.jmx.converter;

/** Turns the string form of a value into an object of a named type. */
public interface ValueConverter {

    Object valueOf(String value, String type) throws Exception;

    String[] getSupportedTypes();
}
