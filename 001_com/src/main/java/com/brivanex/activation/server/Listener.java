package com.brivanex.activation.server;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

/** A generic network listener thread. Incoming connections are
    passed along to {@link ConnectionHandler} objects from a
    pool of handlers. If no handler is idle and the pool is not
    exhausted, a new ConnectionHandler is created
    and associated with the incoming connection.
    @see ConnectionHandler
*/
public abstract class Listener extends Thread implements IShutDownHook {

   /**
    * Zero or less means no limit on handlers.
    */
   private int f_poolsize=0;
   private ServerSocket f_server;
   private Vector f_handlers;
   private int f_port;
   /** Get the port being listened to
    */
   public int port() {return f_port;}
   /** Initialise a new listener connection manager
      @param aPort the port to listen to
   */

   public Listener(int aPort) {
      f_port=aPort;
      f_handlers = new Vector ();
      setName("Generic TCP Listener");
      ShutDownHook hook = new ShutDownHook(this);
      Runtime.getRuntime().addShutdownHook(hook);
   }

   public void exitHandler() {
       System.out.println("Listener.exitHandler() : Terminating ...");      
       try {
           if(f_server != null)
               f_server.close();
       } catch(Exception ex) {} 
   }
   
   /** Create a new connection handler for the pool
   */
   protected abstract ConnectionHandler createHandler();


   /**
    * A handler is reused only if it is unconnected and its connect accepts the socket.
    */
   private synchronized ConnectionHandler getIdleHandler(Socket sock) {
      Diagnostic.diag(Diagnostic.LOW,this,"Checking pool for idle handlers");
      for (int i=0;i<f_handlers.size();i++) {
         ConnectionHandler handler = (ConnectionHandler)f_handlers.get(i);
         if ( (!handler.isConnected()) && handler.connect(sock) ) {
            Diagnostic.diag(Diagnostic.LOW,this,"Handler "+i+" was idle");
            return handler;
         }
      }
      Diagnostic.diag(Diagnostic.LOW,this,"No idle handlers available");
      return null;
   }


   /**
    * Order: idle handler, then a new one while the pool allows, then wait. Runs on the accept
    * thread, so no connection is accepted while it waits.
    */
   private synchronized ConnectionHandler getHandler(Socket sock) throws InterruptedException {
      ConnectionHandler handler = getIdleHandler(sock);
      if (handler!= null)
         return handler;

      if (f_poolsize <1 || f_handlers.size()<f_poolsize) {
         Diagnostic.diag(Diagnostic.LOW,this,"Pool not exhausted, creating new handler");
         handler = createHandler();
         f_handlers.add(handler);
         handler.setListener(this);
         if (!handler.connect(sock)) {
            Diagnostic.diag(Diagnostic.PROG,this,"ERROR: Newly created handler does not accept connection!");
            // The handler stays in the pool, and run ignores the null.
            return null;
         }

         handler.start();
         return handler;
      }

      Diagnostic.diag(Diagnostic.LOW,this,"Pool exhausted. Check existing handlers and loop");
      while (true) {
            handler = getIdleHandler(sock);
            if (handler != null)
               return handler;

            Diagnostic.diag(Diagnostic.SANE,this,"Waiting for handler to become available");
            // Only a notify or notifyAll on this Listener ends this wait.
            wait(0);
         }
   }

   public void run() {
      try {
         f_server = new ServerSocket(port());
         // 100 ms accept timeout so the loop checks for interrupts about ten times a second. The
         // timeout arrives as an IOException and is ignored below.
         f_server.setSoTimeout(100);
         Diagnostic.diag(Diagnostic.SANE,this,"Awaiting connections on port #"+port());
         for (;;) {
            if (isInterrupted()) {
               break;
            }
            try {
               Socket sock = f_server.accept();
               // 10 ms read timeout applies to the handler's reads on this socket.
               sock.setSoTimeout(10);
               Diagnostic.diag(Diagnostic.SANE,this,"Accepted connection from " + sock.getInetAddress().getHostName());
               getHandler    (sock);
            } catch(IOException ex) { /* ignore timeout exc. */ }
         }
      }
      catch (IOException ex) {
           Diagnostic.diag(Diagnostic.PROG,this,"Network error: "+ex.getMessage());
      }
      catch (InterruptedException ex) {
           Diagnostic.diag(Diagnostic.PROG,this,"Thread interrupted");
      }
      finally {
          try {
              if(f_server != null)
                  f_server.close();
          } catch(IOException ex) {}
      }
      // After the server socket is closed, every pooled handler is interrupted.
      for (int i=0;i<f_handlers.size();i++) {
         Thread handler = (Thread)f_handlers.get(i);
         handler.interrupt();
      }
   }

   /** Rule that sets the maximum number of handler threads allocatable at once.
       If a connection is pending while all handlers are busy, the connection
       waits until a handler becomes idle
      @param size the size of the pool
   */
   public void setPoolSize(int size) {
      // The pool cannot shrink below the handlers already made. With 5 handlers, asking for 3
      // keeps 5.
      if ( (size > 0) && ( f_handlers.size() > size) ) {
           Diagnostic.diag(Diagnostic.PROG,this,"Cannot set poolsize to ["+size+"], since [" + f_handlers.size() + "] handlers are already instantiated.");
           f_poolsize = f_handlers.size();
      }
      else
         f_poolsize = size;
   }
}
