// Stands in for the application server's (WebLogic) ServerMBean of the MBeanHome API.
package weblogic.management.configuration;

import weblogic.management.WebLogicMBean;

public interface ServerMBean extends WebLogicMBean {
  int getListenPort();
}
