// Stands in for the application server's (WebLogic) MBeanHome, the older typed MBean API.
package weblogic.management;

import java.util.Set;

import weblogic.management.configuration.DomainMBean;

public interface MBeanHome {
  WebLogicMBean getMBean(String name, String type, String domain) throws Exception;

  WebLogicMBean getMBean(String name, String type) throws Exception;

  Set getMBeansByType(String type);

  DomainMBean getActiveDomain();
}
