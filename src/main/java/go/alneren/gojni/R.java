package go.alneren.gojni;

public final class R {
	private R() {}
}
