package stubs.host;

import android.app.Application;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;

/**
 * Stand-in for what a device's zygote has done before the app's process starts: the native
 * graphics' JNI constants are set up on the main thread. Robolectric's native runtime sets them up
 * on the first call that needs them; when that call comes from a background thread (the PDF
 * reader's page previews decode their cached files in an AsyncTask) it can use the main thread's
 * JNI environment, and the process aborts ("JniConstants: Class not found"). The application's
 * onCreate, empty on the platform, decodes an empty file by its descriptor once, which sets them up.
 * A Robolectric shadow, registered for the start and every test in src/test/resources/robolectric.properties.
 */
@Implements(Application.class)
public class NativeGraphicsPreload extends ShadowApplication {

    @Implementation
    protected void onCreate() {
        try {
            File empty = File.createTempFile("preload", ".png");
            try (FileInputStream in = new FileInputStream(empty)) {
                BitmapFactory.decodeFileDescriptor(in.getFD());
            } finally {
                empty.delete();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
