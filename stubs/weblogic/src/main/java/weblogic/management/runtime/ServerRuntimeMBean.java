// Stands in for the application server's (WebLogic) ServerRuntimeMBean of the MBeanHome API.
package weblogic.management.runtime;

import weblogic.management.WebLogicMBean;

public interface ServerRuntimeMBean extends WebLogicMBean {
  int getAdminServerListenPort();
}
