package org.zalnorix.dynamed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.zalnolin.mobl.MOBL;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Runs the app as Android would: the main looper is idled while background work finishes, and
 * activities that the app starts are created and resumed in turn.
 */
public final class AppRun {
    private AppRun() {
    }

    /** Idles the main looper until the supplier gives a value (not null, not false). */
    public static <T> T await(Supplier<T> supplier) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = supplier.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets background work and posted messages run for a while. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Those of the dialogs shown after the first {@code count} that are still showing. */
    public static List<Dialog> showingSince(int count) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        return dialogs.subList(count, dialogs.size()).stream().filter(Dialog::isShowing).collect(Collectors.toList());
    }

    /** The next activity the app started, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The device as the app expects it: its shared storage is mounted. */
    public static void device() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Installs test components (src/test/resources/components/NAME) in Documents/Components, as
     * an update leaves them: the app finds them at its next scan of the components.
     */
    public static void install(String... names) {
        try {
            for (String name : names) {
                Path from = Paths.get(AppRun.class.getResource("/components/" + name).toURI());
                Path to = Paths.get(MOBL.urlForInstalledComponents().getPath(), name);
                List<Path> files;
                try (Stream<Path> walk = Files.walk(from)) {
                    files = walk.collect(Collectors.toList());
                }
                for (Path file : files) {
                    Path target = to.resolve(from.relativize(file).toString());
                    if (Files.isDirectory(file)) {
                        Files.createDirectories(target);
                    } else {
                        Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Creates, starts and resumes the activity the intent names. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
