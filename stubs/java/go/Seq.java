// Stand-in for the gomobile runtime class go.Seq: the native command proxy library cannot be had here.
package go;

public abstract class Seq {
    private Seq() {}

    /**
     * No native library is loaded here.
     */
    public static void touch() {}
}
