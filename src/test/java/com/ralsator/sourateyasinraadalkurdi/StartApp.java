/*
 * Runs one app screen for inspection rather than testing it. The content server must be up before
 * describeMedia fetches each .mp3 that the content folder holds, and the duration registered from
 * it is what the player and the metadata retriever then report. The launch intent comes from the
 * manifest or from a class name. AppHost then settles the screen, and printTexts and a bitmap draw
 * of the decor view give the text output and the PNG.
 */
package com.ralsator.sourateyasinraadalkurdi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

/**
 * The start (README "Start"): runs the app in Robolectric, its host here. It starts the stand-in
 * content server, gives the media player and metadata retriever what a device would decode from
 * the server's audio files (their durations), launches the launcher activity through the manifest
 * (or -Dactivity=<class name>), lets the screen settle, prints its visible texts and writes a PNG
 * of it to target/start/. Not part of the test run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        ContentServer.start();
        AppHost host = new AppHost();
        // Relative to the working directory, so the run must start at the project root. If the
        // folder is missing, list() returns null and the loop throws.
        for (String name : new File("stubs/content").list()) {
            if (name.endsWith(".mp3")) {
                describeMedia(ContentServer.BASE_URL + name);
            }
        }

        String activity = System.getProperty("activity", "");
        Intent launch;
        if (activity.isEmpty()) {
            // getLaunchIntentForPackage returns null when no activity is declared as launcher, and
            // getComponent below would then throw.
            launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        } else {
            // A name without a dot is taken as relative to the app's package. For example,
            // -Dactivity=Podcast27247 becomes com.ralsator.sourateyasinraadalkurdi.Podcast27247.
            launch = new Intent().setClassName(host.app, activity.contains(".") ? activity : host.app.getPackageName() + "." + activity);
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(type, launch).setup().get();
        // Playlists and feeds come from the content server on other threads: settle for up to 5 s.
        host.settle(50, Duration.ofMillis(100));

        View decor = screen.getWindow().getDecorView();
        System.out.println("Screen " + type.getSimpleName() + ":");
        printTexts(decor);
        // The decor size follows the qualifiers: 360x640 dp at xhdpi's density of 2 gives a
        // 720x1280 px bitmap.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/start/" + type.getSimpleName() + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    /**
     * Registers what decoding the file would give: its duration, from its length and the bitrate
     * of its first MPEG audio frame (the stand-in files are constant-bitrate MP3).
     */
    private static void describeMedia(String url) throws Exception {
        byte[] data;
        // Fetched over HTTP from the running server, so the bytes are exactly what the app would
        // download.
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            data = bytes.toByteArray();
        }
        // The header is read from the file's first bytes, so the file must begin with a frame and
        // be at least 3 bytes long. Bit 3 of the second header byte is set for MPEG-1 and clear
        // for MPEG-2.
        boolean mpeg1 = (data[1] & 0x08) != 0;
        // The upper four bits of the third byte form the bitrate index. Index 0 would divide by
        // zero, and index 15 falls outside the 15-entry tables, so only indexes 1 to 14 give a
        // duration.
        int index = (data[2] & 0xf0) >> 4;
        int[] kbps = mpeg1
                ? new int[] { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 }
                : new int[] { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 };
        // kbps equals bits per millisecond, so bits divided by kbps gives ms. For example, 48,000
        // bytes at 128 kbps gives 384,000 / 128 = 3000 ms.
        int duration = (int) (data.length * 8L / kbps[index]);
        // The player's entry is keyed by the URL's DataSource with a 50 ms preparation delay, and
        // the retriever's entry by the URL string.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(duration, 50));
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration));
    }

    private static void printTexts(View view) {
        // isShown is false when the view or any ancestor is not visible, so a hidden subtree is
        // skipped whole. Empty texts are skipped too.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println("  " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
