/*
 * Compares a gold collection with a test collection as sets and reports their overlap in the form
 * RelevantCounts uses. The three buckets are computed once in the constructor, and the count
 * methods read their sizes.
 */
package edu.bellalia.ict.saso.framebank;

import com.cyvevia.lucene.evaluation.RelevantCounts;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class DiffResult<C> implements RelevantCounts {

    private Collection<C> mExact;
    private Collection<C> mAdded;
    private Collection<C> mRemoved;

    /**
     * With gold {a, b} and test {b, c}, the exact set is {b}, added is {c} and removed is {a}.
     * Duplicates collapse because each result is a HashSet.
     */
    public DiffResult(Collection<C> gold, Collection<C> test)
    {
	Set<C> testSet = new HashSet<C>(test);
	testSet.retainAll(gold);
	mExact = testSet;

	testSet = new HashSet<C>(test);
	testSet.removeAll(gold);
	mAdded = testSet;

	Set<C> goldSet = new HashSet<C>(gold);
	goldSet.removeAll(test);
	mRemoved = goldSet;
    }

    public Collection<C> getAdded() { return mAdded; }
    public Collection<C> getExact() { return mExact; }
    public Collection<C> getRemoved() { return mRemoved; }


    public double getNonRelevantCount() {
	return getAdded().size();
    }

    /**
     * Exact plus removed counts every distinct gold element, so this is the size of the gold set.
     */
    public double getRelevantSize() {
	return getExact().size() + getRemoved().size();
    }

    public double getTotalSize() {
	return 0.0;
    }

    public double getRelevantCount() {
	return getExact().size();
    }

    /**
     * Each line is prefixed by its bucket: a space for exact, "-" for gold-only and "+" for
     * test-only.
     */
    public String toString() {
	StringBuffer sb = new StringBuffer();
	for (Object o : getExact()) {
	    sb.append(" ").append(o).append("\n");
	}
	for (Object o : getRemoved()) {
	    sb.append("-").append(o).append("\n");
	}
	for (Object o : getAdded()) {
	    sb.append("+").append(o).append("\n");
	}
	return sb.toString();
    }
}
