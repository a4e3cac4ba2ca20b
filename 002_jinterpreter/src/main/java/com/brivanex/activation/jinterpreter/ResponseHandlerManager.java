package com.brivanex.activation.jinterpreter;

import com.brivanex.activation.server.Diagnostic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The class that manages the response handler instances.
 * It is a signleton class. Only one class per server can exists
 */
public class ResponseHandlerManager extends Thread
{
  //-----------------------------------------------------------------------
  //----- Instance Variables ----------------------------------------------
  //-----------------------------------------------------------------------
  /**
   * The instance of the manager.
   */
  private static ResponseHandlerManager manager = null;

  /**
   * The map of the response handlers managed by the class, keyed by instance name.
   */
  private static HashMap handlers = null;

  /**
   * The mutex that ensures one thread will work on the response handlers.
   */
  private static Object muteX;

  /**
   * The interval the manager thread will check the handlers.
   */
  private long retry_interval = 60*1000L;

  //-----------------------------------------------------------------------
  //-----Constructors -----------------------------------------------------
  //-----------------------------------------------------------------------
  private ResponseHandlerManager()
  {
    // The property is read in seconds and kept in milliseconds, so "90" gives 90000. A value that
    // does not parse keeps the 60000 default.
    try
    {
      String tmpS = System.getProperty("com.brivanex.activation.jinterpreter.ResponseHandlerManager.response_manager_monitor_interval", "60");
      retry_interval = Integer.parseInt(tmpS)*1000;
    }
    catch (Exception ex)
    {
      /* use default */
    }
    // The map exists only once the manager is constructed, so getResponseHandlerNames returns null
    // before createResponseHandlerManager has run.
    handlers = new HashMap();
  }

  //-----------------------------------------------------------------------
  //---- Public Methods ---------------------------------------------------
  //-----------------------------------------------------------------------
  /**
   * Create the Rsponse Handler Manager.
   */
  static public synchronized void createResponseHandlerManager()
  {
    // The method is synchronized, so only the first call builds and starts the monitor thread;
    // later calls leave it running.
    if (manager == null)
    {
      muteX = new Object();
      manager = new ResponseHandlerManager();
      manager.setName("Response Handler Manager");
      manager.start();
    }
  }


  /**
   * Returns the names of the managed response handlers, or null if the manager is not created.
   */
  static public Set getResponseHandlerNames()
  {
    // This is the map's live key view, not a copy, so removals by other calls show through to
    // callers that are iterating it.
    if (handlers != null)
      return handlers.keySet();
    return null;
  }

  /**
     * Returns the given handler or null.
     */
  static public ResponseHandler getResponseHandler(String instanceName)
  {
    if (!handlers.containsKey(instanceName))
    {
      Diagnostic.diag(Diagnostic.PROG, null, "Response Handler Manager does not have the instance "+instanceName);
      return null;
    }

    return (ResponseHandler) handlers.get(instanceName);
  }


  /**
     * Stops the given handler.
     */
  static public void stopResponseHandler(ResponseHandler handler)
  {
    if (handler != null)
    {
      // A handler already STOPPED is left as it is.
      if (handler.getState() == ResponseHandler.STOPPED)
        return;

      // There is no timeout here. Interrupts are ignored and polling goes on every 10 ms until the
      // state leaves STARTING and STOPPING.
      while (handler.getState() == ResponseHandler.STARTING ||
             handler.getState() == ResponseHandler.STOPPING)
      {
        // Busy in another thread so wait.
        try { Thread.sleep(10); } catch (InterruptedException ex) {}
      }

      synchronized (muteX)
      {
        handler.stopHandler();
      }
    }
  }


  /**
     * Stops the given handler.
     * @param instanceName the handler name
     */
  static public void stopResponseHandler(String instanceName)
  {
    if (!handlers.containsKey(instanceName))
    {
      Diagnostic.diag(Diagnostic.PROG, null, "Response Handler Manager does not have the instance "+instanceName);
    }
    else
    {
      ResponseHandler handler = (ResponseHandler) handlers.get(instanceName);
      stopResponseHandler(handler);
    }
  }

  /**
   * Stop (but do not delete) all the response handlers
   */
  static private void stopResponseHandlers()
  {
    if (handlers == null)
      return;

    // Stopping does not remove map entries, so the live key set can be iterated directly here.
    Set keys = getResponseHandlerNames();
    Iterator keyIter = keys.iterator();
    while (keyIter.hasNext())
    {
      String handlerName = (String) keyIter.next();
      ResponseHandler handler = (ResponseHandler)handlers.get(handlerName);
      stopResponseHandler(handler);
    }
  }

  /**
   * Destroys the given response handler.
   */
  static public void destroyResponseHandler(ResponseHandler handler)
  {
    if (handler != null)
    {
      // Unlike stop, this also waits while the state is RUNNING. A handler must therefore be stopped
      // first, or this call never returns.
      while (handler.getState() == ResponseHandler.RUNNING ||
             handler.getState() == ResponseHandler.STARTING ||
             handler.getState() == ResponseHandler.STOPPING)
      {
        // Busy in another thread so wait.
        try { Thread.sleep(10); } catch (InterruptedException ex) {}
      }

      // Now this thread can access the handlers.
      synchronized (muteX)
      {
        // Only the map entry is removed; the handler object itself is not stopped here.
        handlers.remove(handler.getName());
      }
    }
  }

  /**
   * Destroys the given response handler.
   */
  static public void destroyResponseHandler(String instanceName)
  {
    if (!handlers.containsKey(instanceName))
    {
      Diagnostic.diag(Diagnostic.PROG, null, "Response Handler Manager does not have the instance "+instanceName);
    }
    else
    {
      ResponseHandler handler = (ResponseHandler) handlers.get(instanceName);
      destroyResponseHandler(handler);
    }
  }

  /**
   * Removes every handler by name. terminate calls this after stopResponseHandlers so that none is
   * still RUNNING.
   */
  static private void destroyResponseHandlers()
  {
    if (handlers == null)
      return;

    Set keys = getResponseHandlerNames();
    // Iterate over a copy since destroying removes entries from the map.
    Iterator keyIter = new ArrayList(keys).iterator();
    while (keyIter.hasNext())
    {
      String handlerName = (String) keyIter.next();
      destroyResponseHandler(handlerName);
    }
  }


  /**
     * Starts the given handler, recreating it if it was stopped.
     */
  static public void startResponseHandler(ResponseHandler handler)
  {
    if (handler != null)
    {
      // A handler already RUNNING is not started again.
      if (handler.getState() == ResponseHandler.RUNNING)
        return;

      while (handler.getState() == ResponseHandler.STARTING ||
             handler.getState() == ResponseHandler.STOPPING)
      {
        // Busy in another thread so wait.
        try { Thread.sleep(10); } catch (InterruptedException ex) {}
      }

      // Now this thread can access the handlers.
      synchronized (muteX)
      {
        try
        {
          if (handler.getState() == ResponseHandler.STOPPED)
          {
            // Recreate the stopped handler.
            Map params = handler.getParams();
            String handlerClassName = handler.getClass().getName();
            String handlerName = handler.getName();
            // The old entry must be removed first, or createResponseHandler would find it by name
            // and return the same instance. Holding muteX here is fine because Java monitors are
            // reentrant.
            destroyResponseHandler(handler);
            handler =  createResponseHandler(handlerClassName, handlerName);
            handler.setParams(params);
            Diagnostic.diag(Diagnostic.PROG, null,
                            "Restarting response handler "+handlerName+" ...");
          }
          // Start the handler again
          Thread handlerThread = new Thread(handler);
          handler.setThandlerThread(handlerThread);
          handler.startHandler();
        }
        catch(Exception e)
        {
          // Failures are only logged; the caller gets no exception or return value.
          Diagnostic.diag(Diagnostic.PROG, null,
                          "Could not start the response handler..."+e.getMessage());
        }
      }
    }
  }

  /**
     * Starts the given handler.
     * @param instanceName the handler name
     */
  static public void startResponseHandler(String instanceName)
  {
    if (!handlers.containsKey(instanceName))
    {
      Diagnostic.diag(Diagnostic.PROG, null, "Response Handler Manager does not have the instance "+instanceName);
    }
    else
    {
      ResponseHandler handler = getResponseHandler(instanceName);
      startResponseHandler(handler);
    }
  }


  /**
     * Returns the response handler with the given instance name,
     * or creates one of the given class if not found.
     * @param handlerClassName The class name of the ReponseHandler class
     * @param instanceName The name of the response handler instance.
     *
     * @throws ConnectionException
     */
  static public ResponseHandler createResponseHandler(String handlerClassName, String instanceName)
    throws ConnectionException
  {
    ResponseHandler handler = null;

    if (handlerClassName == null)
    {
      throw new ConnectionException("ResponseHandlerManager: The response handler class name passed as null.");
    }

    if (instanceName == null)
    {
      throw new ConnectionException("ResponseHandlerManager: The response handler instance name passed as null.");
    }

    // An existing instance is returned without comparing its class to handlerClassName.
    handler = getResponseHandler(instanceName);
    if (handler != null)
      return handler;


    synchronized (muteX)
    {
      try
      {
        Class handlerClass = JInterp.getClassManager().getClass(handlerClassName);

        // Reflection needs a public no-argument constructor. Any failure while loading,
        // instantiating or casting surfaces as the ConnectionException below.
        handler = (ResponseHandler)handlerClass.newInstance();

        handler.setName(instanceName);
        handlers.put(instanceName, handler);
      }
      catch(Exception ex)
      {
        throw new ConnectionException("Could not create response handler object");
      }
    }
    return handler;
  }


  /**
     * The manager thread
     */
  @Override
  public void run()
  {
    ResponseHandler handler;
    int handlerStateInt;
    String handlerStateStr;

    try
    {

      // Sleeping comes first, so the first check happens one interval after start. An interrupt
      // during sleep ends the loop through the InterruptedException handler.
      while (!isInterrupted())
      {
        // Check handlers again after the monitor interval
        sleep(retry_interval);
        String diagMessage =
          "===========================================================================\n" +
          "RESPONSE HANDLER MANAGER MONITOR                                           \n" +
          "===========================================================================\n" +
          "...........................................................................\n";

        // The lock is held for the whole scan. The stop, create and start calls below take muteX
        // again on the same thread, which the reentrant monitor allows.
        synchronized (muteX)
        {
          Set keys = getResponseHandlerNames();
          // An empty map is only logged; the scan below then finds nothing.
          if (keys == null ||  keys.size() == 0)
          {
            Diagnostic.diag(Diagnostic.LOW, this, "There is no response handler instance managed...");
          }

          // Iterate over a copy since a restart may remove and re-add entries.
          Iterator keyIter = new ArrayList(keys).iterator();
          while (keyIter.hasNext())
          {
            String handlerName = (String) keyIter.next();
            handler = (ResponseHandler)handlers.get(handlerName);

            handlerStateInt = handler.getState();
            handlerStateStr = handler.getState(handlerStateInt);
            diagMessage += "Response Handler " + handler.getName();
            diagMessage += "\t-----------> " + handlerStateStr +
                " ...\n";

            // The report so far is logged before the restart so that the restart messages follow
            // it in order.
            if (handlerStateInt == ResponseHandler.FAILED)
            {
              Diagnostic.diag(Diagnostic.LOW, this, diagMessage);
              diagMessage = "";
              // Stop, recreate and restart the handler.
              Map params = handler.getParams();
              String handlerClassName = handler.getClass().getName();
              stopResponseHandler(handler);
              // Stopping leaves the entry in the map, so this returns the same instance.
              // startResponseHandler makes a fresh one only if the state is then 4.
              handler =  createResponseHandler(handlerClassName, handlerName);
              handler.setParams(params);
              Diagnostic.diag(Diagnostic.PROG, null,
                              "Restarting response handler "+handlerName+" ...");
              startResponseHandler(handler);
            }
          }
        }
        Diagnostic.diag(Diagnostic.LOW, this, diagMessage);
      }

    }
    catch (InterruptedException ex)
    {
      Diagnostic.diag(Diagnostic.PROG, this, "Response Handler Manager thread interrupted.");
    }
    catch (Exception ex)
    {
      // Any other exception also ends the monitor thread; the finally block logs in every case.
      Diagnostic.diag(Diagnostic.PROG, this, "Exception: "+ex.getMessage());
    }
    finally
    {
      Diagnostic.diag(Diagnostic.PROG, this, "Response Handler Manager is DEAD..");
    }
  }

  /**
     * Stops and destroys all response handlers and terminates the manager thread.
     */
  static public void terminate()
  {
    try
    {
      Diagnostic.diag(Diagnostic.PROG, null, "Response Handler Manager is terminating...");
    }
    catch (Exception ex) {}

    if (manager == null)
      return;

    // Stop all the handlers
    stopResponseHandlers();
    // Stopping must come first because destroyResponseHandler waits while a handler is RUNNING,
    // STARTING or STOPPING.
    destroyResponseHandlers();

    // Terminate the manager thread.
    manager.interrupt();
    try
    {
      // Waits at most 2 seconds and returns even if the thread is still alive.
      manager.join(2000L);
    }
    catch (InterruptedException ex) {}
  }


} // END OF ResponseHandlerManager
