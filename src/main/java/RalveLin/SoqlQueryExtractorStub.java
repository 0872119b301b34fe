/*
 * Declares an empty package-private class inheriting everything from BaseStub.
 */
package RalveLin;

class SoqlQueryExtractorStub extends BaseStub {
}
