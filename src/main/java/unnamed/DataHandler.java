package unnamed;

import java.nio.ByteBuffer;

/**
 * Callback that takes a ByteBuffer of data together with a Completion object.
 */
public interface DataHandler {
   void handleData(ByteBuffer buffer, Completion completion);
}
