/*
 * The README's start command (not app code): runs the app under Robolectric, its host here,
 * against the operator server's stand-in. The launcher activity starts with XCellApplication, opens
 * setup, and the first screen that setup shows once the server has answered is printed as text
 * and drawn to target/first-screen.png.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evsario.xcell.ODPMainScreen;
import com.evsario.xcell.SetupActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import server.OperatorServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        OperatorServer server = new OperatorServer(new File("stubs/server/data")).start();
        try {
            ODPMainScreen main = Robolectric.buildActivity(ODPMainScreen.class).setup().get();
            Intent next = shadowOf(main).getNextStartedActivity();
            final SetupActivity setup = Robolectric.buildActivity(SetupActivity.class, next).setup().get();
            AndroidHost.announceNetwork();
            AndroidHost.waitFor(() -> setup.findViewById(com.evsario.sa.ucell.R.id.languages).isShown());
            System.out.println("First screen:");
            printTexts(setup.getWindow().getDecorView());
            File png = new File("target/first-screen.png");
            writePng(setup, png);
            System.out.println("Picture: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    static void printTexts(View view) {
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    static void writePng(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
