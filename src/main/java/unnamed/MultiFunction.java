/*
 * A two-argument function shaped by kind and by target's runtime type. Kind 0 posts a WebView
 * event to the activity's UI thread. Kind 1 orders NodePairs by their String second values using a
 * Collator. Other kinds find where any of a set of chars first occurs in a CharSequence, starting
 * from a given index.
 */
package unnamed;

import android.app.Activity;

import com.ellalix.vpn.MainActivity;

import java.text.Collator;
import java.util.NoSuchElementException;

public final class MultiFunction implements MethodInvoker {
  public final int kind;
  public final Object target;

  public MultiFunction(int kind, Object target) {
    this.kind = kind;
    this.target = target;
  }

  public final Object invoke(Object first, Object second) {
    switch (this.kind) {
      case 0:
        Activity activity = (MainActivity) this.target;
        String eventName = (String) first;
        String payload = (String) second;
        eventName.getClass();
        payload.getClass();
        // This only queues the work; ActionRunnable kind 2 touches the WebView, which must happen
        // on the UI thread.
        activity.runOnUiThread(new ActionRunnable(activity, eventName, payload, 2));
        return VpnController.MODE_UNIT;
      case 1:
        Collator collator = (Collator) this.target;
        NodePair nodePair = (NodePair) first;
        // Returns a negative, zero or positive Integer per the Collator's locale rules, so it
        // works as a comparator.
        return Integer.valueOf(collator.compare((String) nodePair.second, (String) ((NodePair) second).second));
      default:
        // Finds the first occurrence of any of the given chars, starting at the given index.
        char[] chars = (char[]) this.target;
        CharSequence charSequence = (CharSequence) first;
        charSequence.getClass();
        int position = ((Integer) second).intValue();
        int found = -1;
        if (chars.length == 1 && (charSequence instanceof String)) {
          int length = chars.length;
          if (length == 0) {
            throw new NoSuchElementException("Array is empty.");
          } else if (length != 1) {
            throw new IllegalArgumentException("Array has more than one element.");
          } else {
            char single = chars[0];
            found = ((String) charSequence).indexOf(single, position);
          }
        } else {
          // Negative starts count as 0, as String.indexOf does in the single-char path.
          if (position < 0) {
            position = 0;
          }
          int seqLength = charSequence.length();
          // A start past the end skips the scan; for example, chars {'a','b'} over "xxb" from 0
          // checks x, x, then b and finds 2.
          if (position <= seqLength - 1) {
            while (true) {
              char charAt = charSequence.charAt(position);
              int charCount = chars.length;
              int index = 0;
              while (true) {
                if (index >= charCount) {
                  break;
                } else if (chars[index] == charAt) {
                  found = position;
                  break;
                } else {
                  index++;
                }
              }
              if (found != -1 || position == seqLength - 1) {
                break;
              }
              position++;
            }
          }
        }
        if (found < 0) {
          return null;
        }
        // A miss gives null; a hit gives a NodePair of the index and 1.
        return new NodePair(Integer.valueOf(found), 1);
    }
  }
}
