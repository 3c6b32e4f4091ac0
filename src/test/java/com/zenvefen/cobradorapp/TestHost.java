package com.zenvefen.cobradorapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.constraints.trackers.Trackers;

import com.zenvefen.cobradorapp.bl.CustomUtilities;
import com.zenvefen.cobradorapp.bl.PinSettings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedSystemClock;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;

/**
 * The host's part that Robolectric does not do by itself: it creates androidx.startup's provider, as the
 * system does at process start, so the manifest's WorkManager initializer runs. androidx.startup and
 * WorkManager keep static singletons, which are cleared first so each test gets its own.
 */
public final class TestHost {
    private TestHost() {}

    public static void startWorkManager() {
        try {
            setStatic(AppInitializer.class, "sInstance");
            setStatic(WorkManagerImpl.class, "sDefaultInstance");
            setStatic(WorkManagerImpl.class, "sDelegatedInstance");
            setStatic(Trackers.class, "sInstance");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Robolectric.setupContentProvider(InitializationProvider.class, "com.zenvefen.cobradorapp.androidx-startup");
    }

    /**
     * Creates the manifest's FileProvider as the system does at process start. FileProvider keeps its roots in a
     * static cache, and each test's app has other folders, so the cache is cleared first.
     */
    public static void startFileProvider() {
        try {
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Robolectric.buildContentProvider(FileProvider.class).create(RuntimeEnvironment.getApplication()
                .getPackageManager().resolveContentProvider("com.zenvefen.cobradorapp.provider", PackageManager.GET_META_DATA));
    }

    /** The device's network: connected and validated, as WorkManager's CONNECTED constraint asks. */
    public static void connectNetwork() {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    /**
     * On a device SystemClock.sleep blocks the thread; under Robolectric it only moves the clock, so the
     * wait loops of the workers and screens would run out before the main looper delivers the stand-ins'
     * answers. Off the main thread it also waits a little here.
     */
    @Implements(SystemClock.class)
    public static class WaitingSleep extends ShadowPausedSystemClock {
        @Implementation
        protected static void sleep(long millis) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                try {
                    Thread.sleep(Math.min(millis, 500));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            ShadowPausedSystemClock.sleep(millis);
        }
    }

    /**
     * A camera app answers the screen's camera button with the picture; meanwhile the system recreates the screen
     * behind it (as after the process was killed), and the picture returns to the recreated screen, which is given.
     */
    public static <T extends Activity> T cameraReturnsToRecreated(ActivityController<T> screen, File picture) throws IOException {
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(camera, filter);

        screen.get().findViewById(R.id.bCamera).performClick();
        Intent capture = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        File[] taken = new File(new CustomUtilities().getAppPath(screen.get(), "Images")).listFiles();
        Files.copy(picture.toPath(), taken[0].toPath(), StandardCopyOption.REPLACE_EXISTING);
        T recreated = screen.recreate().get();
        shadowOf(recreated).receiveResult(capture, Activity.RESULT_OK, null);
        return recreated;
    }

    /**
     * With the PIN on, the app stays in the background past the lock delay and the system recreates the screen
     * on return (as after a configuration change). Gives the class of the screen the recreated one started.
     */
    public static String recreatedAfterLockDelay(ActivityController<?> screen) {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        new PinSettings().populateForm(app, true, "1234", "1234", "First pet?", "Rex");
        screen.pause().stop();
        app.mLastPause = System.currentTimeMillis() - app.MAX_WAIT_LOCK * 10 - 1000;
        Intent next = shadowOf(screen.recreate().get()).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /** Waits until every work of the unique name has finished (or the timeout runs out) and returns them. */
    public static List<WorkInfo> awaitUniqueWork(String uniqueName, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        WorkManager wm = WorkManager.getInstance(RuntimeEnvironment.getApplication());
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            List<WorkInfo> infos = wm.getWorkInfosForUniqueWork(uniqueName).get();
            boolean finished = !infos.isEmpty();
            for (WorkInfo info : infos) {
                finished &= info.getState().isFinished();
            }
            if (finished || System.currentTimeMillis() > end) {
                return infos;
            }
            Thread.sleep(50);
        }
    }

    private static void setStatic(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
