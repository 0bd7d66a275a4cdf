/*
 * Scores a ranked list one item at a time: each add(boolean) records whether the next item is
 * relevant, updates the counts kept by DefaultRelevantCounts and adds to running sums for average
 * precision, ROC area and first-item accuracy. Getters turn those sums and counts into metrics,
 * some through EvaluationFramework, and the static Function constants expose each metric by name.
 * The nested accumulators merge many EValues: the micro one pools their counts, the macro one
 * averages each metric over the values added, and MicroMacroAccumulator feeds each value to one of
 * each.
 */
package com.cyvevia.lucene.evaluation;

public class EValue extends DefaultRelevantCounts {
  /**
   * Sum of the precision at each relevant rank; getAveragePrecision divides it by the relevant
   * count.
   */
  private double mSumInterpolatedPrecision;
  /**
   * For each non-relevant item, gains the number of relevant items already ranked above it, which
   * is the count of correctly ordered pairs that getROCArea divides.
   */
  private int mSumInterpolatedROCArea;
  /**
   * 1 when the first item added was relevant, otherwise 0; it can only be raised while the total
   * count is 1.
   */
  private int mAccuracy;
  
  /**
   * Empty Value
   */
  public EValue(double inTotalSize, double inRelevantSize) {
    super(inTotalSize, inRelevantSize);
  }
  
  /**
   * Total size 0 with the given relevant size.
   */
  public EValue(int inRelevantSize) {
    this(0, inRelevantSize);
  }
  
  public EValue() {
    this(0);
  }
  
  /**
   * Takes the three local sums from inValue so the new value scores the same; the RelevantCounts
   * constructor below leaves them at zero.
   */
  @SuppressWarnings("unchecked")
  public EValue(EValue inValue) {
    super(inValue);
    mSumInterpolatedPrecision = inValue.mSumInterpolatedPrecision;
    mSumInterpolatedROCArea = inValue.mSumInterpolatedROCArea;
    mAccuracy = inValue.mAccuracy;
  }
  
  /**
   * The local sums start at zero here, whatever counts inValue carries.
   */
  public EValue(RelevantCounts inValue) {
    super(inValue);
  }
  
  /**
   * Items must be added in rank order, best first, because each step reads the counts after
   * super.add has recorded the new item; for R, N, R the ROC sum gains 1 at the N, one relevant
   * item being above it.
   */
  public void add(boolean inRelevant) {
    super.add(inRelevant);
    if (inRelevant) {
      // The total count is 1 only for the first item, so this scores precision at rank one.
      if (getTotalCount() == 1) mAccuracy++;
      // Precision at this rank, taken after the item is counted: for the third item of R, N, R it
      // is 2/3.
      mSumInterpolatedPrecision += getRelevantCount() / getTotalCount();
    } else
    mSumInterpolatedROCArea += getRelevantCount();
    
  }
  
  /**
   * Adds inRelevantSize relevant items and no others, so for a positive size average precision,
   * accuracy and ROC area are all 1.
   */
  public static EValue perfectScore(int inTotalSize, int inRelevantSize) {
    EValue ev = new EValue(inTotalSize, inRelevantSize);
    for (int i = 0; i < inRelevantSize; ++i) ev.add(true);
    return ev;
    
  }
  
  public double getAccuracy() {
    return mAccuracy;
    
  }
  
  /**
   * Divides by the number of relevant items added. For R, N, R this gives (1 + 2/3) / 2, about
   * 0.833. A value with no relevant items gives 0.
   */
  public double getAveragePrecision() {
    double tc = getRelevantCount();
    return (tc==0)? 0 : mSumInterpolatedPrecision / tc;
  }
  
  public double getPrecision() {
    return EvaluationFramework.precision(this);
  }
  
  public double getRecall() {
    return EvaluationFramework.recall(this);
  }
  
  public double getFScore() {
    return EvaluationFramework.fmeasure(this);
  }
  
  public double getPMiss() {
    return EvaluationFramework.pmiss(this);
  }
  
  public double getPFalseAlarm() {
    return EvaluationFramework.pfalsealarm(this);
  }
  
  /**
   * No relevant items gives 0 and no non-relevant items gives 1; otherwise correctly ordered pairs
   * over all pairs, so R, N, R gives 1 / (2 * 1) = 0.5.
   */
  public double getROCArea() {
    return (getRelevantCount() == 0)? 0 : 
      (getNonRelevantCount() == 0)? 1 :
        (double)mSumInterpolatedROCArea / (getRelevantCount()*getNonRelevantCount());
  }
  
  public EValue getValue() {
    return this;
  }
  
  @Override
  public String toString() {
    return super.toString() + 
    ", precision=" + getPrecision() +
    ", recall=" + getRecall() +
    ", fscore=" + getFScore() +
    ", accuracy=" + getAccuracy() +
    ", map=" + getAveragePrecision();
  }
  
  /**
   * Each constant pairs a metric getter with a readable name from toString, so callers can choose
   * a metric as a value.
   */
  @SuppressWarnings("unchecked")
  public static final Function<EValue, EValue> kIdentity = 
    new Function<EValue, EValue>() {
    public EValue apply(EValue inValue) {return inValue;};
    public String toString() { return "Identity"; }
  };
  
  public static final Function<EValue, Double> kPrecision = 
    new Function<EValue, Double>() {
    public Double apply(EValue inValue) {return inValue.getPrecision();};
    public String toString() { return "Precision"; }
  };
  
  public static final Function<EValue, Double> kRecall = 
    new Function<EValue, Double>() {
    public Double apply(EValue inValue) {return inValue.getRecall();};
    public String toString() { return "Recall"; }
  };
  
  public static final Function<EValue, Double> kFScore = 
    new Function<EValue, Double>() {
    public Double apply(EValue inValue) {return inValue.getFScore();};
    public String toString() { return "FScore"; }
  };
  
  public static final Function<EValue, Double> kAveragePrecision = 
    new Function<EValue, Double>() {
    public Double apply(EValue inValue) {return inValue.getAveragePrecision();};
    public String toString() { return "AveragePrecision"; }
  };
  
  public static final Function<EValue, Double> kROCArea = 
    new Function<EValue, Double>() {
    public Double apply(EValue inValue) {return inValue.getROCArea();};
    public String toString() { return "ROCArea"; }
  };

  
  public static final Function<EValue, Double> kAccuracy = 
    new Function<EValue, Double>() {
    public Double apply(EValue inValue) {return inValue.getAccuracy();};
    public String toString() { return "Accuracy"; }
  };
  
  /**
   * Micro averaging: the counts of every added value are pooled into one EValue and metrics are
   * computed from the pooled counts.
   */
  public static class MicroAccumulatorProvider<C extends EValue> implements Accumulator.Provider<C, EValue> {
    public Accumulator<C, EValue> newAccumulator() {
      return new MicroAccumulator<C>();
    }
    
    public static class MicroAccumulator<C extends EValue> extends EValue implements Accumulator<C, EValue> {
      /**
       * The cast selects the add(RelevantCounts) overload from the base class; without it,
       * add(inValue) would resolve to this method again and recurse.
       */
      public void add(C inValue) {
        add((RelevantCounts)inValue);
      }
      
      public void substract(C inValue) {
        substract((RelevantCounts)inValue);
      }

      public String toString() {
        return "Micro: " + super.toString();
      }
    }
  }
  
  /**
   * Extends the micro provider only to hand out a MacroAccumulator instead.
   */
  public static class MacroAccumulatorProvider<C extends EValue> extends MicroAccumulatorProvider<C> {
    public Accumulator<C, EValue> newAccumulator() {
      return new MacroAccumulator<C>();
    }

    /**
     * Macro averaging: keeps a running sum of each metric of the values added and reports each sum
     * divided by the number of values, so precisions 0.5 and 1.0 give 0.75.
     */
    public static class MacroAccumulator<C extends EValue> extends EValue implements Accumulator<C, EValue> {
      private double mSumPrecision;
      private double mSumRecall;
      private double mSumFScore;
      private double mSumMAP;
      private double mSumAccuracy;
      /**
       * Values added minus values subtracted; the divisor for every average.
       */
      private int mMicroCount;
      private double mSumPMiss;
      private double mSumPFalseAlarm;
      private double mSumROCArea;
      
      /**
       * Each metric is read once at add time, and substract removes what the value reports then,
       * so a value must not change between its add and its substract or the sums drift.
       */
      @SuppressWarnings("unchecked")
      public void add(C inValue) {
        add((RelevantCounts)inValue);
        mMicroCount++;
        
        mSumAccuracy += inValue.getAccuracy();
        mSumFScore += inValue.getFScore();
        mSumMAP += inValue.getAveragePrecision();
        mSumPrecision += inValue.getPrecision();
        mSumRecall += inValue.getRecall();
        
        mSumPMiss += inValue.getPMiss();
        mSumPFalseAlarm += inValue.getPFalseAlarm();
        
        mSumROCArea += inValue.getROCArea();
      }
      
      @SuppressWarnings("unchecked")
      public void substract(C inValue) {
        substract((RelevantCounts)inValue);
        mMicroCount--;
        
        mSumAccuracy -= inValue.getAccuracy();
        mSumFScore -= inValue.getFScore();
        mSumMAP -= inValue.getAveragePrecision();
        mSumPrecision -= inValue.getPrecision();
        mSumRecall -= inValue.getRecall();

        mSumPMiss -= inValue.getPMiss();
        mSumPFalseAlarm -= inValue.getPFalseAlarm();

        mSumROCArea -= inValue.getROCArea();
      }
      
      private int getMicroCount() {
        return mMicroCount;
      }
      
      /**
       * Returns 0 while nothing has been added, instead of dividing by zero.
       */
      protected double average(double inValue) {
        int c = getMicroCount(); return (c==0)? 0 : inValue / c;
      }
      
      @Override
      public double getAccuracy() {
        return average(mSumAccuracy);
      }
      
      @Override
      public double getAveragePrecision() {
        return average(mSumMAP);
      }
      
      @Override
      public double getFScore() {
        return average(mSumFScore);
      }
      
      /**
       * The count getters also report per-value averages: a base-class count of 6 over 3 values
       * gives 2.
       */
      @Override
      public double getNonRelevantCount() {
        return average(super.getNonRelevantCount());
      }
      
      @Override
      public double getPrecision() {
        return average(mSumPrecision);
      }
      
      @Override
      public double getRecall() {
        return average(mSumRecall);
      }
      
      @Override
      public double getRelevantCount() {
        return average(super.getRelevantCount());
      }
      
      @Override
      public double getRelevantSize() {
        return average(super.getRelevantSize());
      }

      /**
       * Built from the two averaged counts rather than by averaging the base total.
       */
      @Override
      public double getTotalCount() {
        return getRelevantCount() + getNonRelevantCount();
      }
      
      @Override
      public double getTotalSize() {
        return average(super.getTotalSize());
      }
      
      @Override
      public double getPFalseAlarm() {
        return average(mSumPFalseAlarm);
      }

      @Override
      public double getPMiss() {
        return average(mSumPMiss);
      }
      
      @Override
      public double getROCArea() {
        return  average(mSumROCArea);
      }
      
      @Override
      public String toString() {
        return "Macro: " + super.toString() + ", count=" + mMicroCount;
      }
    }
        
  }
  
  /**
   * Feeds each value to one micro and one macro accumulator, so both views come from a single
   * pass.
   */
  public static class MicroMacroAccumulator<C extends EValue> 
  extends com.cyvevia.lucene.evaluation.MicroMacroAccumulator<C, MicroMacroAccumulator, EValue, EValue> {

    public MicroMacroAccumulator() {
      super(new MicroAccumulatorProvider.MicroAccumulator<C>(), new MacroAccumulatorProvider.MacroAccumulator<C>());
    }

    public MicroMacroAccumulator(Accumulator<C, EValue> inMicroAggregator, Accumulator<C, EValue> inMacroAggregator) {
      super(inMicroAggregator, inMacroAggregator);
    }

    @Override
    public MicroMacroAccumulator getValue() {
      return this;
    }
    
    public String toString() {
      return getMicroAccumulator() + " " + getMacroAccumulator();
    }
    
  }
}
