package games.my.mrgs.support;

import static games.my.mrgs.support.TestHost.unread;
import static games.my.mrgs.support.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.support.internal.MyGamesSupportWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The support module as the host starts it, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SupportModuleTest {
    private final MRGSMyGamesSupport support = MRGSMyGamesSupport.getInstance();
    private TestHost host;

    @Before
    public void setUp() throws Exception {
        host = new TestHost("u1");
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    private MRGSError error(long ticketId) throws InterruptedException {
        List<MRGSError> errors = new ArrayList<>();
        support.cancelAccountDeletionRequest(ticketId, errors::add);
        waitFor(() -> errors.size() == 1);
        return errors.get(0);
    }

    private long ticketId() throws InterruptedException {
        List<MRGSMyGamesSupportTicket> tickets = new ArrayList<>();
        support.requestAccountDeletion((ticket, error) -> tickets.add(ticket));
        waitFor(() -> tickets.size() == 1);
        return tickets.get(0).getId();
    }

    @Test
    public void hostStartsTheModuleWithTheParamsHostOrTheRemoteOne() throws Exception {
        assertEquals(host.server.getUrl(), ((MyGamesSupportWrapper) support).getSupportHost().getHost());
        assertEquals("6.28.0:11423", host.service.getModules().get(0).getVersionString());
        for (String action : List.of("support_deleteProfile", "deleteProfile", "support_cancelProfileDeletion", "cancelProfileDeletion")) {
            assertNotNull(action, host.service.getTransferManagerDelegate(action));
        }

        new MRGServiceImpl(RuntimeEnvironment.getApplication(), new MRGServiceParams("app-1", host.server.getUrl()), Map.of(),
                Map.of("MyGamesSupport", new JSONObject().put("host", "https://remote.invalid")));
        assertEquals("https://remote.invalid", ((MyGamesSupportWrapper) support).getSupportHost().getHost());
    }

    @Test
    public void waitingDeletionRequestsShareOneCallAndNeedAUser() throws Exception {
        List<MRGSMyGamesSupportTicket> tickets = new ArrayList<>();
        synchronized (host.server) { // the server answers under this lock: all three calls are made before the answer
            for (int i = 0; i < 3; i++) {
                support.requestAccountDeletion((ticket, error) -> tickets.add(ticket));
            }
        }
        waitFor(() -> tickets.size() == 3);
        assertEquals(1, host.server.hits("/transfer"));
        assertEquals(tickets.get(0).getId(), tickets.get(2).getId());
        assertEquals("open", tickets.get(1).getStatus());

        host.service.onUserChanged(null);
        List<MRGSError> errors = new ArrayList<>();
        support.requestAccountDeletion((ticket, error) -> errors.add(error));
        assertEquals(1010, errors.get(0).getCode());
    }

    @Test
    public void cancelReachesTheServerOrFailsItsChecks() throws Exception {
        long id = ticketId();
        assertNull(error(id));
        assertEquals(id + 1, ticketId());
        assertEquals(404, error(id + 100).getCode());
        assertEquals(1021, error(0).getCode());
        host.service.onUserChanged(null);
        assertEquals(1010, error(id).getCode());
    }

    @Test
    public void ticketManagerFollowsTheCustomIdElseTheHostUser() throws Exception {
        host.reply("u2");
        host.reply("u2");
        host.reply("custom");
        host.reply("custom");
        host.reply("custom");
        host.service.onUserChanged("u2");
        waitFor(() -> unread() == 2);
        support.setCustomUserId("custom");
        waitFor(() -> unread() == 3);
        int polls = host.server.hits("/support/unread");
        host.service.onAppStart(Robolectric.buildActivity(Activity.class).get());
        waitFor(() -> host.server.hits("/support/unread") == polls + 1);
        assertEquals(3, unread());
        support.setCustomUserId(null);
        waitFor(() -> unread() == 2);

        host.service.onUserChanged(null);
        host.service.onAppStart(Robolectric.buildActivity(Activity.class).get());
        Thread.sleep(300);
        assertEquals(polls + 2, host.server.hits("/support/unread"));
    }

    @Test
    public void supportNotificationClickIsKeptUntilAListenerIsSet() {
        MRGSMap click = new MRGSMap();
        click.put("ref", "support");
        click.put("url", "/#/tickets/5");
        host.service.onNotificationClicked(click);
        MRGSMap other = new MRGSMap();
        other.put("ref", "news");
        other.put("url", "/#/news/1");
        host.service.onNotificationClicked(other);
        other.put("ref", "support");
        other.remove("url");
        host.service.onNotificationClicked(other);

        List<String> pages = new ArrayList<>();
        support.setSupportNotificationListener(page -> pages.add(page.getPath()));
        assertEquals(List.of("/tickets/5"), pages);
    }

    @Test
    public void remoteConfigSwitchesTheLiveChannel() throws Exception {
        MRGSRemoteConfig.getInstance().update(new MRGSConfig(true, false));
        waitFor(() -> host.server.openChannels() == 1);
        MRGSRemoteConfig.getInstance().update(new MRGSConfig(false, false));
        waitFor(() -> host.server.openChannels() == 0);
    }
}
