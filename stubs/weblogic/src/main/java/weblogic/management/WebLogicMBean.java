// Stands in for the application server's (WebLogic) WebLogicMBean, base of the MBeanHome typed beans.
package weblogic.management;

public interface WebLogicMBean {
  String getName();

  String getType();
}
