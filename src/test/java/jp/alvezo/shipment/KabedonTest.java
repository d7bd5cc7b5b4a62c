/*
 * Robolectric tests of Kabedon. Each test builds, creates and resumes a fresh activity. The tests
 * then check three things: the GL view and the depth and stencil sizes of its EGL config chooser,
 * that Skeleton received the activity, and the intents that launchUrl and line start through the
 * shadow activity.
 */
package jp.alvezo.shipment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.ViewGroup;

import jp.torverix.skeleton.Skeleton;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class KabedonTest {

    private Kabedon activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(Kabedon.class).setup().get();
    }

    @Test
    public void startResumesWithTheGLViewAndHandsTheActivityToSkeleton() {
        assertTrue(activity.isResumed());
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The config chooser Kabedon gives the view is kept in a private GLSurfaceView field, so
        // it and its sizes are read by reflection.
        Object chooser = ReflectionHelpers.getField(content.getChildAt(0), "mEGLConfigChooser");
        assertTrue(content.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
        assertEquals(16, (int) ReflectionHelpers.getField(chooser, "mDepthSize"));
        assertEquals(8, (int) ReflectionHelpers.getField(chooser, "mStencilSize"));
        assertSame(activity, Skeleton.getActivity());
    }

    @Test
    public void launchUrlViewsTheUrl() {
        Kabedon.launchUrl("https://example.com/news");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/news", intent.getDataString());
    }

    @Test
    public void lineSendsTheEscapedTextOnlyWhenLineIsInstalled() {
        Kabedon.line("a-b* c");
        // The LINE package is not installed yet, so line must start nothing at all.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Registering a PackageInfo under LINE's package name is enough for the installed check to
        // pass.
        PackageInfo line = new PackageInfo();
        line.packageName = "jp.naver.line.android";
        shadowOf(activity.getPackageManager()).installPackage(line);
        Kabedon.line("a-b* c");
        // The escaping is traced from "a-b* c": '-' becomes %2d, '*' becomes %2a and the space
        // becomes '+', so the text is "a%2db%2a+c".
        assertEquals("line://msg/text/a%2db%2a+c", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
