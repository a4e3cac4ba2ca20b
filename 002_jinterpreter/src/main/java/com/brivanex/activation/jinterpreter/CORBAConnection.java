/*
 * Gives NE connection subclasses CORBA access. connect builds an ORB from two overridable hooks,
 * which return null here. Objects are then fetched either from a stringified IOR or by a name path
 * resolved through the naming service. The naming service's root context is resolved lazily on the
 * first name lookup, from an IOR read from the file named by the NSIORFILE communication
 * parameter, and is cached once that succeeds. connect must run before either lookup, because both
 * use the ORB.
 */
package com.brivanex.activation.jinterpreter;

import com.brivanex.activation.server.Diagnostic;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;

import org.omg.CORBA.ORB;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContext;
import org.omg.CosNaming.NamingContextHelper;

/**
 * <P>Abstract NE Connection class implementing NE connection services for CORBA connections.
 */

public abstract class CORBAConnection extends NEConnection
{
   /**
    * Created by connect and null until then, so getObjectByIOR and getObjectByName both depend on
    * connect having run first.
    */
   private ORB orb;
   /**
    * Root naming context filled in by initRootContext and reused for every later name lookup.
    */
   private NamingContext rootContext = null;
   /**
    * Set only after the context has been resolved and narrowed, so a failed attempt is tried again
    * on the next getObjectByName call.
    */
   private boolean rootContextInitialised = false;

/**
 * Returns the ORB associated with this CORBA connection.
 */

   public ORB getORB()
   {
      return this.orb;
   }

/**
 * Initialises the ORB of this CORBAConnection object.
 * Throws ConnectionException.
 */

   protected void connect() throws com.brivanex.activation.jinterpreter.ConnectionException
   {
      // With null arguments and properties the ORB takes its defaults; subclasses override the two
      // hooks to supply their own.
      this.orb = ORB.init(getInitialArguments(), getInitialProperties());
      
      // The hooks are called a second time here, so overrides should return the same values on
      // each call.
      Diagnostic.diag(Diagnostic.SANE, this, "ORB.init(" + getInitialArguments() + ", " + getInitialProperties() + " ) called.");
   }

/**
 * Returns the Initial Arguments for the ORB
 */
   
   protected String[] getInitialArguments()
   {
      // Subclass hook; null means ORB.init gets no argument list.
      return null;
   }

/**
 * Returns the Initial Properties for the ORB
 */
   
   protected Properties getInitialProperties()
   {
      // Subclass hook; null means ORB.init gets no extra properties.
      return null;
   }

/**
 * Gets/Restores a CORBA object given its IOR (Interoperable Object Reference)
 * @param IOR
 */

   public org.omg.CORBA.Object getObjectByIOR(String IOR)
   {
      org.omg.CORBA.Object returnedValue;

      // Only the first 14 and last 10 characters of the IOR are logged, which keeps the diagnostic
      // line short.
      Diagnostic.diag(Diagnostic.SANE, this, "Retrieving object with IOR " + IOR.substring(0, 14) + "..." + IOR.substring(IOR.length() - 10));

      // The result is returned without narrowing, so callers must narrow it to the interface they
      // expect.
      returnedValue = orb.string_to_object(IOR);

      return returnedValue;
   }

/**
 * Initialises a naming context to the NamingService server.
 * @return true if the root naming context is available
 */

   private boolean initRootContext()
   {
      // Once the context is cached, later calls return at once without reading the file again.
      if (rootContextInitialised) return true;

      FileInputStream is = null;
      
      try {
         File IORFile = new File(getCommParam("NSIORFILE"));
         is = new FileInputStream(IORFile);
         BufferedReader br = new BufferedReader(new InputStreamReader(is));
         // Only the first line of the file is used as the naming service IOR.
         String IOR = br.readLine();
         // An empty file is raised as an IOException, so the catch below reports it as a read
         // error.
         if (IOR == null) throw new IOException("NSIORFILE is empty");

         org.omg.CORBA.Object nameServiceObj = orb.string_to_object(IOR);

         if (nameServiceObj == null)
         {
            Diagnostic.diag(Diagnostic.PROG, this, "Could not resolve NamingService");
            return false;
         }            
         
         Diagnostic.diag(Diagnostic.LOW, this, "NamingService resolved");

         // narrow checks that the object really is a NamingContext before it is cached.
         rootContext = NamingContextHelper.narrow(nameServiceObj);

         if (rootContext == null)
         {
            Diagnostic.diag(Diagnostic.PROG, this, "Root context of Naming Service is null");
            return false;
         }
         else
            Diagnostic.diag(Diagnostic.LOW, this, "Rootcontext found");
         
      } catch (FileNotFoundException ex) {
         // FileNotFoundException is a subclass of IOException, so it must be caught first to get
         // its own message.
         Diagnostic.diag(Diagnostic.PROG, this, "Could not locate NSIORFILE in tbl_comm_param.");
         return false;
      } catch (IOException ex) {
         Diagnostic.diag(Diagnostic.PROG, this, "Error in reading NSIORFILE");
         return false;
      } finally {
         try {
            // Runs on every path, including the early false returns; a failure to close is
            // ignored.
            if (is != null) is.close();
         } catch (IOException ex) {
         }
      }
      
      // Reached only when both the resolve and the narrow succeeded.
      rootContextInitialised = true;
      return true;
   }
   
/**
 * Gets/Restores a CORBA object given its name
 * @param names
 */

   public org.omg.CORBA.Object getObjectByName(String[] names)
   {
      // Builds a dotted name for the log only; for example {"a","b"} becomes "a.b.".
      StringBuffer s = new StringBuffer();
      
      for (int i = 0; i < names.length; i++)
         s = s.append(names[i] + ".");
         
      Diagnostic.diag(Diagnostic.LOW, this, "Retrieving object with name " + s);
      
      // A failure here returns null rather than throwing, so callers must check the result.
      if (!initRootContext())
      {
         Diagnostic.diag(Diagnostic.PROG, this, "Failed to initialise root naming context.");
         return null;
      }

      try
      {
         NameComponent name[] = new NameComponent[names.length];
         
         for (int i = 0; i < names.length; i++)
            name[i] = new NameComponent(names[i], "");
            
         // resolve walks the components in order from the root context.
         return rootContext.resolve(name);

      } catch (Exception ex) {
         // Any resolve failure, such as an unbound name, is logged, and the method falls through
         // to return null.
         Diagnostic.diag(Diagnostic.PROG, this, "Exception: " + ex);
      }
      
      return null;
   }

}
