package go.jservicecore.gojni;

public final class R {
	private R() {}
}
