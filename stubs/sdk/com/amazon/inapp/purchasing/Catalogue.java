// Stand-in for the Amazon In-App Purchasing SDK (only the members this project calls); not Amazon's SDK.
// This is the stand-in's catalogue: the game's SKUs with their titles and prices (kept in code,
// because stubs/sdk is compiled as a source root and resources there are not copied).
package com.amazon.inapp.purchasing;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

final class Catalogue {
    static final Map<String, Item> ITEMS;

    static {
        final Map<String, Item> items = new LinkedHashMap<>();
        add(items, "com.evsavo.fmh2016.product0", "Product 0", "$1.99");
        add(items, "com.evsavo.fmh2016.product1", "Product 1", "$2.99");
        ITEMS = Collections.unmodifiableMap(items);
    }

    private static void add(final Map<String, Item> items, final String sku, final String title, final String price) {
        items.put(sku, new Item(sku, Item.ItemType.ENTITLED, price, title, title));
    }

    private Catalogue() {
    }
}
