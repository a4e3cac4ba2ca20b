// Stands in for the application server's (WebLogic) JMSServerRuntimeMBean of the MBeanHome API.
package weblogic.management.runtime;

import weblogic.management.WebLogicMBean;

public interface JMSServerRuntimeMBean extends WebLogicMBean {
  JMSDestinationRuntimeMBean[] getDestinations();
}
