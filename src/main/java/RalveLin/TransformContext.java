package RalveLin;

/** The query's context that a transform is run in, handed to the transform through TransformState. */
class TransformContext {
}
