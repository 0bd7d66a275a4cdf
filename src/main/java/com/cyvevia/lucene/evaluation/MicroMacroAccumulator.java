/*
 * Fans every value out to two accumulators, one for micro and one for macro results, so a caller
 * adds or subtracts once and reads both views afterwards through the getters. The pair is fixed at
 * construction.
 */
package com.cyvevia.lucene.evaluation;

public abstract class MicroMacroAccumulator<VC, RC, MiRC, MaRC> implements Accumulator<VC, RC> {
  private Accumulator<VC, MiRC> mMicroAccumulator;
  private Accumulator<VC, MaRC> mMacroAccumulator;
  
  public MicroMacroAccumulator(Accumulator<VC, MiRC> inMicroAggregator,
                               Accumulator<VC, MaRC> inMacroAggregator) {
    mMicroAccumulator = inMicroAggregator;
    mMacroAccumulator = inMacroAggregator;
  }
    
  public Accumulator<VC, MaRC> getMacroAccumulator() {
    return mMacroAccumulator;
  }
    
  public Accumulator<VC, MiRC> getMicroAccumulator() {
    return mMicroAccumulator;
  }

  /**
   * Micro first, then macro; if the micro accumulator throws, the macro one never sees the value.
   */
  public void add(VC inValue) {
    getMicroAccumulator().add(inValue);
    getMacroAccumulator().add(inValue);
  }
    
  public void substract(VC inValue) {
    getMicroAccumulator().substract(inValue);
    getMacroAccumulator().substract(inValue);
  }

  @Override
  public String toString() {
    return "Micro: " + getMicroAccumulator() + " Macro: " + getMacroAccumulator();
  }
    
}
