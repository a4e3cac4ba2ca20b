/*
 * Checks two value converters against the type names each one reports. The default converter must
 * list nine types in a fixed order. The loop pairs that order, index by index, with the expected
 * values and the string inputs, so all three arrays must stay aligned if a type is added. The set
 * converter must turn a bracketed, comma-separated list into a set.
 */
package org.apache.tools.ant.taskdefs.optional.jmx.converter;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Test;

/** Each type the converters name, from its string form. */
public class ValueConvertersTest {

    @Test
    public void convertsStringsToEachSupportedTypeAndToASet() throws Exception {
        ValueConverter dflt = new DefaultValueConverter();
        Object[] expected = {"text", true, (byte) 8, 'x', 2.5d, 1.5f, 7, 9L, (short) 3};
        String[] values = {"text", "true", "8", "x", "2.5", "1.5", "7", "9", "3"};
        String[] types = dflt.getSupportedTypes();
        assertEquals(Arrays.asList("java.lang.String", "boolean", "byte", "char", "double", "float", "int", "long", "short"),
            Arrays.asList(types));
        for (int i = 0; i < types.length; i++) {
            assertEquals(types[i], expected[i], dflt.valueOf(values[i], types[i]));
        }
        // BigDecimal.equals compares scale, so "1.10" must come back as 1.10 and not as 1.1.
        assertEquals(new java.math.BigDecimal("1.10"), dflt.valueOf("1.10", "java.math.BigDecimal"));

        ValueConverter set = new SetValueConverter();
        assertEquals("java.util.Set", set.getSupportedTypes()[0]);
        // Set.equals ignores order, so a TreeSet serves as the expected value; the input has no
        // space before "blue", yet the result holds "blue" and not " blue".
        assertEquals(new TreeSet<>(Arrays.asList("blue", "green", "red")), set.valueOf("[red, green,blue]", "java.util.Set"));
    }
}
