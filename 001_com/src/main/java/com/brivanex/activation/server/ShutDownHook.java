/*
 * A Thread that, when run, calls exitHandler on the IShutDownHook given at construction.
 */
package com.brivanex.activation.server;

class ShutDownHook extends Thread
{
  private IShutDownHook _appl;

  public ShutDownHook(IShutDownHook app) {
    _appl = app;
  }

  public void run() {
    _appl.exitHandler();
  }
}
