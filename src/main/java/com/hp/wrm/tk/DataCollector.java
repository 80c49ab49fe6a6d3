package com.hp.wrm.tk;

import java.io.FileInputStream;
import java.io.PrintStream;
import java.util.Properties;

/**
 * Base class for creating new kinds of datasources for WRM agents. Much of the required
 * functionality is provided by this class, so the only thing that needs to be added to create a
 * new agent is a particular way of collecting the numbers that are reported by the Agent to the
 * WRM-Gateway.
 *
 * <p>The ExecQueueDataCollector class is an example of such an extension. Since its
 * collection mechanism is WebLogic specific, it is implemented using WebLogic-specific
 * classes, but it still relies upon this base class for the agent functionality.
 *
 * <p>All that is needed for a new agent is a Fetcher whose fetch() method delivers the metric
 * that is relevant to some application; this class (plus your extension of the Fetcher class)
 * takes care of running the agent loop.
 */

public class DataCollector {

  /**
   * Levels are thresholds compared with >=, so a higher value turns on all lower levels too;
   * debug=8 also prints metrics, property dumps and internal state.
   */
  public static final int DEBUG_NONE            = 0;  // Nothing at all.
  public static final int DEBUG_METRICS         = 1;  //  Debugs each metric delivered.
  public static final int DEBUG_DUMPPROPS       = 2;  //  Dumps the property lists when running starts.
  public static final int DEBUG_INTERNAL        = 5;  //  Prints other internal state.
  public static final int DEBUG_EXCEPTIONS      = 8;  //  Appends the exception to error messages.
  public static final int DEBUG_APPSPECIFIC     = 10; //  Prints application specific state.

  private int  debug        ;
  private int  iterations   ;
  /**
   * Seconds between fetches. It stays 60 unless com.hp.wrm.tk.interval is set, and props2vals
   * rejects values below 1.
   */
  private int  interval        = 60;
  private int  WLMInterval;
  private String WLMMetricName;
  private double metric        ;
  private Properties props = new Properties();

  protected Fetcher ourFetcher = null;

  /**
   * Remaining iterations for run(). A negative value never reaches 0, because run() only
   * decrements positive counts.
   */
  private int count ;  // keep track for mainloop


  /**
   * Null constructor. Reads the interval and metric name from the com.hp.wrm.tk.WLM_INTERVAL and
   * com.hp.wrm.tk.WLM_METRIC_NAME system properties, if they are set.
   */

  public DataCollector( ) {
    // Holds the last value read so the error message can show it.
    String val = "";
    try {
      val = System.getProperty("com.hp.wrm.tk.WLM_INTERVAL");
      if ( val != null ) {
        // Copied into props, once it parses, under the key props2vals reads. A properties file
        // loaded later that has the same key replaces this value.
        WLMInterval = Integer.parseInt(val);
        props.setProperty( "com.hp.wrm.tk.interval", val );
      }
    } catch ( Exception e ) {
      System.err.println( "ERROR: ignoring bad value for WLM_INTERVAL: '"+val+"'." );
    }

    try {
      val = System.getProperty("com.hp.wrm.tk.WLM_METRIC_NAME");
      if ( val != null ) {
        // Stored as com.hp.wrm.tk.wlm_metric, the key props2vals copies into WLMMetricName.
        props.setProperty( "com.hp.wrm.tk.wlm_metric", val );
      }
    } catch ( Exception e ) {
      System.err.println( "ERROR: ignoring bad value for WLM_METRIC_NAME: '"+val+"'." );
    }

    // Applies defaults (debug 0, iterations -1, interval 60) before any file is read. An invalid
    // value here ends the process.
    props2vals( props );
  }

  /**
   * Most common constructor. Reads the specified properties, which are then used to configure the internals.
   *
   * @param props_file A string naming a properties file containing the agent's configuration parameters.
   */

  public DataCollector( String props_file ) {
    // Runs the system-property setup first, so file entries are loaded on top of it and win on
    // shared keys.
    this();
    try (FileInputStream in = new FileInputStream( props_file )) {
      props.load(in);
    } catch (Exception e) {
      // debug is still 0 here, because the file has not been parsed, so the exception text is
      // never appended.
      printlnError( System.err , "ERROR cannot load datacol properties from file "+props_file , e , debug );
      System.exit(1);
    }
    // Parses again so values from the file replace the defaults.
    props2vals(props);
  }

  /**
   * Dependency injection constructor. Reads the specified properties, which are then used to configure the internals.
   * The Fetcher that is specified with this constructor will be the engine that delivers
   * the floating point metrics that are transmitted by the Agent to the WRM-Gateway.
   *
   * @param f A Fetcher Java class that will be used by this class to periodically collect metrics.
   * @param props_file A string naming a properties file containing the agent's configuration parameters.
   */

  public DataCollector( Fetcher f, String props_file ) {
    // The Fetcher is stored only after the file has loaded and validated; a load failure exits
    // before this line.
    this(props_file);
    ourFetcher = f;
  }

  /**
   * Shutdown diagnostics.
   */

  protected void finalize() {
    if ( get_debug() >= DEBUG_INTERNAL ) {
      System.err.println( "DataCollector exiting with count="+count );
    }
    if ( count != 0 ) {
      System.out.println( "DataCollector exiting with count="+count );
    }
  }

  // Various accessors
  public int get_debug () { return debug; }
  public int get_iterations () { return iterations; }
  public int get_interval () { return interval; }
  public String get_wlm_metric_name () { return WLMMetricName; }
  /**
   * Returns the live Properties object, not a copy, so changes made by callers show up in
   * toString().
   */
  public Properties get_props () { return props; }
  public Fetcher getFetcher() { return ourFetcher; }

  /**
   * Dependency injection method. Sets the Fetcher used to collect and deliver the metrics.
   *
   * @param f an instance of a Java class based upon the Fetcher class.
   */

  public void setFetcher( Fetcher f ) {
    ourFetcher = f;
  }

  /**
   * The main loop within DataCollector. This loop is responsible for (a) collecting metrics (metric)
   * from the Fetcher; (b) printing the metrics to the given stream until the count is used up.
   * If count is positive, this will run for that number of iterations and then return.
   * If count is negative, it will loop until the thread is interrupted.
   *
   * @param count The requested number of iterations. Optionally negative for ever loops.
   * @param ps A PrintStream to which the metrics will be written.
   * @return The last fetched metric value.
   */

  public double run(int count, PrintStream ps) {

    // A little dump of the properties
    if ( debug >= DEBUG_DUMPPROPS ) {
      // At this level toString() also includes the full property list.
      System.err.println( this );
    }

    // The countdown lives in a field, so each call to run() starts it afresh.
    this.count = count;

    // A count of 0 returns at once without fetching, and the result is whatever metric already
    // held (0.0 on a fresh object).
    while ( this.count != 0 ) {

      // Only countdown if it was initialized to a positive integer
      if ( this.count > 0 ) {
        // Decremented before the fetch, so on the last pass count is already 0 and the sleep below
        // is skipped.
        this.count--;
      }

      // Use the Fetcher to collect a metric
      try {
        // Any exception here, including a null Fetcher, is caught below and the loop keeps going.
        metric = ourFetcher.fetch();
        // Print it only if it was OK, as indicated by a non-NaN return value
        if ( Double.isNaN(metric) ) {
          System.err.println("WARNING: Failed to fetch a new metric.");
          System.err.println("WARNING: No metric value will be delivered this interval.");
        } else {
          ps.println(metric);
          // Flushed per value so a reader of the stream sees each metric at once.
          ps.flush();
        }
        if ( debug >= DEBUG_METRICS ) {
          System.err.println("loop() count="+this.count+" wlm_metric="+WLMMetricName+" wlm_interval="+WLMInterval+" interval="+interval+" value="+metric);
        }
      } catch (Exception e) {
        // metric keeps its previous value when fetch() throws.
        System.err.println("WARNING: Failed to fetch a new metric.");
        printlnError( System.err, "WARNING: No metric value will be delivered this interval.", e, debug );
      }

      // sleep until next time
      try {
        // There is no sleep after the final fetch, so a count of 3 with interval 60 gives 3
        // fetches and 120 seconds of waiting.
        if ( this.count != 0 ) {
          // The product is an int in milliseconds. Intervals up to 2147483 seconds fit.
          Thread.sleep( interval*1000 );
        }
      } catch (InterruptedException e) {
        // An interrupt ends the loop, and the thread keeps its interrupted status.
        printlnError( System.err, "ERROR: Sleep loop was interrupted. ", e, debug );
        Thread.currentThread().interrupt();
        break;
      }

    } // main loop

    if ( debug >= DEBUG_INTERNAL ) {
      System.err.println("INFO: Finished with "+iterations+" iterations, exiting. Final metric = "+metric );
    }

    return metric; // return final metric
  }

  /**
   * Forwards the call to the more general run(int, PrintStream) with stdout.
   *
   * @param count The requested number of iterations. Optionally negative for ever loops.
   * @return The last fetched metric value.
   */

  public double run( int count ) {
    return run( count , System.out );
  }

  /**
   * Forwards the call to run(int), with a count of -1, hence goes infinitely.
   *
   * @return The last fetched metric value.
   */

  public double run( ) {
    // With -1 the countdown never reaches 0, so this call does not return.
    return run( -1 );
  }

  /**
   * Reads the configuration information from a given property list and sets up the internals accordingly.
   */

  private void props2vals(Properties props) {
    // Every setting is validated here. An unparsable or out-of-range value ends the process with
    // status 1.
    String val = "";
    try {
      val = props.getProperty("com.hp.wrm.tk.debug","0");
      debug = Integer.parseInt(val);
    } catch (Exception e) {
      // Whether exception text is appended depends on the debug value from the previous parse.
      printlnError( System.err, "ERROR: Invalid com.hp.wrm.tk.debug value: '"+val+"'.", e, debug );
      System.exit(1);
    }
    if ( debug < 0 ) {
      System.err.println("ERROR: Invalid com.hp.wrm.tk.debug value: '"+debug+"'. Debug must be 0 or greater.");
      System.exit(1);
    }

    try {
      // -1 means loop forever. 0 makes run() return without fetching. Anything below -1 is
      // rejected.
      val = props.getProperty("com.hp.wrm.tk.iterations","-1");
      iterations = Integer.parseInt(val);
    } catch (Exception e) {
      printlnError( System.err, "ERROR: Invalid com.hp.wrm.tk.iterations value: '"+val+"'.", e, debug );
      System.exit(1);
    }
    if ( iterations < -1 ) {
      System.err.println("ERROR: Invalid com.hp.wrm.tk.iterations value: '"+iterations+"'. Iterations must be -1 or greater.");
      System.exit(1);
    }

    try {
      // There is no default, so an absent key keeps the current interval (60 on the first parse).
      val = props.getProperty("com.hp.wrm.tk.interval");
      if ( val != null ) {
        interval = Integer.parseInt(val);
      }
    } catch (Exception e) {
      printlnError( System.err, "ERROR: Invalid com.hp.wrm.tk.interval value: '"+val+"'.", e, debug );
      System.exit(1);
    }
    // Checked even when the key is absent, so the inherited value is validated too.
    if ( interval < 1 ) {
      System.err.println("ERROR: Invalid com.hp.wrm.tk.interval value: '"+interval+"'. Interval must be 1 or greater.");
      System.exit(1);
    }

    try {
      // When absent, WLMMetricName keeps its earlier value, which is null if it was never set.
      val = props.getProperty("com.hp.wrm.tk.wlm_metric");
      if ( val != null ) {
        WLMMetricName = val;
      }
    } catch (Exception e) {
      printlnError( System.err, "ERROR: Invalid com.hp.wrm.tk.wlm_metric value: '"+val+"'.", e, debug );
      System.exit(1);
    }

  }

  /**
   * Stringify method, which is used to help make debugging easier.
   */

  public String toString() {
    String s = "DataCollector object: ";
         s+= " debug="+debug;
         s+= " iterations="+iterations;
         s+= " interval="+interval;
    String t = "\n DataCollector contains a Fetcher instance: "+ourFetcher;
    return (( debug >= DEBUG_DUMPPROPS ) ? s+" props:"+props.toString()+t : s+t );
  }

  /**
   * Class method to print error and exception messages in a consistent way.
   * Messages normally indicate errors, but also warnings.
   *
   * @param ps either System.err or System.out
   * @param msg the error or warning message
   * @param e a java Exception object related to this message
   * @param debugLevel The debug level set for this object.
   */

  public static void printlnError( PrintStream ps , String msg, Exception e , int debugLevel) {
    // The exception text is appended only at DEBUG_EXCEPTIONS (8) or above.
    if ( debugLevel >= DEBUG_EXCEPTIONS ) {
      ps.println( msg+" java exception:"+e );
    } else {
      ps.println( msg );
    }
  }

  /**
   * Simple main routine that runs the tool with an IncrementFetcher.
   *
   * @param args Only argument is the properties file name.
   */

  public static void    main( String[] args) {

    // args must hold at least one element. This read is outside the try below.
    String props_file = args[0]; // the 1st passed arg names the properties file.
    double metric = Double.NaN;
    int debug = DEBUG_NONE;
    int exitval = 1;

    try {
      Fetcher counter = new IncrementFetcher();
      DataCollector dc = new DataCollector( counter, props_file );
      // Uses the configured iterations. With the default of -1, run() never returns and the exit
      // code below is never reached.
      metric = dc.run( dc.get_iterations() );
      debug = dc.get_debug();
    } catch (Exception e) {
      System.err.println( "ERROR: Running the DataCollector failed. java exception information: "+e+"Exiting...");
      System.exit(1);
    }
    // Status 0 only when the final value is not NaN. With IncrementFetcher every completed run
    // meets this.
    if ( !Double.isNaN(metric) ) {
      exitval = 0; // OK
    }
    if ( debug >= DEBUG_INTERNAL ) {
      System.err.println("INFO: Exiting main() with exitVal="+exitval);
    }

    System.exit( exitval );

  }

} // end DataCollector
