// Stand-in for the host SDK core's map type.
package games.my.mrgs;

import java.util.HashMap;

public class MRGSMap extends HashMap<String, Object> {
}
