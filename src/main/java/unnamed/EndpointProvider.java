package unnamed;

import java.util.List;

/** Supplies the approved management endpoints, in the order they are tried. */
public interface EndpointProvider {
    /** The current list of Endpoint values. */
    List current();
}
