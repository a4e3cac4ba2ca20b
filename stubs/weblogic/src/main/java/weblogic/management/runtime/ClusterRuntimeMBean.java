// Stands in for the application server's (WebLogic) ClusterRuntimeMBean of the MBeanHome API.
package weblogic.management.runtime;

import weblogic.management.WebLogicMBean;

public interface ClusterRuntimeMBean extends WebLogicMBean {
  String[] getServerNames();

  int getAliveServerCount();
}
