package com.selrivio.myapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Plays Android's part that Robolectric leaves to the caller: it creates each service the app
 * starts or binds and hands it its intents and binds, runs the loopers and background work until
 * the app is quiet, answers for the media framework from the files' own headers, and serves the
 * app's remote files from a server on this machine.
 */
final class Host implements AutoCloseable {

    /** The media host that the shipped track list names. */
    static final String MEDIA_HOST = "http://media.selrivio.example";

    final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /** Media the framework can play, by data source, with its length in milliseconds. */
    final Map<DataSource, Integer> media = new HashMap<>();
    private final ThreadPoolExecutor background =
            new ThreadPoolExecutor(4, 4, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    /** The intents handed to started services, in order. */
    final List<Intent> delivered = new ArrayList<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private HttpServer server;
    private int startId;

    Host() {
        ShadowPausedAsyncTask.overrideExecutor(background);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            Integer duration = media.containsKey(source) ? media.get(source) : written(source);
            ShadowMediaPlayer.MediaInfo info = (duration != null) ? new ShadowMediaPlayer.MediaInfo(duration, 0) : null;
            if ((info != null) && (duration < 0)) {
                // A live stream (no length) plays on: an event far ahead keeps it from completing.
                info.scheduleInfoAtOffset(Integer.MAX_VALUE, 0, 0);
            }
            return info;
        });
        // A file descriptor stands for the file whose bytes it reads, as a decoder sees it.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> {
            ByteBuffer head = ByteBuffer.allocate(64);
            try {
                new FileInputStream(descriptor).getChannel().read(head, offset);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return "content:" + Arrays.toString(head.array());
        });
        try {
            for (String name : app.getAssets().list(Playlist.Builder.AUDIO_FOLDER)) {
                String path = Playlist.Builder.AUDIO_FOLDER + "/" + name;
                try (AssetFileDescriptor descriptor = app.getAssets().openFd(path)) {
                    addMedia(DataSource.toDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength()),
                            Playlist.readAll(app.getAssets().open(path)));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        bindable(new Intent("com.selrivio.myapp.AudioCache.action.START", null, app, AudioCacheService.class));
        bindable(new Intent("com.selrivio.myapp.audio.action.START", null, app, AudioService.class));
        bindable(new Intent("com.selrivio.myapp.audio.action.PLAY", null, app, AudioService.class));
    }

    /** Lets the app bind the service that the intent names, as the system would. */
    void bindable(Intent intent) {
        Service service = service(intent.getComponent().getClassName());
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        return (T) service(serviceClass.getName());
    }

    private Service service(String className) {
        try {
            Class<? extends Service> serviceClass = Class.forName(className).asSubclass(Service.class);
            ServiceController<? extends Service> controller = services.get(serviceClass);
            if (controller == null) {
                controller = Robolectric.buildService(serviceClass).create();
                services.put(serviceClass, controller);
            }
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the screen as the launcher does, and waits until it is quiet. */
    ActivityController<Audio390321> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app, Audio390321.class));
        ActivityController<Audio390321> controller = Robolectric.buildActivity(Audio390321.class, intent).setup();
        screens.add(controller);
        settle();
        return controller;
    }

    /** @return the list's row for the track, as the list binds it */
    static View row(Audio390321 screen, int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** @return the titles of the list's rows */
    static List<String> rows(Audio390321 screen) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount(); i++) {
            titles.add(((TextView) row(screen, i).findViewById(R.id.item_title)).getText().toString());
        }
        return titles;
    }

    /**
     * Runs the main looper, delivers started services' intents, and waits for the services'
     * threads and background tasks, until nothing is left to do.
     */
    void settle() {
        for (int round = 0; round < 500; round++) {
            boolean busy = false;
            ShadowLooper.idleMainLooper();
            Intent intent;
            while ((intent = shadowApp.getNextStartedService()) != null) {
                delivered.add(intent);
                service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
                busy = true;
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if ((looper != Looper.getMainLooper()) && !shadowOf(looper).isIdle()) {
                    shadowOf(looper).idle();
                    busy = true;
                }
            }
            if ((background.getActiveCount() > 0) || !background.getQueue().isEmpty()) {
                sleep(10);
                busy = true;
            }
            if (!busy && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
        }
        throw new IllegalStateException("the app did not settle");
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Serves the given paths on this machine; the port 0 takes a free one. */
    String serve(int port, Map<String, byte[]> files) throws IOException {
        server = HttpServer.create(new InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            String type = URLConnection.guessContentTypeFromName(exchange.getRequestURI().getPath());
            if (type != null) {
                exchange.getResponseHeaders().set("Content-Type", type);
            }
            exchange.sendResponseHeaders((body != null) ? 200 : 404, (body != null) ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        // Answers on threads of their own, so a held answer cannot keep the server from stopping.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        // The proxy setting points the media host that the shipped track list names at this
        // server; addresses on this machine bypass it.
        System.setProperty("http.proxyHost", server.getAddress().getHostString());
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    /**
     * Serves the media that the shipped track list names: two audio files, a live stream with its
     * Shoutcast status page, and a remote playlist listing a file and a stream.
     *
     * @return the media host's address
     */
    String serveMedia(int port) throws IOException {
        Map<String, byte[]> files = new HashMap<>();
        for (String name : new String[] { "evening_chime.ogg", "night_song.ogg" }) {
            files.put("/audio/" + name, resource("/media/" + name));
        }
        files.put("/stream", files.get("/audio/night_song.ogg"));
        files.put("/7.html", "<html><body>3,1,12,100,2,128,Morning Show</body></html>".getBytes(StandardCharsets.UTF_8));
        files.put("/playlists/favourites.pls", ("[playlist]\nNumberOfEntries=2\nFile1=/audio/night_song.ogg\nTitle1=Night Song\n"
                + "File2=/stream\nTitle2=Selrivio Radio\n").getBytes(StandardCharsets.UTF_8));
        serve(port, files);
        String base = MEDIA_HOST;
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            if (file.getKey().startsWith("/audio/")) {
                addMedia(DataSource.toDataSource(base + file.getKey()), file.getValue());
            }
        }
        media.put(DataSource.toDataSource(base + "/stream"), -1);
        return base;
    }

    /** Lets the media framework play the Ogg file and read its tags, as it would from its headers. */
    void addMedia(DataSource source, byte[] ogg) {
        media.put(source, oggDuration(ogg));
        Map<String, String> tags = oggTags(ogg);
        int[] keys = { MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR };
        String[] names = { "TITLE", "ARTIST", "ALBUM", "DATE" };
        for (int i = 0; i < keys.length; i++) {
            if (tags.containsKey(names[i])) {
                ShadowMediaMetadataRetriever.addMetadata(source, keys[i], tags.get(names[i]));
            }
        }
    }

    /** @return the length of a file that the app wrote here (a downloaded copy), from its header; null for none */
    private Integer written(DataSource source) {
        File file = new File((String) ReflectionHelpers.getField(source, "dataSource"));
        if (!file.isFile()) {
            return null;
        }
        try {
            addMedia(source, Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return media.get(source);
    }

    static byte[] resource(String name) throws IOException {
        try (java.io.InputStream in = Host.class.getResourceAsStream(name)) {
            return Playlist.readAll(in);
        }
    }

    /** @return the length of an Ogg Vorbis file in milliseconds, from its last granule position */
    static int oggDuration(byte[] ogg) {
        ByteBuffer bytes = ByteBuffer.wrap(ogg).order(ByteOrder.LITTLE_ENDIAN);
        int rate = bytes.getInt(indexOf(ogg, "\u0001vorbis") + 12);
        long granule = bytes.getLong(lastIndexOf(ogg, "OggS") + 6);
        return (int) (granule * 1000 / rate);
    }

    /** @return the Vorbis comments of an Ogg file, by upper-case name */
    static Map<String, String> oggTags(byte[] ogg) {
        ByteBuffer bytes = ByteBuffer.wrap(ogg).order(ByteOrder.LITTLE_ENDIAN);
        int at = indexOf(ogg, "\u0003vorbis") + 7;
        at += 4 + bytes.getInt(at);
        int count = bytes.getInt(at);
        at += 4;
        Map<String, String> tags = new HashMap<>();
        for (int i = 0; i < count; i++) {
            int length = bytes.getInt(at);
            String comment = new String(ogg, at + 4, length, StandardCharsets.UTF_8);
            int equals = comment.indexOf('=');
            tags.put(comment.substring(0, equals).toUpperCase(), comment.substring(equals + 1));
            at += 4 + length;
        }
        return tags;
    }

    private static int indexOf(byte[] data, String text) {
        return new String(data, StandardCharsets.ISO_8859_1).indexOf(text);
    }

    private static int lastIndexOf(byte[] data, String text) {
        return new String(data, StandardCharsets.ISO_8859_1).lastIndexOf(text);
    }

    /**
     * Android prepares a managed dialog each time it shows it and keeps it across recreation;
     * Robolectric's shadow prepares it once and keeps none, so Android's own code runs (named in
     * robolectric.properties).
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return Reflector.reflector(Real.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            Reflector.reflector(Real.class, realActivity).removeDialog(id);
        }

        @ForType(Activity.class)
        interface Real {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void removeDialog(int id);
        }
    }

    @Override
    public void close() {
        if (server != null) {
            server.stop(0);
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        // The app's receivers would outlive the test in the shared local broadcast manager, so the
        // screens and services end as Android would end them.
        for (ActivityController<?> screen : screens) {
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }

        background.shutdownNow();
    }
}
