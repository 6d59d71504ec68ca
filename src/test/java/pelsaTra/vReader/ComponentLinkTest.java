package pelsaTra.vReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.zalnolin.mobl.ui.activity.LancherTabActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.zalnorix.dynamed.AppRun;
import org.zalvatec.component.vreader.R;

import pelsaTra.vReader.Activities.vReaderPhoneActivity;

/** A link to a component by its id, as a mail or a web page gives it, reaches the app as BookLinksTest's do. */
@RunWith(RobolectricTestRunner.class)
public class ComponentLinkTest {

    /** A <scheme>://component/<id>/<docref> link, from outside the app, opens that book at the document. */
    @Test
    public void componentLinkOpensItsDocument() throws Exception {
        Books.installDynaMed();
        ActivityController<LancherTabActivity> launcher = BookLinksTest.startSignedIn();

        BookLinksTest.follow(new Intent(Intent.ACTION_VIEW, Uri.parse("dynamed://component/" + Books.DYNAMED + "/heparin")), launcher);
        vReaderPhoneActivity reader = (vReaderPhoneActivity) AppRun.start(AppRun.await(AppRun::nextStarted));

        assertEquals(Books.TITLE, BookReaderTest.text(reader, R.id.TextView01_TitleBar));
        assertEquals("Heparin", BookReaderTest.text(reader, R.id.TextView01_SubTitle));
        assertTrue(AppRun.await(() -> BookReaderTest.loaded(reader)).contains(Books.HEPARIN_HTML));
    }
}
