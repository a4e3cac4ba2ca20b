// Stands in for the application server's (WebLogic) MBeanHome and its typed MBean proxies: getX()
// reads attribute X over the JMX connection, ObjectNames come back as typed proxies, other methods
// invoke the operation of that name.
package adminserver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Set;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

public class Home implements InvocationHandler {
  private final MBeanServerConnection c;
  private final ObjectName on;

  public Home(MBeanServerConnection c, ObjectName on) {
    this.c = c;
    this.on = on;
  }

  public Object invoke(Object proxy, Method m, Object[] a) throws Throwable {
    String n = m.getName();
    if (n.equals("toString") || n.equals("hashCode") || n.equals("equals"))
      return m.invoke(on == null ? this : on, a);
    if (on == null) {
      if (n.equals("getMBeansByType"))
        return byType((String) a[0]);
      if (n.equals("getActiveDomain"))
        return byType("Domain").iterator().next();
      for (Object b : byType((String) a[1]))
        if (a[0].equals(((weblogic.management.WebLogicMBean) b).getName()))
          return b;
      throw new InstanceNotFoundException(a[1] + " " + a[0]);
    }
    if (n.equals("getType"))
      return on.getKeyProperty("Type");
    Object r;
    // Every get method without arguments is read as an attribute of that name over the connection,
    // so a getter for an attribute the bean lacks yields null rather than an error.
    if (n.startsWith("get") && a == null) {
      r = c.getAttribute(on, n.substring(3));
    } else {
      String[] sig = new String[m.getParameterCount()];
      for (int i = 0; i < sig.length; i++)
        sig[i] = m.getParameterTypes()[i].getName();
      r = c.invoke(on, n, a, sig);
    }
    if (r instanceof ObjectName)
      return proxy(m.getReturnType(), (ObjectName) r);
    if (r instanceof ObjectName[]) {
      ObjectName[] ons = (ObjectName[]) r;
      Object[] l = (Object[]) java.lang.reflect.Array.newInstance(m.getReturnType().getComponentType(), ons.length);
      for (int i = 0; i < ons.length; i++)
        l[i] = proxy(m.getReturnType().getComponentType(), ons[i]);
      return l;
    }
    return r;
  }

  private Object proxy(Class<?> type, ObjectName o) {
    return Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, new Home(c, o));
  }

  private Set<Object> byType(String type) throws Exception {
    Class<?> i;
    try {
      i = Class.forName("weblogic.management.configuration." + type + "MBean");
    } catch (ClassNotFoundException e) {
      i = Class.forName("weblogic.management.runtime." + type + "MBean");
    }
    Set<Object> s = new HashSet<Object>();
    for (ObjectName o : c.queryNames(new ObjectName("com.bea:Type=" + type + ",*"), null))
      s.add(proxy(i, o));
    return s;
  }
}
