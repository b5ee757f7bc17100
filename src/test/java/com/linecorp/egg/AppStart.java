package com.linecorp.egg;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

/**
 * The start (see the README): runs the app under Robolectric from its launcher, or from another
 * app's intent action given as -Dstart.action, against the stub server, then prints the screen it
 * ends on and saves it as target/screens/start.png. Not a test: mvn test does not pick it up.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void china() throws Exception {
        start();
    }

    @Test
    @Config(application = GlobalApplication.class)
    public void global() throws Exception {
        start();
    }

    private void start() throws Exception {
        Host.setUp();
        Host.addCameras();
        File gallery = new File(System.getProperty("start.gallery", "stubs/content/gallery"));
        Host.setGallery(gallery);
        System.out.println("content server: " + Settings.SERVICE_API_DOMAIN + ", application: "
                + RuntimeEnvironment.getApplication().getClass().getSimpleName());

        Intent intent;
        String action = System.getProperty("start.action");
        if (action == null || action.isEmpty()) {
            intent = Host.launch();
        } else {
            intent = new Intent(action);
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        final Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        Host.showSurfaces(activity.getWindow().getDecorView());
        try {
            Host.waitFor(() -> activity.findViewById(R.id.waitingDialog) == null
                    || !activity.findViewById(R.id.waitingDialog).isShown());
        } catch (AssertionError e) {
            System.out.println("the screen is still waiting");
        }
        Host.printScreen(activity, new File("target/screens/start.png"));
    }
}
