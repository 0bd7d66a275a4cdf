package edu.bellalia.ict.nlp.ml;

import java.util.StringTokenizer;
import java.util.Vector;

public class Perceptron {

  Vector<Float> weights = new Vector<Float>();

  public Vector<Float> getWeights() {
    return weights;
  }

  /**
   * Null or out-of-range weights count as zero. A feature ID repeated in fv is counted once per
   * occurrence.
   */
  float getMargin(Vector<Float> weightVector, float bias, Vector<Integer> fv)
  {
    float ret = bias;
    int vl = weightVector.size();
    
    for(int i=0; i<fv.size(); i++) {
      int featId = fv.get(i);
      if (featId<vl)
      {
        Float weight = weightVector.get(featId);
        if (weight != null) // Does the vector has a non zero value for that feature ?
        {
          ret += weight;
        }
      }
    }
    return ret;
  }

  /**
   * Grows the vector as needed. A slot that was still null becomes delta.
   */
  void update(Vector<Integer> fv, float delta)
  {
    for (int i=0; i<fv.size(); i++) {
      int featId = fv.get(i);
      if (weights.size()<=featId)
      {
        weights.setSize(featId + 1);
      }    
      Float fval = weights.get(featId);
      if (fval == null)
      {
        weights.setElementAt(delta, featId);
      } else
      {
        //The vector has a non zero value for that feature
        weights.setElementAt(fval + delta, featId);
      } 
    }
  }

  void trainExample(Vector<Integer> fv, int label)
  {
    //equiv to dot_prod(fv, w);
    float score = getMargin(weights, 0f, fv) * label;
    // Also updates at a margin of exactly zero, for example when none of the features has a weight
    // yet.
    if (score <= 0) update(fv, label);
  }

  float classify(Vector<Integer> fv)
  {
    return getMargin(weights, 0f, fv);
  }

  //Expects featStr to be something like: +/- feat1 feat2 ... 
  void trainExampleFromString(String featStr)
  {
    if (featStr==null) return;
    if (featStr.charAt(0)=='+')
    {
      featStr = featStr.substring(1);
    }
    Vector<Integer> fv = new Vector<Integer>();
    StringTokenizer st = new StringTokenizer(featStr);
    int y = Integer.parseInt(st.nextToken());
    while (st.hasMoreTokens()) {
      fv.add(Integer.parseInt(st.nextToken()));
    }
    trainExample(fv, y);

  }

  float classifyFromString(String featStr)
  {
    //Only feature ids, no label since we're classifying 
    Vector<Integer> fv = new Vector<Integer>();
    StringTokenizer st = new StringTokenizer(featStr);
    while (st.hasMoreTokens()) {
      fv.add(Integer.parseInt(st.nextToken()));
    }
    return classify(fv);
  }

  
}
