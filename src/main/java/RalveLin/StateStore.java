package RalveLin;

import java.util.HashMap;

/** Objects an operation keeps by name across calls in the same context, such as a running job. */
public class StateStore extends HashMap<String, Object> {
    /** The service kept under the name, such as the PageProvider of a paged request. */
    public Object getService(String name) {
        return get(name);
    }
}
