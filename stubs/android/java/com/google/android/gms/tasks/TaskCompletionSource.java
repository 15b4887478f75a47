// Stand-in for the Google Play services client class of this name; own code written from the app's calls.
package com.google.android.gms.tasks;

/**
 * The producer's side of a Task.
 */
public class TaskCompletionSource<T>
{
    private final Task<T> task = new Task<>();

    public Task<T> getTask()
    {
        return task;
    }

    public void setResult(T result)
    {
        task.complete(result, null);
    }

    public void setException(Exception exception)
    {
        task.complete(null, exception);
    }
}
