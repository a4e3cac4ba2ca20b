// Stands in for the application server's (WebLogic) ClusterMBean of the MBeanHome API.
package weblogic.management.configuration;

import weblogic.management.WebLogicMBean;

public interface ClusterMBean extends WebLogicMBean {
  ServerMBean[] getServers();
}
