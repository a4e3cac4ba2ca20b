// Stands in for the application server's (WebLogic) configuration and runtime MBeans: one generic
// bean of a type, holding attributes and child beans; lookupX/createX/destroyX act on the children
// of type X, the edit, realm and JMS destination operations act on the model.
package adminserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.modelmbean.DescriptorSupport;
import javax.management.modelmbean.ModelMBeanInfoSupport;

import weblogic.management.mbeanservers.edit.NotEditorException;
import weblogic.management.utils.AlreadyExistsException;

public class Bean implements DynamicMBean {
  static MBeanServer server;
  static int ids;
  static boolean editing;
  static Bean domain, task;

  final String type;
  final ObjectName on;
  Bean parent;
  String iface;
  final Map<String, Object> attrs = new LinkedHashMap<String, Object>();
  final List<Bean> children = new ArrayList<Bean>();
  final Set<String> members = new HashSet<String>();
  final List<String> messages = new ArrayList<String>();

  /** Registers a bean with a fixed ObjectName. */
  Bean(String type, String name, ObjectName on) throws Exception {
    this.type = type;
    this.on = on;
    this.iface = "weblogic.management." + type + "MBean";
    attrs.put("Name", name);
    server.registerMBean(this, on);
  }

  Bean(String type, String name) throws Exception {
    this(type, name, new ObjectName("com.bea:Id=" + (++ids) + ",Name=" + quote(name) + ",Type=" + type));
  }

  static String quote(String s) {
    return s.matches("[^,=:\"*?\\\\\n]*") ? s : ObjectName.quote(s);
  }

  String name() {
    return (String) attrs.get("Name");
  }

  /** Adds a child bean; list, when given, is the ObjectName[] attribute that lists it. */
  Bean add(String type, String name, String list) throws Exception {
    Bean b = new Bean(type, name);
    b.parent = this;
    children.add(b);
    if (list != null) {
      ObjectName[] l = (ObjectName[]) attrs.getOrDefault(list, new ObjectName[0]);
      ObjectName[] n = Arrays.copyOf(l, l.length + 1);
      n[l.length] = b.on;
      attrs.put(list, n);
    }
    return b;
  }

  /** Adds a child bean that an attribute of this bean names. */
  Bean sub(String type, String attr) throws Exception {
    Bean b = add(type, name(), null);
    attrs.put(attr, b.on);
    return b;
  }

  Bean child(String type, String name) {
    for (Bean b : children)
      if (b.type.equals(type) && b.name().equals(name))
        return b;
    return null;
  }

  List<Bean> children(String type) {
    List<Bean> l = new ArrayList<Bean>();
    for (Bean b : children)
      if (b.type.equals(type))
        l.add(b);
    return l;
  }

  void remove(Bean b) throws Exception {
    children.remove(b);
    for (Map.Entry<String, Object> e : attrs.entrySet())
      if (e.getValue() instanceof ObjectName[]) {
        List<ObjectName> l = new ArrayList<ObjectName>(Arrays.asList((ObjectName[]) e.getValue()));
        l.remove(b.on);
        e.setValue(l.toArray(new ObjectName[0]));
      }
    b.unregister();
  }

  void unregister() throws Exception {
    for (Bean c : children)
      c.unregister();
    server.unregisterMBean(on);
  }

  boolean targets(Bean b) {
    ObjectName[] t = (ObjectName[]) attrs.get("Targets");
    return t != null && Arrays.asList(t).contains(b.on);
  }

  /** The sub-beans that the host creates with a bean of this type. */
  void created() throws Exception {
    if (type.equals("JDBCSystemResource")) {
      Bean r = sub("JDBCDataSource", "JDBCResource");
      r.sub("JDBCConnectionPoolParams", "JDBCConnectionPoolParams");
      r.sub("JDBCDriverParams", "JDBCDriverParams").sub("Properties", "Properties");
      r.sub("JDBCDataSourceParams", "JDBCDataSourceParams").attrs.put("JNDINames", new String[0]);
    } else if (type.equals("JMSSystemResource")) {
      sub("JMS", "JMSResource");
    } else if (type.equals("Queue") || type.equals("Topic")) {
      sub("DeliveryParamsOverrides", "DeliveryParamsOverrides");
      sub("DeliveryFailureParams", "DeliveryFailureParams");
    } else if (type.equals("ConnectionFactory")) {
      sub("DefaultDeliveryParams", "DefaultDeliveryParams");
      sub("TransactionParams", "TransactionParams");
      sub("ClientParams", "ClientParams");
    } else if (type.equals("JMSServer")) {
      attrs.put("StoreEnabled", Boolean.TRUE);
    }
  }

  public Object getAttribute(String attribute) throws AttributeNotFoundException {
    // An unknown attribute gives null here, where JMX and WebLogic throw
    // AttributeNotFoundException.
    return attrs.get(attribute);
  }

  public void setAttribute(Attribute attribute) {
    synchronized (Bean.class) {
      // Any attribute is stored at once, with no type check and no edit-session check, so changes
      // reach the model without save or activate, whereas WebLogic rejects edits made outside an
      // edit session.
      attrs.put(attribute.getName(), attribute.getValue());
    }
  }

  public AttributeList getAttributes(String[] attributes) {
    AttributeList l = new AttributeList();
    for (String a : attributes)
      l.add(new Attribute(a, attrs.get(a)));
    return l;
  }

  public AttributeList setAttributes(AttributeList attributes) {
    for (Attribute a : attributes.asList())
      setAttribute(a);
    return attributes;
  }

  public MBeanInfo getMBeanInfo() {
    DescriptorSupport d = new DescriptorSupport(new String[] { "name", "descriptorType", "displayName",
        "interfaceClassName" }, new Object[] { type, "mbean", type, iface });
    return new ModelMBeanInfoSupport(getClass().getName(), type, null, null, null, null, d);
  }

  public Object invoke(String op, Object[] params, String[] signature) throws MBeanException {
    synchronized (Bean.class) {
      try {
        return operation(op, params == null ? new Object[0] : params);
      } catch (MBeanException e) {
        throw e;
      } catch (Exception e) {
        throw new MBeanException(e, op + ": " + e);
      }
    }
  }

  private Object operation(String op, Object[] p) throws Exception {
    if (op.equals("startEdit")) {
      // Wait and timeout arguments are ignored and no lock owner is kept, so any caller gets the
      // lock at once, unlike WebLogic, where another user's lock makes the call wait or time out.
      editing = true;
      return domain.on;
    } else if (op.equals("save")) {
      if (!editing)
        throw new MBeanException(new NotEditorException("Not edit lock owner"));
      return null;
    } else if (op.equals("activate")) {
      if (!editing)
        throw new MBeanException(new NotEditorException("Not edit lock owner"));
      // The timeout argument is ignored and activation finishes before the call returns; the same
      // task bean comes back each time.
      AdminServer.refreshRuntimes();
      editing = false;
      return task.on;
    } else if (op.equals("stopEdit") || op.equals("cancelEdit") || op.equals("undoUnactivatedChanges")) {
      // Edits are not rolled back, because setAttribute already wrote them into the model, whereas
      // WebLogic's cancelEdit and undoUnactivatedChanges discard unactivated changes.
      editing = false;
      return null;
    } else if (op.equals("getSubtypes")) {
      return p[0].toString().startsWith("weblogic.management.security.authentication.")
          ? new String[] { "weblogic.security.providers.authentication.DefaultAuthenticatorMBean" }
          : new String[0];
    } else if (op.equals("createUser") || op.equals("createGroup")) {
      String kind = op.substring(6);
      if (child(kind, (String) p[0]) != null)
        throw new MBeanException(new AlreadyExistsException(kind + " " + p[0] + " already exists"));
      add(kind, (String) p[0], null).attrs.put("Description", p[p.length - 1]);
      if (p.length == 3)
        child(kind, (String) p[0]).attrs.put("Password", p[1]);
      return null;
    } else if (op.equals("addMemberToGroup")) {
      Bean g = child("Group", (String) p[0]);
      if (g == null)
        throw new IllegalArgumentException("No such group " + p[0]);
      g.members.add((String) p[1]);
      return null;
    } else if (op.equals("pauseConsumption") || op.equals("resumeConsumption")) {
      attrs.put("ConsumptionPaused", Boolean.valueOf(op.startsWith("pause")));
      return null;
    } else if (op.equals("deleteMessages")) {
      // Only a selector of the form JMSDeliveryMode = 'x' is understood; any other selector, or
      // null, deletes every message, unlike WebLogic, which applies the full JMS selector.
      Matcher m = Pattern.compile("\\s*JMSDeliveryMode\\s*=\\s*'(\\w+)'\\s*").matcher(p[0] == null ? "" : (String) p[0]);
      String mode = m.matches() ? m.group(1) : null;
      int n = messages.size();
      messages.removeIf(s -> mode == null || s.equalsIgnoreCase(mode));
      return n - messages.size();
    } else if (op.equals("lookupTarget")) {
      Bean b = child("Server", (String) p[0]);
      if (b == null)
        b = child("JMSServer", (String) p[0]);
      return b == null ? null : b.on;
    } else if (op.equals("addTarget")) {
      ObjectName[] t = (ObjectName[]) attrs.getOrDefault("Targets", new ObjectName[0]);
      ObjectName[] n = Arrays.copyOf(t, t.length + p.length);
      System.arraycopy(p, 0, n, t.length, p.length);
      attrs.put("Targets", n);
      return null;
    } else if (op.startsWith("lookup")) {
      Bean b = child(op.substring(6), (String) p[0]);
      return b == null ? null : b.on;
    } else if (op.startsWith("create")) {
      if (child(op.substring(6), (String) p[0]) != null)
        throw new IllegalArgumentException(op.substring(6) + " " + p[0] + " already exists");
      Bean b = add(op.substring(6), (String) p[0], null);
      b.created();
      return b.on;
    } else if (op.startsWith("destroy")) {
      for (Bean b : children)
        if (b.on.equals(p[0])) {
          remove(b);
          return null;
        }
      throw new IllegalArgumentException("No such bean " + p[0]);
    }
    throw new NoSuchMethodException(type + "." + op);
  }
}
