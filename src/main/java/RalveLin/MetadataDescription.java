package RalveLin;

import java.util.ArrayList;
import java.util.HashMap;

/** Field descriptions from the Metadata API for the objects named, kept by object and field. */
public class MetadataDescription {
    private final ArrayList names;
    private final HashMap<String, String> descriptions = new HashMap<String, String>();

    public MetadataDescription(ArrayList names) {
        this.names = names;
    }

    public ArrayList getNames() {
        return names;
    }

    public void setDescription(String objectName, String fieldName, String description) {
        descriptions.put((objectName + "." + fieldName).toLowerCase(), description);
    }

    /** The field's description, or null when the Metadata API has none. */
    public String getDescription(String objectName, String fieldName) {
        return descriptions.get((objectName + "." + fieldName).toLowerCase());
    }
}
