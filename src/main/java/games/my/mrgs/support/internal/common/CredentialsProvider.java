package games.my.mrgs.support.internal.common;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.internal.functions.Provider;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.Collections;
import java.util.List;

/**
 * The current host user's credentials for the support servers: empty without a user.
 */
public final class CredentialsProvider {

    public static Provider<List<MRGSMap>> newProvider() {
        return () -> {
            String userId = MRGSUsers.getInstance().getCurrentUserId();
            if (MRGSStringUtils.isEmpty(userId)) {
                return Collections.emptyList();
            }
            MRGSMap credentials = new MRGSMap();
            credentials.put("user_id", userId);
            return Collections.singletonList(credentials);
        };
    }
}
