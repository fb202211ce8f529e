package games.my.mrgs.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Activity;

import games.my.mrgs.MRGSError;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Before the host starts the module (a JVM of its own: the module keeps its state in statics). */
@RunWith(RobolectricTestRunner.class)
public class FakeTest {
    @Test
    public void callsBeforeTheStartGetTheFakesError() {
        MRGSMyGamesSupport support = MRGSMyGamesSupport.getInstance();
        List<MRGSError> errors = new ArrayList<>();
        support.show(Robolectric.buildActivity(Activity.class).get(), errors::add);
        support.checkTickets((count, error) -> errors.add(error));
        support.requestAccountDeletion((ticket, error) -> errors.add(error));
        support.cancelAccountDeletionRequest(1, errors::add);
        support.setCustomUserId("custom");
        support.setSupportNotificationListener(page -> fail("no page before the start"));

        assertNull(support.getCustomUserId());
        assertEquals(4, errors.size());
        for (MRGSError error : errors) {
            assertEquals(1000, error.getCode());
        }
    }
}
