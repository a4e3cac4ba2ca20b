// Stands in for the application server's (WebLogic) JMSDestinationRuntimeMBean of the MBeanHome API.
package weblogic.management.runtime;

import weblogic.management.WebLogicMBean;

public interface JMSDestinationRuntimeMBean extends WebLogicMBean {
  void pauseConsumption() throws Exception;

  void resumeConsumption() throws Exception;

  int deleteMessages(String selector) throws Exception;
}
