package com.selrivio.myapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start: launches the playlist screen as the launcher does, with the host playing
 * Android's part and the media server the shipped track list names (media.selrivio.example, which a proxy setting points at a server on this machine) running,
 * prints what the screen shows and writes a picture of it. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        try (Host host = new Host()) {
            host.serveMedia(0);
            Audio390321 screen = host.launch().get();
            System.out.println("Title: " + ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
            RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                View row = Host.row(screen, i);
                System.out.println("Track " + (i + 1) + ": " + text(row, R.id.item_title) + " - " + text(row, R.id.item_description));
            }
            System.out.println("Now playing: " + text(screen.getWindow().getDecorView(), R.id.track_title));
            System.out.println("Time: " + text(screen.getWindow().getDecorView(), R.id.time_current) + " / "
                    + text(screen.getWindow().getDecorView(), R.id.time_total));
            View window = screen.getWindow().getDecorView().getRootView();
            Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(picture));
            File file = new File("target/app-start.png").getAbsoluteFile();
            try (FileOutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: " + file);
        }
    }

    private static CharSequence text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText();
    }
}
