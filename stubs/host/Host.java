/*
 * The host's part that Robolectric leaves to us, shared by the start (Start) and the tests: the
 * stand-in servers on loopback with the settings infinity.origin and infinity.updates pointed at
 * them, the AndroidKeyStore stand-in registered, the network marked up (or down), a wait that runs
 * the main looper until a condition holds, and a text dump of what a screen shows.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import keystore.AndroidKeyStoreProvider;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import server.ReaderServer;
import server.UpdateServer;

public final class Host {
    public static ReaderServer reader;
    public static UpdateServer updates;
    public static File updateFolder;

    private Host() {
    }

    public static void start() throws Exception {
        AndroidKeyStoreProvider.register();
        reader = new ReaderServer();
        updateFolder = Files.createTempDirectory("updates").toFile();
        updates = new UpdateServer(updateFolder);
        System.setProperty("infinity.origin", reader.origin());
        System.setProperty("infinity.updates", updates.origin());
        network(true);
    }

    public static void stop() {
        reader.stop();
        updates.stop();
    }

    public static void network(boolean up) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (up)
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > deadline)
                throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }

    /** The first view of that type in the tree, depth first, or null. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Every text that the view tree shows, one per line, in order. */
    public static String screen(View view) {
        StringBuilder text = new StringBuilder();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ListView) {
            // Every row of the list, not only those that fit on the screen.
            ListView list = (ListView) view;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
                text.append(screen(list.getAdapter().getView(i, null, list)));
        } else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                text.append(screen(((ViewGroup) view).getChildAt(i)));
        return text.toString();
    }
}
