package games.my.mrgs.support;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.api.RestClient;

import java.io.IOException;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import supportserver.SupportServer;

/** Plays the host SDK in the support tests: MRGServiceImpl started against a SupportServer on 127.0.0.1. */
public final class TestHost {
    public final SupportServer server;
    public final MRGServiceImpl service;

    public TestHost(String userId) throws Exception {
        server = SupportServer.start();
        Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> params =
                Map.of(MRGSMyGamesSupportParams.class, new MRGSMyGamesSupportParams(server.getUrl()));
        service = new MRGServiceImpl(RuntimeEnvironment.getApplication(), new MRGServiceParams("app-1", server.getUrl()), params, Map.of());
        service.onUserChanged(userId);
    }

    /** Stops the ticket manager and the server. */
    public void stop() throws InterruptedException {
        MRGSUsers.getInstance().setCurrentUserId(null);
        MRGSMyGamesSupport.getInstance().setCustomUserId(null);
        server.stop();
    }

    /** An operator answers the user. */
    public void reply(String userId) throws IOException {
        new RestClient().post(server.getUrl() + "/support/reply", new JSONObject(Map.of("user_id", userId)));
    }

    public static int unread() {
        int[] count = {-1};
        MRGSMyGamesSupport.getInstance().checkTickets((unread, error) -> count[0] = unread);
        return count[0];
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
