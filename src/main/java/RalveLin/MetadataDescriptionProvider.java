package RalveLin;

/** Gives the descriptions that the Metadata API holds for objects and their fields. */
public interface MetadataDescriptionProvider {
    void loadDescriptions(MetadataDescription description, Request input) throws ParseException2;
}
