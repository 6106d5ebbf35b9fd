/*
 * Hooks that an async operation invokes before its work starts and after a successful result.
 */
package dte.com.DTEScanner.OperationsThreads.interfaces;

public interface InterfaceContextAsyncTask {

    public void context_onPreExecute();
    public void context_onPostExecute();

}
