// Stand-in for com.google.firebase.storage.FileDownloadTask (Cloud Storage for Firebase): the copy
// of an object from the stand-in's folder into a local file.
package com.google.firebase.storage;

public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {

    FileDownloadTask() {
    }

    public static class TaskSnapshot {

        TaskSnapshot() {
        }
    }
}
