// Stands in for the application server's (WebLogic) AlreadyExistsException of the realm providers.
package weblogic.management.utils;

public class AlreadyExistsException extends Exception {
  public AlreadyExistsException(String msg) {
    super(msg);
  }
}
