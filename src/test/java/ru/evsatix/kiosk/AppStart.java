/*
 * Runs the app the way a phone's launcher would. Once both servers are up, it resolves the
 * launcher activity from the manifest, builds it through the full lifecycle and handles any
 * activity it starts at once. It then walks and renders the resulting window. Output goes only to
 * standard output and the PNG, and nothing is asserted.
 */
package ru.evsatix.kiosk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command (not one of the tests): boots the manifest's application and
 * launcher activity in Robolectric as a phone would, prints the texts on the screen and saves
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        AuthStandIn.start(); // the sign-in/subscription stand-in (stubs/java/standin)
        standin.CatalogueServer.start(); // the online catalogue stand-in (stubs/java/standin)
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Started application " + app.getClass().getName());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // setPackage limits the query to this app, and the first match is the one started.
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        if (found.isEmpty()) {
            System.out.println("The manifest declares no launcher activity yet.");
            return;
        }
        Class<? extends Activity> cls = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, launcher).setup().get();
        // Runs work the activity posted during setup, so any activity it starts from there is
        // recorded before the check below.
        ShadowLooper.idleMainLooper();
        Intent check = shadowOf(activity).getNextStartedActivity();
        if (check != null) { // the launcher's silent subscription check, run as a phone would
            // The started intent is run through AuthActivity and its result is waited for. The
            // last broadcast the application sent is printed as the check's answer.
            AuthStandIn.result(AuthStandIn.launch(check));
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            System.out.println("Silent subscription check: " + sent.get(sent.size() - 1).getExtras());
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen of " + cls.getName() + ":");
        printTexts(root);
        // The view is measured and laid out at a fixed 1080 by 1920 first; without this the decor
        // view has no size and draws nothing.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is resolved against the working directory, and the target directory must
        // already exist or FileOutputStream throws.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }

    /**
     * Walks depth-first, parent before children. A view that is not VISIBLE hides its whole
     * subtree, and empty texts are skipped.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
