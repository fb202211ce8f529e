// Stand-in for the host SDK core's module type: what the host asks of each module it loads.
package games.my.mrgs.internal;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;

import java.util.Map;

import org.json.JSONObject;

public interface MRGSModule {
    String getName();

    String getBuild();

    String getVersion();

    String getVersionString();

    boolean init(MRGService service,
                 MRGServiceParams serviceParams,
                 Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
                 Map<String, JSONObject> remoteParams);
}
