package com.hp.wrm.tk;

/**
 * Simple numeric incrementing data fetcher. Moves the metric ahead by 1. Useful for verifying
 * that the metric collector is running.
 */

public class IncrementFetcher extends Fetcher {

  public IncrementFetcher() {
    this( 0 );
  }

  public IncrementFetcher( double metric ) {
    super( metric );
  }

  /**
   * Simple routine that simply increments by 1 and returns the
   * value as the WRM metric.
   *
   * @return The next consecutive integer, returned as a double.
   */

  public double fetch() {
    // Adds 1 before returning, so starting from 0 the fetches return 1.0, 2.0, 3.0 and so on.
    set_metric( get_metric() + 1 );
    return get_metric();
  }

} // end IncrementFetcher
