package py.com.mambo.encuestaroemmers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/** Runs the app under Robolectric against the stub server and its shipped data. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer(new File("stubs/server/data/datos.json")).start(8080);
    }

    @AfterClass
    public static void stopServer() {
        // withServer stops and restarts the server around single tests, so this is the last stop.
        server.stop();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        // Same file as Ctx: name "encuestaRoemmers", mode 0 (MODE_PRIVATE).
        return app().getSharedPreferences("encuestaRoemmers", 0);
    }

    /** Runs the main looper, its clock included, until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        // Up to 1000 rounds, each moving the looper clock 100 ms and sleeping 20 ms so Volley and
        // worker threads can post back. That is at most 100 s of looper time and about 20 s of
        // real time.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Fails the test if the condition still doesn't hold.
        assertEquals(true, condition.getAsBoolean());
    }

    /** Waits until the app starts an activity of that class (ignoring permission requests) and starts it. */
    static <T extends Activity> T next(Class<T> type) {
        waitFor(() -> {
            // Peeks, so the intent stays queued until it matches and is then taken below.
            Intent intent = shadowOf(app()).peekNextStartedActivity();
            return intent != null && intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName());
        });
        // Built from the started intent, so its extras reach the new activity.
        return Robolectric.buildActivity(type, shadowOf(app()).getNextStartedActivity()).setup().get();
    }

    /** Splash with the congress stored, up to the main menu that it opens. */
    static MenuPrincipal menu(String congresoId) {
        prefs().edit().putString("congreso_id", congresoId).commit();
        // Splash reads congreso_id, so it is committed first.
        Robolectric.buildActivity(Splash.class).setup();
        MenuPrincipal menu = next(MenuPrincipal.class);
        // Drops the menu's permission request.
        shadowOf(app()).clearNextStartedActivities();
        return menu;
    }

    /** Taps the view that shows the text and starts the screen that it opens. */
    static <T extends Activity> T open(Activity from, String text, Class<T> type) {
        find(from.getWindow().getDecorView(), text).performClick();
        return next(type);
    }

    static View find(View view, String text) {
        // Whole-text match. The first match in depth-first order wins.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static void click(ListView list, int position) {
        // The item's view comes fresh from the adapter, and the position also serves as the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Runs the test with the server down, or serving the given data instead of the shipped data. */
    static void withServer(String data, Runnable test) throws Exception {
        // Frees port 8080 for the replacement server or for withFlakyServer's socket.
        server.stop();
        StubServer other = null;
        try {
            if (data != null) {
                File file = File.createTempFile("datos", ".json");
                Files.write(file.toPath(), data.getBytes(StandardCharsets.UTF_8));
                other = new StubServer(file).start(8080);
            }
            test.run();
        } finally {
            if (other != null) {
                other.stop();
            }
            // Restarts the shipped server even when the test fails.
            startServer();
        }
    }

    /**
     * Runs the test with a server that answers the first request with a line that is no HTTP, a
     * failure that the HTTP client does not retry itself, and each later one with the reply.
     */
    static void withFlakyServer(String reply, Runnable test) throws Exception {
        // null data leaves port 8080 free for this socket.
        withServer(null, () -> {
            try {
                ServerSocket socket = new ServerSocket(8080);
                Thread accepting = new Thread(() -> {
                    for (int n = 0; ; n++) {
                        try (Socket client = socket.accept()) {
                            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
                            // Reads the request headers up to the blank line. The body is never
                            // read.
                            while (!in.readLine().isEmpty()) {
                            }
                            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
                            // Only the first connection (n == 0) gets the broken line.
                            // Content-Length counts UTF-8 bytes, so "é" counts 2.
                            client.getOutputStream().write((n == 0 ? "no http\r\n" : "HTTP/1.1 200 OK\r\nContent-Type: application/json; charset=utf-8\r\n"
                                    + "Content-Length: " + body.length + "\r\nConnection: close\r\n\r\n" + reply).getBytes(StandardCharsets.UTF_8));
                        } catch (IOException e) {
                            // accept throws once the socket is closed, which ends the thread.
                            return;
                        }
                    }
                });
                accepting.start();
                try {
                    test.run();
                } finally {
                    socket.close();
                    // The port is free only once the thread has left accept.
                    accepting.join();
                }
            } catch (IOException | InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
    }

    /** Waits for a dialog with that title and checks its message. */
    static void assertDialog(String title, String message) {
        // Waits for the title, because an earlier dialog can still be the latest one.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertEquals(message, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** The texts of the view's TextViews, in layout order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // TextView subclasses such as Button count too, in depth-first order.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    static <T extends View> T view(Activity activity, int id) {
        T view = activity.findViewById(id);
        // Fails at once when the layout lacks the id.
        assertNotNull(view);
        return view;
    }
}
