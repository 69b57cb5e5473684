// Stand-in for nanotasks (com.fabiendevos:nanotasks), which is not served here: the work to run
// off the main thread.
package com.nanotasks;

public interface BackgroundWork<T> {

    T doInBackground() throws Exception;
}
