/*
 * Stand-in for Fabric's AsyncTask (not served by any registry): it runs like Android's AsyncTask,
 * on Android's serial executor.
 */
package io.fabric.sdk.android.services.concurrency;

public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
