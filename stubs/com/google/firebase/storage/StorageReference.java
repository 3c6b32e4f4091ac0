// Stand-in for com.google.firebase.storage.StorageReference (Cloud Storage for Firebase): an
// object is a file under the stand-in's folder, and its metadata a ".metadata" file beside it.
package com.google.firebase.storage;

import android.content.Context;
import android.net.Uri;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageReference {

    private final Context context;
    private final File root;
    private final String path;

    StorageReference(Context context, File root, String path) {
        this.context = context;
        this.root = root;
        this.path = path;
    }

    /**
     * Slashes are normalised as in the SDK: empty segments are dropped.
     */
    public StorageReference child(String pathString) {
        StringBuilder childPath = new StringBuilder(path);
        for (String segment : pathString.split("/")) {
            if (segment.equals(".") || segment.equals("..")) {
                throw new IllegalArgumentException("Invalid path segment: " + segment);
            }
            if (!segment.isEmpty()) {
                childPath.append(childPath.length() == 0 ? "" : "/").append(segment);
            }
        }
        return new StorageReference(context, root, childPath.toString());
    }

    /**
     * Copies the content at uri (file or content scheme) into the object at once; the task has
     * already succeeded or failed when it is returned.
     */
    public UploadTask putFile(Uri uri, StorageMetadata metadata) {
        UploadTask task = new UploadTask();
        try {
            File object = new File(root, path);
            if (path.isEmpty() || (!object.getParentFile().isDirectory() && !object.getParentFile().mkdirs())) {
                throw new IOException("Cannot store an object at \"" + path + "\"");
            }
            long bytes;
            try (InputStream in = context.getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(object)) {
                if (in == null) {
                    throw new FileNotFoundException("Cannot read " + uri);
                }
                bytes = IOUtils.copyLarge(in, out);
            }
            try (OutputStream out = new FileOutputStream(new File(root, path + ".metadata"))) {
                metadata.properties.store(out, null);
            }
            UploadTask.TaskSnapshot snapshot = new UploadTask.TaskSnapshot(bytes, bytes);
            task.setProgress(snapshot);
            task.setResult(snapshot);
        } catch (IOException | RuntimeException e) {
            task.setException(e);
        }
        return task;
    }

    /**
     * Copies the object into destinationFile at once; a missing object fails the task.
     */
    public FileDownloadTask getFile(File destinationFile) {
        FileDownloadTask task = new FileDownloadTask();
        File object = new File(root, path);
        try {
            if (path.isEmpty() || !object.isFile()) {
                throw new FileNotFoundException("Object does not exist at location.");
            }
            try (InputStream in = new FileInputStream(object);
                 OutputStream out = new FileOutputStream(destinationFile)) {
                IOUtils.copyLarge(in, out);
            }
            task.setResult(new FileDownloadTask.TaskSnapshot());
        } catch (IOException e) {
            task.setException(e);
        }
        return task;
    }
}
