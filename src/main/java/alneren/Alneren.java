/*
 * Uninstantiable holder of native calls, set up on first class load.
 */
package alneren;

import go.Seq;

public abstract class Alneren {
	private Alneren() {}

	public static void touch() {}

	private static native void _init();

	public static native void execute();
	static {
		// Initializes the Seq class before _init runs.
		Seq.touch();
		_init();
	}
}
