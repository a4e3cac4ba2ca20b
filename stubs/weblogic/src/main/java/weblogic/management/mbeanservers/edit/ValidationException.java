// Stands in for the application server's (WebLogic) ValidationException, thrown by the edit service.
package weblogic.management.mbeanservers.edit;

public class ValidationException extends Exception {
  public ValidationException(String msg) {
    super(msg);
  }
}
