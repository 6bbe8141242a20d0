/*
 * Wraps a list of display features as a value: two instances are equal when their lists are equal,
 * and hashCode and toString both come from the list.
 */
package unnamed;

import java.util.List;

public final class WindowLayoutInfo {
  public final List displayFeatures;

  public WindowLayoutInfo(List displayFeatures) {
    this.displayFeatures = displayFeatures;
  }

  @Override
  public final boolean equals(Object other) {
    if (this == other) {
      return true;
    } else if (other != null && WindowLayoutInfo.class.equals(other.getClass())) {
      WindowLayoutInfo that = (WindowLayoutInfo) other;
      return this.displayFeatures.equals(that.displayFeatures);
    } else {
      return false;
    }
  }

  @Override
  public final int hashCode() {
    return this.displayFeatures.hashCode();
  }

  @Override
  public final String toString() {
    // Two features a and b print as WindowLayoutInfo{ DisplayFeatures[a, b] }.
    return CollectionUtils.joinToString(this.displayFeatures, ", ", "WindowLayoutInfo{ DisplayFeatures[", "] }", null, 56);
  }
}
