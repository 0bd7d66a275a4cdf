/*
 * A Scored item that also carries an integer ID.
 */
package com.cyvevia.lucene.evaluation;

import com.cyvevia.lucene.util.Scored;

public interface ScoredID extends Scored {
  int getID();
}
