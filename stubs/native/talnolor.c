/* Stand-in for the offline kernel library: empty, so that System.loadLibrary("talnolor") succeeds. */
