/*
 * The start: launches MainActivity under Robolectric (the host here) against the stand-in reader
 * server, waits for the first refresh to come back and prints what the screen shows. Run it with
 * the README's start command; the default test run leaves it out (its name is no test's).
 */
package host;

import android.widget.ListView;

import com.zenmedor.infinity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Host.start();
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)) {
            MainActivity activity = controller.setup().get();
            Host.idleUntil(() -> {
                ListView list = Host.find(activity.getWindow().getDecorView(), ListView.class);
                return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 1;
            });
            System.out.println(Host.screen(activity.getWindow().getDecorView()));
        } finally {
            Host.stop();
        }
    }
}
