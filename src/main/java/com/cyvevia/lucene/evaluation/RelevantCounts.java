/*
 * Counts that relevance metrics read: set sizes plus relevant and non-relevant items seen.
 */
package com.cyvevia.lucene.evaluation;

public interface RelevantCounts {
  double getRelevantSize();
  double getTotalSize();
  double getNonRelevantCount();
  double getRelevantCount();
}
