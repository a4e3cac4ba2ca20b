// Stands in for the application server's (WebLogic) DomainMBean of the MBeanHome API.
package weblogic.management.configuration;

import weblogic.management.WebLogicMBean;

public interface DomainMBean extends WebLogicMBean {
}
