/*
 * Exposes a native core through static JNI methods for starting and stopping the main tunnel,
 * running probes (including numbered slots), validating configs and reading counters, diagnostics
 * and version. The static block runs Seq.touch and _init before any native method is usable.
 */
package dev.jservice.jservicecore;

import go.Seq;

public abstract class Jservicecore {
	static {
		Seq.touch();
		_init();
	}

	private Jservicecore() {}

	/**
	 * Empty on purpose: calling it forces class loading and thus the static initialiser.
	 */
	public static void touch() {}

	private static native void _init();

	public static native void cancelProbe();

	public static native void clearDiagnostics();

	public static native long counter(String name, boolean reset);

	public static native String diagnostics();

	public static native boolean isRunning();

	public static native void start(String config, String mode, String options, Protector protector);

	public static native void startProbe(String config, String mode, String options, Protector protector);

	public static native void startProbeSlot(int slot, String config, String mode, Protector protector);

	public static native void stop();

	public static native void stopProbe();

	public static native void stopProbeSlot(int slot);

	public static native void validate(String config, String mode);

	public static native String version();

	public static final class proxyProtector implements go.Seq.Proxy, dev.jservice.jservicecore.Protector {
		private final int refnum;

		@Override public final int incRefnum() {
	        go.Seq.incGoRef(refnum, this);
	        return refnum;
	    }

		public proxyProtector(int refnum) { this.refnum = refnum; go.Seq.trackGoRef(refnum, this); }

		@Override public native boolean protect(long fd);

	}

}
