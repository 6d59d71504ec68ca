package pelsaTra.vReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.mobl.reminder.ReminderManager;
import com.zalnolin.mobl.target.BaseTargetFactory;
import com.zalnolin.mobl.ui.activity.LancherTabActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.zalnorix.dynamed.AppRun;
import org.zalnorix.dynamed.bll.membersOnly_SP_helper.AuthSession;
import org.zalnorix.dynamed.lancher.activity.SplashScreenActivity;
import org.zalvatec.component.vreader.R;

import pelsaTra.vReader.Activities.vReaderPhoneActivity;

/**
 * Links that leave the open document for a book: Android hands them to the app's start, which
 * passes them on to the launcher, which opens the book the link names at its document.
 */
@RunWith(RobolectricTestRunner.class)
public class BookLinksTest {

    /** A pdav: link names another book by its URL host: that book opens at the linked document. */
    @Test
    public void pdavLinkOpensTheOtherBookAtItsDocument() throws Exception {
        Books.installGuide();
        Books.installDynaMed();
        ActivityController<LancherTabActivity> launcher = startSignedIn();
        vReaderPhoneActivity reader = (vReaderPhoneActivity) launcher.get().getLocalActivityManager().getActivity("0");
        BookReaderTest.tapLink(reader, BookReaderTest.openTopic(reader, "Aspirin"), "pdav://Guid/heparin");

        follow(AppRun.await(AppRun::nextStarted), launcher);
        vReaderPhoneActivity guide = (vReaderPhoneActivity) AppRun.start(AppRun.await(AppRun::nextStarted));

        assertEquals(Books.GUIDE_TITLE, BookReaderTest.text(guide, R.id.TextView01_TitleBar));
        assertEquals("Heparin", BookReaderTest.text(guide, R.id.TextView01_SubTitle));
        assertTrue(AppRun.await(() -> BookReaderTest.loaded(guide)).contains(Books.HEPARIN_HTML));
    }

    /**
     * The launcher, showing the book in tab 0, of a user who signed in at an earlier start (the
     * session runs for a year, reminders start 7 days before its end), agreed to the terms and has
     * updated the books.
     */
    static ActivityController<LancherTabActivity> startSignedIn() {
        ActivityController<LancherTabActivity> launcher = BookReaderTest.startLauncher();
        AppRun.await(() -> launcher.get().getLocalActivityManager().getActivity("0"));
        FMSPreferences.setPreferenceString("dynamed_Preferences", "kExpirationDate", new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).format(new Date(System.currentTimeMillis() + 365L * 86400000)));
        FMSPreferences.setPreferenceLong("dynamed_Preferences", "kAlertDays", 7);
        // The session is read from these at the app's start, which here came before they were written.
        ReflectionHelpers.setStaticField(AuthSession.class, "instace", null);
        BaseTargetFactory.getInstance().getTargetConfig().setShowTos(false);
        ReminderManager.getInstance().setLastUpdatesTime(System.currentTimeMillis());
        return launcher;
    }

    /**
     * Android gives a link to the activity whose filter takes it: the app's start, which passes it
     * on to the running launcher.
     */
    static void follow(Intent link, ActivityController<LancherTabActivity> launcher) {
        ResolveInfo taker = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(SplashScreenActivity.class.getName(), taker.activityInfo.name);
        AppRun.start(new Intent(link).setClassName(RuntimeEnvironment.getApplication(), taker.activityInfo.name));
        Intent next = AppRun.await(AppRun::nextStarted);
        assertEquals(LancherTabActivity.class.getName(), next.getComponent().getClassName());
        launcher.newIntent(next);
    }
}
