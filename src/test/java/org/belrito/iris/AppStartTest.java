/*
 * Starts the app signed in, with one incoming chat message and one room already on the local
 * server. It then checks that the home activity stayed open and that its side menu has more than
 * five entries before taking the snapshots. Each snapshot renders the whole window to a PNG and
 * lists every shown, non-empty text view depth first.
 */
package org.belrito.iris;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.cisco.webexcalling.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The README's start command: starts the app as the host does and writes what the screen shows
 * (target/app-start/home.png and home.txt, the visible texts; menu.png and menu.txt with the
 * side menu open).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStartTest {
    private AppHarness app;

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void startsOnTheHomeScreenWithItsSideMenu() throws Exception {
        app = new AppHarness();
        app.storeAccount();
        app.http("POST", "messages", "{message:{from:'bob@example.com',to:'alice@example.com',body:'Call me back?',type:'chat'}}");
        app.http("PUT", "rooms/alice-room@conf.example.com", "{owner:'alice@example.com',state:1,bridge:'tel:5550188'}");
        HomeScreenActivity activity = app.launch(null).get();

        assertTrue(!activity.isFinishing());
        RecyclerView menu = activity.findViewById(R.id.RecyclerView);
        assertNotNull(menu.getAdapter());
        assertTrue(menu.getAdapter().getItemCount() > 5);

        // The path is relative, so the files land under the test run's working directory; mkdirs
        // also copes with the folder already existing.
        File dir = new File("target/app-start");
        dir.mkdirs();
        write(activity, new File(dir, "home"));
        ((DrawerLayout) activity.findViewById(R.id.DrawerLayout)).openDrawer(GravityCompat.START, false);
        // The drawer opens without animation, and draining the looper lets it settle before the
        // second snapshot.
        AppHarness.idle();
        write(activity, new File(dir, "menu"));
    }

    /** Writes the window as name.png and its visible texts as name.txt. */
    private static void write(HomeScreenActivity activity, File name) throws Exception {
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        // The bitmap takes the decor view's laid-out size, which the w360dp-h640dp qualifiers fix.
        // Native graphics mode is what makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Files.write(new File(name + ".txt").toPath(), texts.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void collectTexts(View view, StringBuilder out) {
        // isShown requires the view and all its ancestors to be visible, so hidden texts are left
        // out.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        // Children are visited in index order, so the text lines follow the view tree from top to
        // bottom.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
