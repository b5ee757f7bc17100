package com.linecorp.egg;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.linecorp.egg.adapter.CategoryAdapter;
import com.linecorp.egg.adapter.MaskAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Before
    public void setUp() throws Exception {
        Host.setUp();
        Host.addCameras();
    }

    @Test
    public void launcherOpensTheCameraScreenWithTheServersCategories() throws Exception {
        final LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Host.waitFor(launch::isFinishing);
        Intent next = shadowOf(launch).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(MainActivity.EXTRA_SHOW_COACH, false));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        Host.showSurfaces(main.findViewById(R.id.cameraContainer));
        Host.waitFor(() -> main.findViewById(R.id.btnCapture).isEnabled());
        main.findViewById(R.id.tglBtnMask).performClick();
        Host.waitFor(() -> true);
        Host.printScreen(main, new File("target/screens/launch.png"));
    }
}
