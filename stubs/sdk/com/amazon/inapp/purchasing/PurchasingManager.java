// Stand-in for the Amazon In-App Purchasing SDK (only the members this project calls); not Amazon's SDK.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Answers every request on the main thread, in order, after registerObserver's onSdkAvailable(true)
 * (sandbox: this is not the real store). Requests made before an observer is registered are held
 * until one is. Purchases end FAILED unless a test has called {@link #setPaidForTest(String)}.
 */
public final class PurchasingManager {
    private static final String DEFAULT_USER_ID = "standin-user";

    /** One entry of a user's purchase history: an entitlement granted, or one revoked. */
    private record Event(String sku, boolean revoked) {
    }

    /** Per-user state: its history (Offset indexes into it), current entitlements, SKUs a test made paid. */
    private static final class UserState {
        final List<Event> history = new ArrayList<>();
        final Set<String> entitled = new HashSet<>();
        final Set<String> paid = new HashSet<>();
    }

    private static BasePurchasingObserver observer;
    private static String userId = DEFAULT_USER_ID;
    private static final Map<String, UserState> users = new HashMap<>();
    private static final List<Consumer<BasePurchasingObserver>> pending = new ArrayList<>();
    private static int generation; // bumped by resetForTest so answers already posted are dropped

    private PurchasingManager() {
    }

    public static synchronized void registerObserver(final BasePurchasingObserver purchasingObserver) {
        observer = purchasingObserver;
        if (observer == null) {
            return;
        }
        post(o -> o.onSdkAvailable(true));
        for (final Consumer<BasePurchasingObserver> call : pending) {
            post(call);
        }
        pending.clear();
    }

    public static synchronized String initiateGetUserIdRequest() {
        final String requestId = newRequestId();
        final GetUserIdResponse response =
                new GetUserIdResponse(requestId, GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, userId);
        answer(o -> o.onGetUserIdResponse(response));
        return requestId;
    }

    public static synchronized String initiateItemDataRequest(final Set<String> skus) {
        final String requestId = newRequestId();
        final Map<String, Item> items = new LinkedHashMap<>();
        final Set<String> unavailable = new LinkedHashSet<>();
        if (skus != null) {
            for (final String sku : skus) {
                final Item item = Catalogue.ITEMS.get(sku);
                if (item != null) {
                    items.put(sku, item);
                } else {
                    unavailable.add(sku);
                }
            }
        }
        final ItemDataResponse response = new ItemDataResponse(requestId,
                unavailable.isEmpty() ? ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL
                        : ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS,
                Collections.unmodifiableMap(items), Collections.unmodifiableSet(unavailable));
        answer(o -> o.onItemDataResponse(response));
        return requestId;
    }

    public static synchronized String initiatePurchaseRequest(final String sku) {
        final String requestId = newRequestId();
        final UserState state = state(userId);
        final Item item = Catalogue.ITEMS.get(sku);
        final PurchaseResponse.PurchaseRequestStatus status;
        Receipt receipt = null;
        if (item == null) {
            status = PurchaseResponse.PurchaseRequestStatus.INVALID_SKU;
        } else if (state.entitled.contains(sku)) {
            status = PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED;
        } else if (state.paid.remove(sku)) {
            status = PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL;
            receipt = new Receipt(sku, item.getItemType());
            state.entitled.add(sku);
            state.history.add(new Event(sku, false));
        } else {
            status = PurchaseResponse.PurchaseRequestStatus.FAILED;
        }
        final PurchaseResponse response = new PurchaseResponse(requestId, userId, status, receipt);
        answer(o -> o.onPurchaseResponse(response));
        return requestId;
    }

    /** Everything in the current user's history from offset on: receipts still entitled, and revoked SKUs. */
    public static synchronized String initiatePurchaseUpdatesRequest(final Offset offset) {
        final String requestId = newRequestId();
        final UserState state = state(userId);
        final int end = state.history.size();
        final int from = Math.min(offset == null ? 0 : offset.position, end);
        final Set<String> receiptSkus = new LinkedHashSet<>();
        final Set<String> revoked = new LinkedHashSet<>();
        for (final Event event : state.history.subList(from, end)) {
            if (event.revoked()) {
                revoked.add(event.sku());
            } else if (state.entitled.contains(event.sku())) {
                receiptSkus.add(event.sku());
            }
        }
        final Set<Receipt> receipts = new LinkedHashSet<>();
        for (final String sku : receiptSkus) {
            receipts.add(new Receipt(sku, Catalogue.ITEMS.get(sku).getItemType()));
        }
        final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(requestId, userId,
                PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL,
                Collections.unmodifiableSet(receipts), Collections.unmodifiableSet(revoked), new Offset(end), false);
        answer(o -> o.onPurchaseUpdatesResponse(response));
        return requestId;
    }

    /** Test hook: the user id later requests answer for (null restores the default "standin-user"). */
    public static synchronized void setUserIdForTest(final String id) {
        userId = id == null ? DEFAULT_USER_ID : id;
    }

    /** Test hook: the current user's next purchase of sku succeeds (if sku is in the catalogue). */
    public static synchronized void setPaidForTest(final String sku) {
        state(userId).paid.add(sku);
    }

    /** Test hook: the current user loses sku; the next purchase updates list it as revoked. */
    public static synchronized void revokeForTest(final String sku) {
        final UserState state = state(userId);
        state.entitled.remove(sku);
        state.paid.remove(sku);
        state.history.add(new Event(sku, true));
    }

    /** Test hook: forgets the observer, held and posted answers, the user id and every user's entitlements. */
    public static synchronized void resetForTest() {
        observer = null;
        userId = DEFAULT_USER_ID;
        users.clear();
        pending.clear();
        generation++;
    }

    private static UserState state(final String user) {
        return users.computeIfAbsent(user, u -> new UserState());
    }

    private static String newRequestId() {
        return UUID.randomUUID().toString();
    }

    private static void answer(final Consumer<BasePurchasingObserver> call) {
        if (observer == null) {
            pending.add(call);
        } else {
            post(call);
        }
    }

    private static void post(final Consumer<BasePurchasingObserver> call) {
        final int postedIn = generation;
        new Handler(Looper.getMainLooper()).post(() -> {
            final BasePurchasingObserver target;
            synchronized (PurchasingManager.class) {
                target = postedIn == generation ? observer : null;
            }
            if (target != null) {
                call.accept(target);
            }
        });
    }
}
