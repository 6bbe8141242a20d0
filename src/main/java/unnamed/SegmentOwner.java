package unnamed;

/**
 * A node of a segment list that can precede a segment.
 */
public interface SegmentOwner {
}
