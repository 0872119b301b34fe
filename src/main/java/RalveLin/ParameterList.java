package RalveLin;

import java.util.ArrayList;

/** The parameters of a command, in order. */
public class ParameterList extends ArrayList<Parameter> {
}
