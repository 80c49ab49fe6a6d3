package com.hp.wrm.tk.weblogic;

import com.hp.wrm.tk.DataCollector;

/**
 * An example extension of DataCollector that creates an ExecQueueFetcher and uses it to collect metrics.
 */

public class ExecQueueDataCollector extends DataCollector {

  /**
   * One argument ctor that creates an ExecQueueFetcher and uses it to monitor
   * WebLogic execution thread queues.
   *
   * @param props_file A properties file that describes the details of this agent.
   */
  public ExecQueueDataCollector( String props_file ) {
    // The fetcher reads the same file on its own, so the file is loaded twice. A missing file
    // exits while the fetcher is being built.
    super( new ExecQueueFetcher( props_file ), props_file );
  }

  /**
   * Simple main routine to run the tool against WebLogic.
   *
   * @param args Only argument is the properties file name.
   */

  public static void    main( String[] args) {
    String props_file = args[0]; // the 1st passed arg names the properties file.
    double metric = Double.NaN;
    int debug = DEBUG_NONE;
    int exitval = 1;
    try {
      DataCollector dc = new ExecQueueDataCollector( props_file );
      // With the default iterations of -1, run() never returns.
      metric = dc.run( dc.get_iterations() );
      debug = dc.get_debug();
    } catch (Exception e) {
      System.err.println( "ERROR: Running the ExecQueueDataCollector failed. java exception information: "+e+"Exiting...");
      System.exit(1);
    }
    // A NaN final value, such as when WebLogic was unreachable on the last fetch, gives exit
    // status 1.
    if ( !Double.isNaN(metric) ) {
      exitval = 0; // OK
    }
    if ( debug >= DEBUG_INTERNAL ) {
      System.err.println("INFO: Exiting main() with exitVal="+exitval);
    }
    System.exit( exitval );
  }

} // end ExecQueueDataCollector
