// Stand-in for com.google.firebase.storage.StorageTask (Cloud Storage for Firebase): a finished
// copy whose listeners run on the main thread, through the real play-services Task.
package com.google.firebase.storage;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.TaskExecutors;

public abstract class StorageTask<ResultT> {

    private final TaskCompletionSource<ResultT> completion = new TaskCompletionSource<>();
    private ResultT progress;

    void setProgress(ResultT snapshot) {
        progress = snapshot;
    }

    void setResult(ResultT snapshot) {
        completion.setResult(snapshot);
    }

    void setException(Exception e) {
        completion.setException(e);
    }

    /**
     * A listener added after bytes were copied is told of the last progress once.
     */
    public StorageTask<ResultT> addOnProgressListener(final OnProgressListener<? super ResultT> listener) {
        final ResultT snapshot = progress;
        if (snapshot != null) {
            TaskExecutors.MAIN_THREAD.execute(new Runnable() {
                @Override
                public void run() {
                    listener.onProgress(snapshot);
                }
            });
        }
        return this;
    }

    /**
     * A local copy is never paused, so the listener is never called.
     */
    public StorageTask<ResultT> addOnPausedListener(OnPausedListener<? super ResultT> listener) {
        return this;
    }

    public StorageTask<ResultT> addOnSuccessListener(OnSuccessListener<? super ResultT> listener) {
        completion.getTask().addOnSuccessListener(listener);
        return this;
    }

    public StorageTask<ResultT> addOnFailureListener(OnFailureListener listener) {
        completion.getTask().addOnFailureListener(listener);
        return this;
    }
}
