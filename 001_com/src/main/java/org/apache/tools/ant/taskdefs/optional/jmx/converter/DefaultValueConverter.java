package org.apache.tools.ant.taskdefs.optional.jmx.converter;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/** Default implementation of {@link ValueConverter ValueConverter}. */
public class DefaultValueConverter implements ValueConverter 
{
  private static String[] supportedTypes = null;
  private static Map primitiveToClass = new TreeMap();

  static 
  {
    primitiveToClass.put("boolean", Boolean.class);
    primitiveToClass.put("byte", Byte.class);
    primitiveToClass.put("char", Character.class);
    primitiveToClass.put("double", Double.class);
    primitiveToClass.put("float", Float.class);
    primitiveToClass.put("int", Integer.class);
    primitiveToClass.put("long", Long.class);
    primitiveToClass.put("short", Short.class);

    supportedTypes = new String[primitiveToClass.size() + 1];
    supportedTypes[0] = String.class.getName();
    
    Iterator it = primitiveToClass.keySet().iterator();
    
    int counter = 1;
    
    while (it.hasNext()) 
    {
      supportedTypes[counter] = (String) it.next();
      counter++;
    }
  }

  /**
   * Creates a object of a specified type
   * out of its string representation.
   *
   *@param  value  String representation of the object.
   *@param  type   The type of object.
   *@return        An object of specified type.
   *@throws Exception  Re-throws any possible exception
   *                    thrown by the invoked method of the
   *                    new instance.
   */
  public Object valueOf(String value, String type) throws Exception 
  {
    // create wrapper if need be
    Class targetClass = null;

    targetClass = (Class) primitiveToClass.get(type);

    if (targetClass == null) 
    {
      targetClass = Class.forName(type);
    }

    // Character has neither valueOf(String) nor a String constructor: take the first character
    if (targetClass == Character.class)
      return Character.valueOf(value.charAt(0));

    // convert our value
    try 
    {
      // try valueOf(String) first
      Method valueOfMethod = null;
      try 
      {
        Class[] paramTypes = {String.class};

        valueOfMethod = targetClass.getMethod("valueOf", paramTypes);
      } 
      catch (NoSuchMethodException x) 
      {
        // try valueOf(Object) as well
        Class[] paramTypes = {Object.class};

        valueOfMethod = targetClass.getMethod("valueOf", paramTypes);
      }

      Object[] argValues = {value};

      return valueOfMethod.invoke(null, argValues);
    } 
    catch (NoSuchMethodException x2) 
    {
      // try string constructor
      Class[] paramTypes = {String.class};
      Constructor stringConstructor = targetClass.getConstructor(paramTypes);

      Object[] argValues = {value};

      return stringConstructor.newInstance(argValues);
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
