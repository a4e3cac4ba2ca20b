// Stands in for the application server's (WebLogic) EditTimedOutException, thrown by the edit service.
package weblogic.management.mbeanservers.edit;

public class EditTimedOutException extends Exception {
  public EditTimedOutException(String msg) {
    super(msg);
  }
}
