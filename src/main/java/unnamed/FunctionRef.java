package unnamed;

/**
 * The bound function reference Diagnostics.instance::recordTcpTiming, handed to the TCP probe
 * as its timing callback. The name and signature strings are reference metadata only; invoke
 * calls Diagnostics.recordTcpProbe on the bound receiver.
 */
public final class FunctionRef extends FunctionBase implements Function1 {
    public final Object receiver;
    public final Class owner;
    public final String name;
    public final String signature;
    public final int flags;

    public FunctionRef(int arity, Object receiver, Class owner, String name, String signature, int flags, int a, int b) {
        super(arity);
        this.receiver = receiver;
        this.owner = owner;
        this.name = name;
        this.signature = signature;
        this.flags = flags;
    }

    @Override
    public final Object invoke(Object t) {
        ((Diagnostics) this.receiver).recordTcpProbe((TcpTiming) t);
        return Unit.INSTANCE;
    }
}
