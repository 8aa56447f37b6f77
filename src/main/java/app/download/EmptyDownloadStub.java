/*
 * Declares an empty public class with no members or behaviour.
 */
package app.download;

public class EmptyDownloadStub { }
