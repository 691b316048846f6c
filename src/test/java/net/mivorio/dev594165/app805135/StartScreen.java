/*
 * Opens one screen chosen by the system property "screen" (default Audio323540), prints its title
 * and each row's title and description, then draws the window into a PNG under target. Native
 * graphics mode and the fixed device qualifiers make the drawing real and its size repeatable.
 */
package net.mivorio.dev594165.app805135;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: opens one launcher screen as Android would and shows it.
 * {@code mvn -q test -Dtest=StartScreen -Dscreen=Audio323541} prints the screen's title and each
 * row of its list, and writes a picture of the screen to target/Audio323541.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartScreen {

    @Test
    public void show() throws Exception {
        // Any launcher screen's simple class name may be given; the class is looked up in this
        // test's own package.
        String name = System.getProperty("screen", "Audio323540");
        Host host = new Host();
        // Class.forName throws for an unknown name, and asSubclass throws for a class that is not
        // an Activity, so a bad property fails here.
        Activity screen = host.launch(Class.forName(getClass().getPackage().getName() + "." + name)
                .asSubclass(Activity.class)).get();

        System.out.println(screen.getTitle());
        RecyclerView list = screen.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("  " + ((TextView) row.findViewById(R.id.row_title)).getText()
                    + " - " + ((TextView) row.findViewById(R.id.row_description)).getText());
        }

        View window = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; the qualifiers give a 360 by 640 dp
        // screen at xhdpi, that is 720 by 1280 pixels.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The path is relative to the working directory, so the target directory must exist when
        // the test runs.
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument 100 has no effect on the result.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + file.getAbsolutePath());
    }
}
