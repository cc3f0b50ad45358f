package app.collections;

/** The base of the collection helpers. */
abstract class CollectionsBase {
}
