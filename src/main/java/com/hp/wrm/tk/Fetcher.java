package com.hp.wrm.tk;

import java.util.Properties;

/**
 * Simple numeric data fetcher. Primarily acts to delegate numeric metric collection to DataCollector.
 * Subclasses should provide the fetch() method, sized to the particular interface that is being
 * exposed by the Agent.
 */

public class Fetcher {
  /**
   * Set only through props2vals; the base class never calls it itself.
   */
  protected int debug = 0;
  protected double metric;

  /**
   * Default constructor. Starts metric at 0. Does not read any properties file.
   * Derived classes may want to create a props2vals method that reads a properties list.
   */

  public Fetcher() {
    this( 0 );
  }

  /**
   * Constructor that allows you to specify the starting metric.
   * Does not read any properties file.
   * Derived classes may want to create a props2vals method that reads a properties list.
   *
   * @param metric Initial metric value.
   */

  public Fetcher( double metric ) {
    this.metric = metric;
  }

  public int get_debug () { return debug; }
  public double get_metric () { return metric; }
  /**
   * Returns the value just stored, so the call can be used inside an expression.
   */
  public double set_metric (double metric) { this.metric = metric; return metric; }

  /**
   * Base class for fetch method. Returns just the set metric value.
   * The derived classes are expected override this method in such a way as to
   * make it fetch something and return it for consumption by the DataCollector.
   *
   * @return The current metric being served by this fetcher.
   */

  public double fetch() { return metric; }

  /**
   * Called by derived Fetcher classes that also read a given properties file. Only
   * reads the debug level from it.
   *
   * @param props The properties list used to configure this object.
   */

  protected void props2vals(Properties props) {
    // There is no try here. A non-integer com.hp.wrm.tk.debug throws NumberFormatException to the
    // caller; an absent key gives 0.
    debug = Integer.parseInt( props.getProperty("com.hp.wrm.tk.debug","0") );
  }

  /**
   * Stringify method. Only prints a debug value.
   *
   * @return The current state of the Fetcher, converted to printable form.
   */

  public String toString() {
    String s = "instance of Fetcher class:  debug="+debug;
    return s ;
  }

} // end Fetcher
