package RalveLin;

/** Makes items of named values. */
public class Requests {

    public static Request newRequest() {
        return new Request();
    }
}
