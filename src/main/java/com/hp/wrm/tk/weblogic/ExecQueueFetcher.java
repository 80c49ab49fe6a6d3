package com.hp.wrm.tk.weblogic;

import com.hp.wrm.tk.DataCollector;
import com.hp.wrm.tk.Fetcher;

import java.io.FileInputStream;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import weblogic.management.Helper;
import weblogic.management.MBeanHome;
import weblogic.management.runtime.ExecuteQueueRuntimeMBean;
import weblogic.management.runtime.ServerRuntimeMBean;

/**
 * A simple WebLogic tool that delivers metrics describing the state of the
 * Execution Thread Queues behind specified instances of WebLogic. This code is
 * WebLogic-version specific, so if you use it, be aware of the messages it generates.
 */

public class ExecQueueFetcher extends Fetcher {

  Properties props;
  private String username;
  private String password;
  private String instance;
  private String queue;
  private String queue_metric;
  private String url;
  /**
   * This field hides Fetcher.debug. Code in this class uses this one, while the inherited
   * get_debug() reads Fetcher's.
   */
  private int debug;
  private double idle_thread_multiplier;
  private double queue_depth_multiplier ;

  private String weblogicVersion = "unknown";
  /**
   * Stays 0.0 until a version is read, which counts as at or below the threshold.
   */
  private double weblogicVersionNumber = 0.0;
  private String WLS_70_DEFAULT_QUEUE_NAME = "default";
  private String WLS_81_DEFAULT_QUEUE_NAME = "weblogic.kernel.Default";
  /**
   * Placed just under 8.0 so that a parsed 8.0 or 8.1 uses the newer queue name and any 7.x keeps
   * the older one.
   */
  private double WLS_QUEUE_NAME_CHANGE_THRESHOLD = 7.99;

  private MBeanHome localHome;
  /**
   * fetch() tries to reconnect whenever this is false.
   */
  boolean connected = false;

  /**
   * No argument constructor.
   */

  public ExecQueueFetcher( ) {
    props = new Properties();
    // Applies all defaults, so every field is set even when no file is loaded.
    props2vals( props );
  }

  /**
   * Single argument constructor that initializes the internals based upon the properties passed in a file.
   *
   * @param props_file A properties file that describes the details of this agent.
   */

  public ExecQueueFetcher( String props_file ) {
    this();
    try (FileInputStream in = new FileInputStream( props_file )) {
      props.load(in);
    } catch (Exception e) {
      DataCollector.printlnError( System.err , "ERROR cannot load datacol properties from file "+props_file , e, debug );
      System.exit(1);
    }
    // Parses again so file entries replace the defaults set by this().
    props2vals( props );
  }

  /**
   * Because WebLogic may go down sometimes, we try to track the
   * state of the connection in a way that is fault
   * tolerant and cannot cause the extermination of the wrm process.
   * Messages are generated on standard error.
   *
   * @return the last read value or just NaN. DataCollector has to be smart and
   *         not deliver NaNs to the gateway.
   */

  public double fetch() {
    // Optimistically presume we'll fail
    metric = Double.NaN;
    // Tries to reconnect
    if ( ! connected ) {
      // Reconnection is tried on every fetch while disconnected. A failure leaves connected false
      // and this fetch returns NaN.
      localHome = connect2localhome();
    }
    // If we have a connection, make sure the queue name we have matches this WebLogic version.
    if ( connected ) {
      // This call can clear connected itself, which skips the read below.
      adjustQueueNamesByWLSVersion();
    }
    int  idleCount;
    int  pendingCount;
    int  servicedCount;
    // If we are still connected, then fetch a metric
    if ( connected ) {
      // If no queue MBean has a matching name, the loop ends without a value. NaN is returned
      // while the connection stays marked as good.
      try {
        // Get the "type" adaptor, which gets all versions of a generic mbean type
        Set execQueueBeans = localHome.getMBeansByType("ExecuteQueueRuntime");
        // walk through the MBeans associated with the type
        for (Iterator eq = execQueueBeans.iterator(); eq.hasNext();) {
          // downcast the current member to the appropriate type
          ExecuteQueueRuntimeMBean eqBean = (ExecuteQueueRuntimeMBean)eq.next();
          // A perfect match...
          if ( queue.equals(eqBean.getName()) ) {
            idleCount = eqBean.getExecuteThreadCurrentIdleCount();
            pendingCount = eqBean.getPendingRequestCurrentCount();
            servicedCount = eqBean.getServicedRequestTotalCount();
            // Only the first matching queue bean is used.
            metric = computeMetric ( idleCount , pendingCount , servicedCount );
            break;
          }
        }
      } catch (Exception e) {
       DataCollector.printlnError( System.err , "ERROR: Cannot connect to Weblogic instance '"+instance+"' MBean." , e, debug );
       // Forces a reconnect attempt on the next fetch.
       connected = false;
      }
    }
    return metric;
  }

  /**
   * Make a connection to the WebLogic MBean Server. This code has to run
   * in a JVM whose classpath includes the WebLogic classes. It gets a
   * handle to the MBean Server of the configured instance, whether it is
   * locally hosted or not.
   *
   * @return a valid MBeanHome object if the credentials are good, otherwise
   *         the connected == false, and a null is returned.
   */

  private MBeanHome connect2localhome() {

    MBeanHome h;
    // Cleared first so a failed attempt never leaves an earlier true in place.
    connected = false;
    try {
      // Create a handle for the appropriate server instance - local or remote
      h = Helper.getMBeanHome(username, password, url, instance);
      connected = true;
    } catch (Exception e) {
      h = null;
      DataCollector.printlnError( System.err , "WARNING: Cannot connect to Weblogic instance '"+instance+"' MBean." , e, debug );
    }
    return h;
  }

  /**
   * Formula that turns the queue counts into the configured
   * ExecQueue metric.
   *
   * @param idleCount How many idle threads.
   * @param pendingCount How big is the queue.
   * @param servicedCount How many seen.
   * @return A number that we want to trend in the WRM database.
   */

  private double computeMetric ( int idleCount , int pendingCount , int servicedCount ) {

    double metric;

    // With pending 5, idle 2 and both multipliers 1.0, queue_busy is 3.0. A positive value means
    // queued requests outweigh the weighted idle threads.
    if ( queue_metric.equals( "queue_busy" ) ) {
      metric = queue_depth_multiplier * pendingCount
             - idle_thread_multiplier * idleCount;
    } else if ( queue_metric.equals( "idle_thread_count" ) ) {
      metric = idleCount;
    } else if ( queue_metric.equals( "queue_depth" ) ) {
      metric = pendingCount;
    } else {
      System.err.println("ERROR: ignoring bad value for queue_metric: '"+queue_metric+"' and returning queue_busy");
      metric = idle_thread_multiplier * idleCount
             - queue_depth_multiplier * pendingCount;
    }

    if ( debug >= DataCollector.DEBUG_APPSPECIFIC ) {
      System.err.println("fetch() "+instance+":"+queue+" idle="+idleCount+" pending="+pendingCount+" total="+servicedCount+" queue_metric="+queue_metric+" metric="+metric);
    }

    return metric;
  }

  /**
   * Turns a release string such as "WebLogic Server 8.1 SP3 ..." into a
   * version number such as 8.1, using the four characters after the prefix.
   *
   * @param verString A standard/ish WebLogic Server version string
   * @return A number that represents the formal Release version of this WLS generation, or NaN
   *         if a failure is encountered while numerifying.
   */

  double versionString2Number( String verString ) {

    double num = Double.NaN;
    String newString = "";

    // Any other prefix gives NaN. NaN fails both threshold comparisons, so the configured queue
    // name is left as it is.
    if ( verString.startsWith( "WebLogic Server " ) ) {
      try {
        // Takes the four characters after the 16-character prefix: "WebLogic Server 8.1 SP3" gives
        // "8.1 " and parseDouble trims it to 8.1. A string shorter than 20 characters throws and
        // yields NaN.
        newString = verString.substring(16,20);
        num = Double.parseDouble(newString);
      } catch (Exception e) {
        DataCollector.printlnError( System.err , "ERROR: Unparsable WebLogic version string: "+verString, e , debug );
      }
      if ( debug > DataCollector.DEBUG_APPSPECIFIC ) {
        System.err.println("in versionString2Number verString="+verString+" newString="+newString+" num="+num);
      }
    }
    return num;
  }

  /**
   * WebLogic Server changed the name of the default queue between WLS version 7.0 and 8.1.
   * This code adapts the default queue name based upon WLS version. It does not do anything
   * with queues other than the default queue.
   */

  private void adjustQueueNamesByWLSVersion() {

    // The server runtimes are queried on every fetch, not only when a connection is established.
    try {
      // Get the "type" adaptor, which gets all versions of a generic mbean type
      Set serverRuntimes =  localHome.getMBeansByType("ServerRuntime");
      // walk through the MBeans associated with the type
      for (Iterator selector = serverRuntimes.iterator(); selector.hasNext();) {
        // downcast the current member to the appropriate type
        ServerRuntimeMBean serverRuntime = (ServerRuntimeMBean)selector.next();
        // Only the runtime named like instance updates the version. The name checks below still
        // run for every runtime, using the last stored version.
        String serverRuntimeName = serverRuntime.getName();
        if ( serverRuntimeName.equals( instance ) ) {
          weblogicVersion = serverRuntime.getWeblogicVersion();
          weblogicVersionNumber = versionString2Number( weblogicVersion );
        }
        // Only the two default names are swapped. Version 8.1 turns "default" into
        // "weblogic.kernel.Default", and 7.0 turns it back.
        if  ( weblogicVersionNumber > WLS_QUEUE_NAME_CHANGE_THRESHOLD
           && queue.equals(WLS_70_DEFAULT_QUEUE_NAME) ) {
          queue = WLS_81_DEFAULT_QUEUE_NAME;
        }
        if  ( weblogicVersionNumber <= WLS_QUEUE_NAME_CHANGE_THRESHOLD
           && queue.equals(WLS_81_DEFAULT_QUEUE_NAME) ) {
          queue = WLS_70_DEFAULT_QUEUE_NAME;
        }
        if ( debug > DataCollector.DEBUG_APPSPECIFIC ) {
          System.err.println("in adjustQueueNamesByWLSVersion() serverRuntime="+serverRuntime+" serverRuntimeName="+serverRuntimeName+" weblogicVersion=\""+weblogicVersion+"\" queue="+queue);
        }
      }
    } catch (Exception e) {
     DataCollector.printlnError( System.err , "ERROR: Cannot connect to Weblogic instance '"+instance+"' MBean." , e, debug );
     // Forces a reconnect on the next fetch, and this fetch skips reading the queue.
     connected = false;
    }
  }

  /**
   * Reads the debug level and the WebLogic specific properties used for
   * retrieval of metrics from WebLogic.
   *
   * @param props The properties used to configure this object.
   */

  protected void props2vals(Properties props) {
    String val = "";
    // The parent parses the same key without a try. A non-integer debug value therefore throws
    // before the check below can report it.
    super.props2vals( props );
    // Debugging
    try {
      // When the key is absent, this class uses debug level 1.
      val = props.getProperty( "com.hp.wrm.tk.debug", "1" );
      debug = Integer.parseInt(val);
    } catch ( Exception e) {
      DataCollector.printlnError( System.err, "ERROR: Invalid com.hp.wrm.tk.debug value: '"+val+"'.", e, debug );
      System.exit(1);
    }
    // What are we logging in with?
    username = props.getProperty( "com.hp.wrm.tk.weblogic.username", "system" );
    password = props.getProperty( "com.hp.wrm.tk.weblogic.password", "weblogic" );
    instance = props.getProperty( "com.hp.wrm.tk.weblogic.instance", "admin" );
    queue = props.getProperty( "com.hp.wrm.tk.weblogic.queue", "default" );
    url = props.getProperty( "com.hp.wrm.tk.weblogic.url", "t3://localhost:7001" );
    // What are we measuring?
    queue_metric = props.getProperty( "com.hp.wrm.tk.weblogic.queue_metric", "queue_busy" );
    // Only these three names are accepted and anything else ends the process. queue_metric is set
    // only here, so computeMetric always receives one of them.
    if ( ! ( queue_metric.equals("queue_busy")
          || queue_metric.equals("idle_thread_count")
          || queue_metric.equals("queue_depth") ) ) {
      System.err.println("ERROR: illegal queue_metric property: '"+queue_metric+"'.");
      System.exit(1);
    }
    // What are our reporting multipliers?
    try {
      // Any double is accepted, including zero or negative multipliers.
      val = props.getProperty( "com.hp.wrm.tk.weblogic.idle_thread_multiplier", "1.0" );
      idle_thread_multiplier = Double.parseDouble(val);
    } catch ( Exception e) {
      DataCollector.printlnError( System.err, "ERROR: Invalid com.hp.wrm.tk.weblogic.idle_thread_multiplier value: '"+val+"'.", e, debug );
      System.exit(1);
    }
    try {
      val = props.getProperty( "com.hp.wrm.tk.weblogic.queue_depth_multiplier", "1.0" );
      queue_depth_multiplier = Double.parseDouble(val);
    } catch ( Exception e) {
      DataCollector.printlnError( System.err, "ERROR: Invalid com.hp.wrm.tk.weblogic.queue_depth_multiplier value: '"+val+"'.", e, debug  );
      System.exit(1);
    }
  }

  /**
   * Stringify method. Prints the configuration, and also prints a dump
   * of the props if debugging is cranked up high enough.
   */

  public String toString() {

    String s = "instance of ExecQueueFetcher class: ";
         s+= " instance="+instance;
         s+= " username="+username;
         // The password is masked; a null password still shows as null.
         s+= " password="+( password == null ? null : "********" );
         s+= " queue="+queue;
         s+= " url="+url;
         s+= " queue_metric="+queue_metric;
         s+= " idle_thread_multiplier="+idle_thread_multiplier;
         s+= " queue_depth_multiplier="+queue_depth_multiplier;
         s+= "\n ExecQueueFetcher contains a Fetcher instance: "+super.toString();

    // The raw property list is appended only at DEBUG_DUMPPROPS or above.
    return (( debug >= DataCollector.DEBUG_DUMPPROPS ) ? s+" props:"+props.toString() : s );
  }

} // end ExecQueueFetcher
