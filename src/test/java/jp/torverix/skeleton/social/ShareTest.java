/*
 * Robolectric tests of Share that drive a real Kabedon activity and read the intents it starts
 * through its shadow. Share keeps its state in statics: checkingType is the pending bonus kind and
 * startTime is the moment of the share. Each test resets checkingType and the recorded bonuses
 * first. The tests show the bonus kinds: 0 for the store, 2 for Twitter, 3 for LINE and 4 for
 * WhatsApp, with -1 meaning none. A resume at least 10000 ms after a share grants the bonus on the
 * GL thread. Apps are faked by registering packages or activities with intent filters.
 */
package jp.torverix.skeleton.social;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jp.alvezo.shipment.Kabedon;
import jp.alvezo.shipment.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /**
     * The native game's side of the share bonus: records each call and the thread it came on.
     * robolectric.properties names it, so that every test shares one sandbox and Kabedon's native
     * library is loaded only once.
     */
    @Implements(Share.class)
    public static class ShadowShare {
        /**
         * A blocking queue lets a test wait for a bonus that arrives on another thread, and it is
         * cleared before each test because it is static.
         */
        static final BlockingQueue<String> bonuses = new LinkedBlockingQueue<String>();

        @Implementation
        protected static void onGetedShareBonus(int id) {
            // Recording the thread name lets a test prove the call came through runOnGLThread, for
            // example "2 on GLThread".
            bonuses.add(id + " on " + Thread.currentThread().getName());
        }
    }

    private ActivityController<Kabedon> controller;
    private Kabedon activity;

    @Before
    public void start() {
        // checkingType is static and survives between tests, so it is reset to -1 (no pending
        // bonus) before each one.
        Share.checkingType = -1;
        ShadowShare.bonuses.clear();
        // The controller is kept so that tests can later drive pause and resume on the same
        // activity.
        controller = Robolectric.buildActivity(Kabedon.class).setup();
        activity = controller.get();
    }

    private Intent next() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    @Test
    public void twitterOpensTheWebTweetAndChecksBonus2() {
        Share.shareToTwitter("a b&c");
        assertEquals("https://twitter.com/intent/tweet?text=a+b%26c", next().getDataString());
        assertEquals(2, Share.checkingType);
    }

    @Test
    public void lineSendsOnlyWhenInstalledAndChecksBonus3() {
        Share.shareToLine("a b");
        assertNull(next());
        // A share that starts nothing must also leave no bonus pending.
        assertEquals(-1, Share.checkingType);

        install("jp.naver.line.android");
        Share.shareToLine("a b");
        assertEquals("line://msg/text/a+b", next().getDataString());
        assertEquals(3, Share.checkingType);
    }

    @Test
    public void whatsAppSendsOnlyWhenInstalledAndChecksBonus4() {
        Share.shareToWhatsApp("hello");
        assertNull(next());
        assertEquals(-1, Share.checkingType);

        install("com.whatsapp");
        Share.shareToWhatsApp("hello");
        // The started intent is a chooser that wraps the SEND intent aimed at WhatsApp's package,
        // so the send is read from EXTRA_INTENT.
        Intent send = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("com.whatsapp", send.getPackage());
        assertEquals("hello", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(4, Share.checkingType);
    }

    /**
     * Opens the review dialog and checks its title, message and cancel text, so each test checks
     * them again.
     */
    private AlertDialog review() {
        Share.shareToStore();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dialog_title_review), shadowOf(dialog).getTitle());
        assertEquals(activity.getString(R.string.dialog_message_review), shadowOf(dialog).getMessage());
        assertEquals(activity.getString(R.string.cancel), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        return dialog;
    }

    @Test
    public void storeReviewOpensTheStoreOnlyFromItsPositiveButton() {
        review().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The dialog posts the click handling to the main looper, so the looper is run until idle
        // before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(next());
        assertEquals(-1, Share.checkingType);

        AlertDialog dialog = review();
        assertEquals(activity.getString(R.string.dialog_button_review), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The market URI names the app's package, and a '#' and a possibly negative integer follow
        // it.
        assertTrue(next().getDataString().matches("market://details\\?id=jp\\.alvezo\\.shipment#-?\\d+"));
        assertEquals(0, Share.checkingType);
    }

    @Test
    public void resumingTenSecondsAfterAShareGrantsItsBonusOnTheGLThread() throws InterruptedException {
        Share.shareToTwitter("hi");
        // Moving startTime back 10000 ms makes the resume look exactly 10 seconds late, which is
        // the smallest gap that earns the bonus.
        Share.startTime -= 10000;
        // The pause followed by a resume is what makes Share compare the elapsed time and hand the
        // bonus on.
        controller.pause().resume();
        // poll waits up to 10 seconds, because the bonus is delivered on the GL thread and not on
        // the test thread.
        assertEquals("2 on GLThread", ShadowShare.bonuses.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void resumingSoonerForfeitsTheBonus() throws InterruptedException {
        install("jp.naver.line.android");
        Share.shareToLine("hi");
        // 9999 ms is one short of the threshold, and the reset to -1 shows the too-early resume
        // drops the pending check instead of keeping it.
        Share.startTime -= 9999;
        controller.pause().resume();
        assertEquals(-1, Share.checkingType);

        // No check is pending any more, so even a late resume must grant nothing.
        Share.startTime -= 10000;
        controller.pause().resume();
        final CountDownLatch glThreadDone = new CountDownLatch(1);
        // GL tasks run one at a time in order, so once this marker runs, any bonus queued before
        // it has already been recorded.
        activity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                glThreadDone.countDown();
            }
        });
        assertTrue(glThreadDone.await(10, TimeUnit.SECONDS));
        assertTrue(ShadowShare.bonuses.isEmpty());
    }

    private static String image() {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 2x2 bitmap keeps the JPEG small, and the image is passed to Share as Base64 text.
        Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        return Base64.encodeToString(jpeg.toByteArray(), Base64.DEFAULT);
    }

    /** Installs an app whose activity takes ACTION_SEND of any type. */
    private void installSender(String packageName, String activityName, String label) throws Exception {
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        ComponentName component = new ComponentName(packageName, activityName);
        // The label given here is what the chooser's LabeledIntent for this app must carry.
        pm.addActivityIfNotPresent(component).nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "*/*");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(component, filter);
    }

    @Test
    public void shareViewOffersTheTextWithTheAppNameAsSubject() {
        Share.showShareView("hello");
        Intent chooser = next();
        assertEquals("Share", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertEquals(activity.getString(R.string.app_name), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("hello", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void imageShareViewListsEachAppUnderItsOwnLabel() throws Exception {
        // No sending app is installed yet, so this call only checks the SEND intent inside the
        // chooser.
        Share.showShareView("hello", image());
        Intent send = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("hello", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("image/jpeg", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image is stored in the external MediaStore images collection and passed by its
        // content URI.
        assertTrue(stream.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/"));

        installSender("com.example.mail", "com.example.mail.Compose", "Mail");
        installSender("com.example.chat", "com.example.chat.Send", "Chat");
        Share.showShareView("hello", image());
        Intent chooser = next();
        // With two matching apps, one LabeledIntent is the chooser's main intent and the other is
        // its only initial intent. Each keeps its own label and component: Chat is the initial
        // intent and Mail is the main intent.
        LabeledIntent last = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Parcelable[] others = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(1, others.length);
        LabeledIntent first = (LabeledIntent) others[0];
        assertEquals("Chat", first.getNonLocalizedLabel());
        assertEquals("com.example.chat.Send", first.getComponent().getClassName());
        assertEquals("Mail", last.getNonLocalizedLabel());
        assertEquals("com.example.mail.Compose", last.getComponent().getClassName());
    }

    @Test
    public void twitterImageGoesToTheTwitterAppThroughTheTempFile() throws Exception {
        String image = image();
        // With no Twitter app, image kind 1 falls back to the web tweet without the image and
        // still sets bonus 2.
        Share.shareImageWithMessage(1, image, "hi");
        assertEquals("https://twitter.com/intent/tweet?text=hi", next().getDataString());
        assertEquals(2, Share.checkingType);

        installSender("com.twitter.android", "com.twitter.composer.ComposerActivity", "Tweet");
        Share.shareImageWithMessage(1, image, "hi");
        Intent tweet = next();
        // Share writes the decoded image to this fixed file in external storage and passes its
        // file URI to the composer.
        File file = new File(Environment.getExternalStorageDirectory(), "twitter_temp.jpg");
        assertEquals("com.twitter.composer.ComposerActivity", tweet.getComponent().getClassName());
        assertEquals("image/jpeg", tweet.getType());
        assertEquals("hi", tweet.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.fromFile(file), tweet.getParcelableExtra(Intent.EXTRA_STREAM));
        assertArrayEquals(Base64.decode(image, 0), Files.readAllBytes(file.toPath()));

        // Kind 2 starts nothing, because no app for it is installed in this test.
        Share.shareImageWithMessage(2, image, "hi");
        assertNull(next());
    }
}
