// Stand-in for the Google Play services client class of this name; own code written from the app's calls.
package com.google.android.gms.tasks;

import java.util.concurrent.CountDownLatch;

/**
 * The result of an operation that may finish later, completed through a TaskCompletionSource.
 */
public class Task<T>
{
    final CountDownLatch done = new CountDownLatch(1);
    private T result;
    private Exception exception;

    Task()
    {
    }

    void complete(T result, Exception exception)
    {
        this.result = result;
        this.exception = exception;
        done.countDown();
    }

    public T getResult()
    {
        return result;
    }

    public Exception getException()
    {
        return exception;
    }
}
