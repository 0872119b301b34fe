package RalveLin;

/** What a command's result is described by; handed on by the parameter context as it is. */
public class ResultSetInfo {
}
