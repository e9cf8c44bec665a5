package ca.evvavia.android.cilibs.billing;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in: the products the store holds as paid.
 */
public class Inventory {

    private final Set<String> purchased;

    Inventory(Set<String> purchased) {
        this.purchased = new HashSet<String>(purchased);
    }

    public boolean hasPurchase(String sku) {
        return purchased.contains(sku);
    }
}
