// Stands in for the application server's (WebLogic) JMSDistributedQueueMBean of the MBeanHome API.
package weblogic.management.configuration;

import weblogic.management.WebLogicMBean;

public interface JMSDistributedQueueMBean extends WebLogicMBean {
}
