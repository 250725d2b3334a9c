package app.eldatro.tesla;

public final class R {
	private R() {}
}
