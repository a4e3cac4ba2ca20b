// Stands in for the application server's (WebLogic) NotEditorException, thrown by the edit service.
package weblogic.management.mbeanservers.edit;

public class NotEditorException extends Exception {
  public NotEditorException(String msg) {
    super(msg);
  }
}
