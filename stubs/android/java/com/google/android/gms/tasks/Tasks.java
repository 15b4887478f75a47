// Stand-in for the Google Play services client class of this name; own code written from the app's calls.
package com.google.android.gms.tasks;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Blocking wait for a Task; not for the main thread.
 */
public class Tasks
{
    public static <T> T await(Task<T> task, long timeout, TimeUnit unit)
            throws ExecutionException, InterruptedException, TimeoutException
    {
        if (!task.done.await(timeout, unit))
        {
            throw new TimeoutException("Timed out waiting for Task");
        }
        if (task.getException() != null)
        {
            throw new ExecutionException(task.getException());
        }
        return task.getResult();
    }
}
