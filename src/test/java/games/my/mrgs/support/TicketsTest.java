package games.my.mrgs.support;

import static games.my.mrgs.support.TestHost.unread;
import static games.my.mrgs.support.TestHost.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** checkTickets: the unread count by REST polling or by the live channel. */
@RunWith(RobolectricTestRunner.class)
public class TicketsTest {
    private TestHost host;

    @Before
    public void setUp() throws Exception {
        host = new TestHost(null);
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    @Test
    public void restCountsTheUsersOwnReplies() throws Exception {
        host.reply("u1");
        host.reply("u2");
        host.service.onUserChanged("u1");
        waitFor(() -> unread() == 1);
    }

    @Test
    public void liveChannelPushesTheCount() throws Exception {
        MRGSRemoteConfig.getInstance().update(new MRGSConfig(true, true));
        host.reply("u1");
        host.service.onUserChanged("u1");
        waitFor(() -> unread() == 1);
        assertEquals(1, host.server.hits("/support/unread"));

        host.reply("u1");
        waitFor(() -> unread() == 2);
        assertEquals(1, host.server.hits("/support/unread"));
    }

    @Test
    public void openScreenAndLostUserStopTheManager() throws Exception {
        MRGSRemoteConfig.getInstance().update(new MRGSConfig(true, false));
        host.service.onUserChanged("u1");
        waitFor(() -> host.server.openChannels() == 1);
        host.service.onUserChanged(null);
        waitFor(() -> host.server.openChannels() == 0);
        host.service.onUserChanged("u1");
        waitFor(() -> host.server.openChannels() == 1);
        MRGSMyGamesSupport.getInstance().show(Robolectric.buildActivity(Activity.class).setup().get());
        waitFor(() -> host.server.openChannels() == 0);

        int connections = host.server.hits("/support/connection");
        Thread.sleep(3500);
        assertEquals(0, host.server.openChannels());
        assertEquals(connections, host.server.hits("/support/connection"));
        assertEquals(0, host.server.hits("/support/unread"));
    }
}
