package unnamed;

/**
 * Sizes shared by the channel segments.
 */
public final class ChannelConstants {
    // Cells per channel segment.
    public static final int SEGMENT_SIZE = 32;

    private ChannelConstants() {
    }
}
