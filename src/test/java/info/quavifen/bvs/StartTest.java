/*
 * Runs the launcher activity on a fresh install with the web server started, prints the launcher's
 * text, the activity it starts and the install wizard's text, and checks that the next screen is
 * the install wizard. screenText walks the window's view tree depth first and collects the text of
 * each visible TextView, skipping hidden subtrees.
 */
package info.quavifen.bvs;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;

public class StartTest extends AppTestBase {

    /** The start command: runs the launcher on a fresh install, the stand-in server up, and prints the screens. */
    @Test
    public void firstStartGoesToTheInstallWizard() {
        startServer();
        System.out.println("Stand-in web service at " + NLV.serverHost);
        NLVDrawer_Main main = Robolectric.buildActivity(NLVDrawer_Main.class).setup().get();
        ShadowLooper.idleMainLooper();
        System.out.println("Launcher shows:\n" + screenText(main));
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        System.out.println("and starts: " + (next == null ? null : next.getComponent().getShortClassName()));
        assertEquals(NLV_SettingsInstallWizard.class.getName(), next.getComponent().getClassName());
        // The wizard is built from the launcher's own intent, so it receives whatever extras the
        // launcher set.
        Activity wizard = Robolectric.buildActivity(NLV_SettingsInstallWizard.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        System.out.println("Install wizard shows:\n" + screenText(wizard));
    }

    static String screenText(Activity activity) {
        StringBuilder out = new StringBuilder();
        collectText(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collectText(View view, StringBuilder out) {
        // An INVISIBLE or GONE view ends the walk for its whole subtree, so hidden panels add no
        // text.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty TextViews are skipped; each text gets a two-space indent and its own line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append("  ").append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectText(((ViewGroup) view).getChildAt(i), out);
    }
}
