/*
 * Value wrapper around an ActivityHolder whose equality depends on the identity of the held
 * holder, with a hash and text form derived from it.
 */
package unnamed;

public final class Pair {
    public final ActivityHolder holder;

    public Pair(ActivityHolder activityHolder) {
        this.holder = activityHolder;
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        Pair pair;
        boolean isPair = obj instanceof Pair;
        if (isPair) {
            pair = (Pair) obj;
        } else {
            pair = null;
        }
        if (pair == null || !"/assets/ui/".equals("/assets/ui/")) {
            return false;
        }
        if (isPair) {
            // Compares holders by reference, not equals, so two Pairs are equal only when they
            // wrap the very same ActivityHolder object.
            return pair.holder == this.holder;
        }
        return false;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // Equal Pairs share one holder object and therefore share this hash.
        return this.holder.hashCode() ^ 0xd5e8ecfe;
    }

    @Override // java.lang.Object
    public final String toString() {
        return "Pair{/assets/ui/ " + this.holder + "}";
    }
}
