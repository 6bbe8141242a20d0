package unnamed;

import java.util.Iterator;

/**
 * kind picks the iterator: 0 from the CharSequence constructor, 1 from the Sequence one.
 */
public final class IterableSequence implements Sequence {
   public final int kind;
   public final Object source;
   public final SequenceStep transform;

   public IterableSequence(CharSequence source, BinaryFunction transform) {
      this.kind = 0;
      this.source = source;
      this.transform = transform;
   }

   @Override
   public final Iterator iterator() {
      return switch (this.kind) {
         case 0 -> new DelimitedRangesIterator(this);
         // Any non-zero kind iterates with TransformingIterator.
         default -> new TransformingIterator(this);
      };
   }

   public IterableSequence(Sequence source, Function1 transform) {
      this.kind = 1;
      this.source = source;
      this.transform = transform;
   }
}
