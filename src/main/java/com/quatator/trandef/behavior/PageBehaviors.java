package com.quatator.trandef.behavior;

import com.quatator.trandef.behavior.comparators.IBehaviorOperandComparatorFactory;
import com.quatator.trandef.provider.CompoundKey;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * Holds the behavior entries stored under a single page id. This is intended to
 * be an internal class in this package.
 * 
 * @param <T> Formal type of behavior in page rules.
 */
final class PageBehaviors<T> implements Serializable {
    private static final long serialVersionUID = -4604913949243995571L;
    /**
     * The behavior entries of this page, in the order they were added.
     */
    private final List<BehaviorEntry<T>> pageRuleList;
    private final IBehaviorOperandComparatorFactory behaviorOperandComparatorFactory;

    PageBehaviors(IBehaviorOperandComparatorFactory behaviorOperandComparatorFactory) {
        // A LinkedList keeps insertion order, and searches walk entries in this order, so matches
        // come back in the order they were added.
        this.pageRuleList = new LinkedList<>();
        this.behaviorOperandComparatorFactory = behaviorOperandComparatorFactory;
    }

    public BehaviorEntry<T> put(CompoundKey key, WhereClause[] whereClauses, T value) {
        BehaviorEntry<T> behaviorEntry = new BehaviorEntry<>(key, whereClauses, value);
        // Compiling at insertion means every stored entry has its compiled key before any search
        // reads it.
        behaviorEntry.compile(this.behaviorOperandComparatorFactory);
        pageRuleList.add(behaviorEntry);
        return behaviorEntry;
    }

    public List<BehaviorEntry<T>> getBehaviors() {
        // This returns the live list, not a copy, so changes through it affect the repository.
        return this.pageRuleList;
    }

    @Override
    public String toString() {
        return "PageBehaviors [pageRuleList=" + pageRuleList + "]";
    }

}
