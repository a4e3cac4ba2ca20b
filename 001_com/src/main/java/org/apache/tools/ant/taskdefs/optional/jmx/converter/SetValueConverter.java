package org.apache.tools.ant.taskdefs.optional.jmx.converter;

import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.apache.tools.ant.BuildException;

/**
 * Implementation of a {@link ValueConverter ValueConverter}
 * which handles conversion set string representations into sets.
 */
public class SetValueConverter implements ValueConverter 
{
  private static String[] supportedTypes = 
  {
    Set.class.getName()
  };

  
  /**
   * Creates a Set object out of a 
   * string representation.
   * 
   * @param   value String representation of a set.
   * @param   type  Type of a set. 
   *          Not used in current implementation of this method.
   * @return  Set create out of string representation.
   * @throws  Exception If the value cannot be parsed.
   */
  public Object valueOf(String value, String type) throws Exception 
  {
    try 
    {
      StringTokenizer tokenizer = new StringTokenizer(value, " ,[]\t\n\r\f");

      Set result = new TreeSet();

      while (tokenizer.hasMoreTokens()) 
      {
        String item = tokenizer.nextToken();

        result.add(item);
      }

      return result;
    } 
    catch (Exception x) 
    {
      throw new BuildException("Invalid Set value format. Expected format \"value1, value2, value3\" etc. E.g. [red, green, blue], etc.", x);
    }
  }
  
  /**
   * Returns an array of supported class types.
   * 
   * @return Array of supported class types.
   */
  public String[] getSupportedTypes()
  {
    return supportedTypes; 
  }
}
