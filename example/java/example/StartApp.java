/*
 * Runs the app from a clean start the way a device would. It copies stubs/release into
 * target/sample-release, adds a font file and publishes that folder as the latest full release. It
 * then takes the launcher activity from the manifest's launch intent rather than naming a class.
 * Finally it pumps the main looper until "Conferindo..." is gone and prints every text the
 * launcher shows.
 */
package example;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;


import br.com.prinelin.mobile.Harness;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Publish;

/**
 * The start: publishes the sample release of stubs/release on the content stand-in, starts the
 * manifest's launcher entry as Android would, lets the update check run and prints the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Harness.reset();
        File release = new File("target/sample-release");
        copy(new File("stubs/release"), release);
        File font = new File(release, "fonts/tahoma.ttf");
        font.getParentFile().mkdirs();
        // The release needs fonts/tahoma.ttf. Its bytes come from the file named by the font
        // system property, or else from a system font path, and REPLACE_EXISTING lets repeated
        // runs overwrite the earlier copy.
        Files.copy(new File(System.getProperty("font", "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf")).toPath(),
                font.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Publish.latest(Publish.full(release, "sample-1"));
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launch intent's component names the entry activity, so the example follows whatever
        // the manifest declares as launcher.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> entry = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity launcher = Robolectric.buildActivity(entry, launch).setup().get();
        // await throws after 30 s if the check text never goes away.
        Harness.await(() -> !Harness.screen(launcher).contains("Conferindo..."));
        System.out.println("---- " + entry.getSimpleName() + " shows:\n" + Harness.screen(launcher) + "----");
    }

    /**
     * Recursive copy that keeps relative paths. Files already in the target are overwritten, and
     * files found only in the target are left in place.
     */
    static void copy(File from, File to) throws Exception {
        for (File child : from.listFiles()) {
            File target = new File(to, child.getName());
            if (child.isDirectory()) copy(child, target);
            else { target.getParentFile().mkdirs(); Files.copy(child.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING); }
        }
    }
}
