/*
 * Each method forwards its arguments straight to one ICU collator, map, set or future call and
 * adds no checks of its own, so every null, type and failure rule comes from that library call.
 */
package com.meldetro.react.service;

import android.icu.text.Collator;
import android.icu.text.RuleBasedCollator;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

// Static wrappers around collator, collection and future calls.
public final class CollectionHelpers {

    public static void enableLowerCaseFirst(RuleBasedCollator c) {
        c.setLowerCaseFirst(true);
    }

    public static void enableCanonicalDecomposition(RuleBasedCollator c) {
        c.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
    }

    public static Object getOrDefaultEmpty(Map m, String key) {
        // A missing key gives the empty string, but a key mapped to null still gives null under
        // Map.getOrDefault.
        return m.getOrDefault(key, "");
    }

    public static void enableCaseLevel(RuleBasedCollator c) {
        c.setCaseLevel(true);
    }

    public static void mergeCounts(HashMap m, Integer k, Integer delta, IntSumFunction sum) {
        // Adds delta to the count stored at k, or stores delta when k is absent; e.g. {5=2} merged
        // with k 5 and delta 3 becomes {5=5}.
        m.merge(k, delta, sum);
    }

    public static void removeZeroEntry(Map m, Object key) {
        // Removes the entry only while its value equals the String "0"; an Integer 0 does not
        // match and stays.
        m.remove(key, "0");
    }

    public static void removeIfMatches(Set s, Predicate p) {
        s.removeIf(p);
    }

    public static void failFuture(CompletableFuture f, Throwable t) {
        f.completeExceptionally(t);
    }
}
