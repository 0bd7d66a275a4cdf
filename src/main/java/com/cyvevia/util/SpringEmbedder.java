/*
 * Lays out objects in a space of the given dimension so that distances between them approximate
 * target distances. It does this by iterated attraction and repulsion with per-object cooling.
 * Each object gets an ObjectData record kept in a list, plus a map from the caller's object.
 * Pairwise target distances sit in a DiagonalMatrix indexed by list position, along with their
 * running mean. Callers add objects, then call embed(boolean) repeatedly until it returns true.
 * Each step computes impulses from pairwise forces, moves each warm object a temperature-sized
 * distance along its unit impulse, and lowers or raises its temperature depending on whether its
 * direction reverses or repeats.
 */
package com.cyvevia.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpringEmbedder implements Serializable {
  /**
   * Gives a Force a label, returned by toString, that spells out its formula in terms of picture
   * distance Dpict and object distance Dobj.
   */
  public static abstract class ForceAdapter implements Force {
  	public ForceAdapter(String inName) {
      mName = inName;
    }

    public String toString() {
      return mName;
    }
    
    String mName;
  }

  public static final Force kOne = 
    new ForceAdapter("1") {
      public final double apply(double inPictureDistance, double inObjectDistance) {
        return 1.0; 
      }
    };

  public static final Force kOneOverPictureDistance =
    new ForceAdapter("1/Dpict") {
      public final double apply(double inPictureDistance, double inObjectDistance) {
        return 1.0 / inPictureDistance; 
      }
    };

  public static final Force kOneOverPictureDistance2 =
    new ForceAdapter("1/Dpict2") {
      public final double apply(double inPictureDistance, double inObjectDistance) {
        return 1.0 / (inPictureDistance * inPictureDistance);
      }
    };
  
  public static final Force kOneOverPictureDistance3 =
    new ForceAdapter("1/Dpict3") {
      public final double apply(double inPictureDistance, double inObjectDistance) {
        return 1.0 / (inPictureDistance * inPictureDistance * inPictureDistance);
      }
    };


  public static final Force kPictureOverObjectDistance =
    new ForceAdapter("Dpict/Dobj") {
      public final double apply(double inPictureDistance, double inObjectDistance) {
        return inPictureDistance / inObjectDistance; 
      }
    };

  public static final Force kPicture2OverObjectDistance =
    new ForceAdapter("Dpict^2/Dobj") {
      public final double apply(double inPictureDistance, double inObjectDistance) {
        return (inPictureDistance * inPictureDistance) / inObjectDistance; 
      }
    };

  public static final Force kPicture3OverObjectDistance =
    new ForceAdapter("Dpict^3/Dobj") {
      public final double apply(double inPictureDistance, double inObjectDistance) {
        return (inPictureDistance * inPictureDistance * inPictureDistance) / inObjectDistance; 
      }
    };
  
  public static final Force kPictureOverObjectDistance2 =
    new ForceAdapter("Dpict/Dobj^2") {
      public final double apply(double inPictureDistance, double inObjectDistance) {
        return inPictureDistance / (inObjectDistance * inObjectDistance); 
      }
    };
  
  public static final Force kPictureOverObjectDistance3 =
    new ForceAdapter("Dpict/Dobj^3") {
      public final double apply(double inPictureDistance, double inObjectDistance) {
        return (inPictureDistance) / (inObjectDistance * inObjectDistance * inObjectDistance); 
      }
    };
  
  /**
   * The first entry of each array is the force the embedder starts with, so a chooser listing
   * these arrays shows the current default first.
   */
  public static final Force kDefaultAttractionForces[] =  {
    kPictureOverObjectDistance,
    kOne,
    kOneOverPictureDistance,
    kOneOverPictureDistance2,
    kOneOverPictureDistance3,
    kPicture2OverObjectDistance,
    kPicture3OverObjectDistance,
    kPictureOverObjectDistance2,
    kPictureOverObjectDistance3
  };
  
  public static final Force kDefaultRepulsionForces[] =  {
    kOneOverPictureDistance,
    kOne,
    kOneOverPictureDistance2,
    kOneOverPictureDistance3,
    kPictureOverObjectDistance,
    kPicture2OverObjectDistance,
    kPicture3OverObjectDistance,
    kPictureOverObjectDistance2,
    kPictureOverObjectDistance3
  };
  
  /**
   * The first argument is the current distance between two objects in the layout, and the second
   * is their target distance divided by the mean target distance. A positive
   * repulsion-minus-attraction result pushes the pair apart.
   */
  public interface Force extends Serializable {  
    double apply(double inPictureDistance, double inObjectDistance);
  }
  
  /**
   * Supplies the target distance between two caller objects, from which add and updateDistances
   * fill the distance matrix.
   */
  public interface DistanceFunction {
    double apply(Object inObject1, Object inObject2);
  }

  /**
   * Per-object layout state: position holds the working coordinates that each step moves, and
   * actualPos receives the centred and scaled coordinates written by normalize.
   */
  static class ObjectData implements Serializable {
    public Object object;
    public double position[];
    public double actualPos[];
    
    public double impulse[], oldImpulse[];
    public double temperature;
    public int iterations;
    
    public ObjectData(Object inObject, double inPosition[], double inTemp) {
      object = inObject;
      // actualPos is the caller's array itself, not a copy, so normalize and randomizePositions
      // write their results straight into the array passed to add.
      actualPos = inPosition;
      position = new double[inPosition.length];
      for (int i=0; i<inPosition.length;i++) position[i] = inPosition[i]; 
      
      oldImpulse = new double[3]; impulse = new double[3]; 
      for (int i=0; i<3;i++) { oldImpulse[i] = impulse[i] = 0; }
      temperature = inTemp; iterations = kMaxIterations;
    }
  }

  public SpringEmbedder(int inDimension) {
    this(inDimension, kMaxIterations);
  }
  
  /**
   * mIterationCount must be set before clear(), because clear derives the cooling factor from it;
   * with a zero count the exponent 1/0 would give a factor of zero.
   */
  public SpringEmbedder(int inDimension, int inIterationCount) {
    mIterationCount = inIterationCount;
    mDimension = inDimension;
    clear();
  }

  protected List getData() {
    return mData;
  }

  protected Map getObjectToDataMap() {
    return mObjectToDataMap;
  }

  protected DiagonalMatrix getDistances() {
    return mDistances;
  }

  protected double getMeanDistance() {
    return mMeanDistance;
  }

  protected double getTemperatureFactor() {
    return mTemperatureFactor;
  }

  protected int getIterationCount() {
    return mIterationCount;
  }

  
  public final int size() {
    return mData.size();
  }

  public final int getDimension() {
    return mDimension;
  }

  public void setAttractionForce(Force inNewForce) {
    if (inNewForce == null) {
      throw new NullPointerException();
    }
    mAttractionForce = inNewForce;
  }

  public Force getAttractionForce() {
    return mAttractionForce;
  }

  public void setRepulsionForce(Force inNewForce) {
    if (inNewForce == null) {
      throw new NullPointerException();
    }
    mRepulsionForce = inNewForce;
  }

  public Force getRepulsionForce() {
    return mRepulsionForce;
  }

  public void start() {
    setPercentComplete(0);
  }

  public void stop() {
    setPercentComplete(1.0);
  }

  private void setPercentComplete(double inValue) {
    mPercentDone = inValue;
  }

  public double getPercentComplete() {
    return mPercentDone;
  }

  public boolean isDone() {
    return getPercentComplete() >= 1.0;
  }

  /**
   * inDistances[i] is the target distance from the new object to the object already at list index
   * i, so it needs at least size() entries. The new object takes index size().
   */
  public void add(Object inObject, double inPosition[], 
                  double inDistances[], 
                  double inTemperature, boolean inRandomize) {
	  
	  if (inTemperature < kInitialTemperature)
	    inTemperature = kInitialTemperature;
	  // Maps the requested temperature t, clamped to at least 0.2, to 0.2 * factor^(iterations *
	  // (1 - t)). With t = 1 this gives 0.2, and with t = 0.2 and 200 iterations it gives 0.2 *
	  // 0.0005^0.8, about 0.00046.
	  inTemperature = kInitialTemperature * Math.pow(getTemperatureFactor(), getIterationCount() * (1 - inTemperature));
	  int n = size();
	  // Turns the mean back into a sum over the old n(n-1)/2 pairs, adds the n new distances, and
	  // divides by the new n(n+1)/2 pairs. For example, with n = 2 the one old pair plus two new
	  // ones are averaged over 3.
	  mMeanDistance *= (double)(n*(n-1)/2);
	  DiagonalMatrix dist = getDistances();
	  for (int i = 0; i < n; i++) {
	    dist.setValueAt(i, n, inDistances[i]);
	    if (mMaxDistance < inDistances[i])
	      mMaxDistance = inDistances[i];
	    if (mMinDistance > inDistances[i])
	      mMinDistance = inDistances[i];
	    mMeanDistance += inDistances[i];
	  }
	  if (n != 0)
	    mMeanDistance /= (double)(n*(n+1)/2);
	  
	  // Randomising overwrites the first getDimension() entries of the caller's array with values
	  // in [-0.5, 0.5).
	  if (inRandomize) {
	    for (int i = 0; i < getDimension(); i++) {
	      inPosition[i] = Math.random() - 0.5;
	    }
	  }
	  ObjectData od = new ObjectData(inObject, inPosition, inTemperature);
	  od.iterations = getIterationCount();
	  getData().add(od);
	  // Adding the same object twice leaves two list entries, while the map points only to the
	  // later one.
	  getObjectToDataMap().put(inObject, od);
  }

  public void add(Object inObject, 
                  double inPosition[], 
                  DistanceFunction inDistances, 
                  double inTemperature, boolean inRandomize) {
    int n = size();
    double dist[] = new double[n];
    for (int i = 0; i < n; i++) {
      dist[i] = inDistances.apply(inObject, ((ObjectData)getData().get(i)).object);
    }
    add(inObject, inPosition, dist, inTemperature, inRandomize);  
  }
  
  /**
   * Recomputes every pairwise target distance, and returns true if any stored value differed. Both
   * objects of each changed pair are reheated to the temperature mapped as in add and given a
   * fresh iteration budget. The max, min and mean are rebuilt over all pairs.
   */
  public boolean updateDistances(DistanceFunction inDistances, double inTemperature) {
    if (inTemperature < kInitialTemperature)
      inTemperature = kInitialTemperature;
    inTemperature = kInitialTemperature * Math.pow(getTemperatureFactor(), getIterationCount() * (1 - inTemperature));
    
    double maxDist = Double.MIN_VALUE;
    double minDist = Double.MAX_VALUE;
    double meanDist = 0;
    int    n = 0;
    boolean changed = false;
    
    List data = getData();
    int count = data.size();
    
    DiagonalMatrix dist = getDistances();
    double d, od; Object io, jo;
    for (int i = 0; i < count; i++) {
      io = ((ObjectData)data.get(i)).object;
      for (int j = i+1; j < count; j++) {
        jo = ((ObjectData)data.get(j)).object;
        d = inDistances.apply(io, jo);
        od = dist.valueAt(i, j);
        if (d != od) {
          changed = true;
          ((ObjectData)data.get(i)).temperature = inTemperature;
          ((ObjectData)data.get(i)).iterations = getIterationCount();
          ((ObjectData)data.get(j)).temperature = inTemperature;
          ((ObjectData)data.get(j)).iterations = getIterationCount();
          dist.setValueAt(i, j, d);
        }
        if (maxDist < d)
          maxDist = d;
        if (minDist > d)
          minDist = d;
        meanDist += d;
        n++;
      }
    }
    if (n != 0)
      meanDist /= n;
    mMaxDistance = maxDist;
    mMinDistance = minDist;
    mMeanDistance = meanDist;
    return changed;
  }
  
  public void clear() {
    mData = new ArrayList();
    mObjectToDataMap = new HashMap();
	mMaxDistance = Double.MIN_VALUE;
    mMinDistance = Double.MAX_VALUE;
    mMeanDistance = 0;
    mPercentDone = 0;
    mDistances = new DiagonalMatrix.SynchronizedDiagonalMatrix(new DiagonalMatrix.Double(0));
    // Per-step cooling factor chosen so that applying it once per iteration for the whole
    // iteration count shrinks a temperature by 0.0005. For 200 iterations it is about 0.9627.
    mTemperatureFactor = Math.pow(0.0005, 1.0 / (double)mIterationCount);
  }

  /**
   * Runs one layout step unless already complete, then stores the estimated progress. Normalised
   * coordinates are written on request and always on the step that completes. An empty embedder is
   * marked done at once.
   */
  public boolean embed(boolean inNormalize) {
    if (size() > 0) {
      double complete = getPercentComplete();
      if (complete < 1.0) {
        embed();
        complete = estimateCompleteness();
        setPercentComplete(complete);
        if (inNormalize || complete >= 1.0)
    	  normalize();
      }
    } else {
      stop();
    }
    return isDone();
  }
  
  public void normalize() {
    normalize(getData(), getDimension());
  }
  
  public void resetTemperatures() {
    resetTemperatures(getData());
  }
  
  public void randomizePositions() {
    randomizePosition(getData(), getDimension());
  }
  
  /**
   * Order matters: impulses must be computed before positions are adjusted. The swap that follows
   * turns this step's unit impulse into the next step's previous direction.
   */
  protected void embed() {
    computeImpulses();
    adjustPositions();
    List data = getData();
    int count = data.size();
    ObjectData ip;
    double tmp[];
    for (int i = 0; i < count; i++) {
      ip = (ObjectData)data.get(i);
      // The swapped-out array becomes next step's scratch impulse, which computeImpulses zeroes
      // before accumulating.
      tmp = ip.impulse; ip.impulse = ip.oldImpulse; ip.oldImpulse = tmp;
      
      // Once an object's iteration budget runs out, its temperature is forced to zero, so it stops
      // moving and stops exerting force on other cooled objects.
      ip.iterations--;
      if (ip.iterations < 0)
        ip.temperature = 0;
    }
  }

  /**
   * Only objects warmer than kAlmostZero move. Each moves exactly its temperature along its
   * normalised impulse, and the normalised impulse is left in place to serve as the previous
   * direction next step.
   */
  protected void adjustPositions() {
    int dimension = getDimension();
    List data = getData();
    int count = data.size();
    double mag, tempFact = getTemperatureFactor();
    double cos;
    ObjectData ip;
    for (int i = 0; i < count; i++) {
      ip = (ObjectData)data.get(i);
      if (ip.temperature > kAlmostZero) {
        mag = 0; cos = 0;
        for (int k = 0; k < dimension; k++) {
          mag += ip.impulse[k] * ip.impulse[k];
          cos += ip.impulse[k] * ip.oldImpulse[k];
        }
        mag = Math.sqrt(mag);
        if (mag != 0) {
          cos = cos / mag;
          // cos is the cosine between this step's direction and the last one. Because the factor
          // is below 1, moving the same way (cos = 1) divides the temperature by the factor and
          // speeds up, while reversing (cos = -1) multiplies by it and slows down.
          ip.temperature *= Math.pow(tempFact, -cos);
          for (int k = 0; k < dimension; k++) {
            ip.impulse[k] = ip.impulse[k] / mag;
            ip.position[k] += ip.impulse[k] * ip.temperature;
          }
        }
      }
    }
  }

  /**
   * Starts from Double.MIN_VALUE, so an empty list yields a tiny positive value that
   * estimateCompleteness treats as cooled.
   */
  protected double maximumTemperature() {
    double maxTemp = Double.MIN_VALUE;
    List data = getData();
    int count = data.size();
    ObjectData ip;
    for (int i = 0; i < count; i++) {
      ip = (ObjectData)data.get(i);
      if (maxTemp < ip.temperature)
        maxTemp = ip.temperature;
    }
    return maxTemp;
  }
  
  protected double estimateCompleteness() {
    double complete = 1;
    double maxTemp = maximumTemperature();
    if (maxTemp <= kAlmostZero) {
	  complete = 1;
	} else {
	  // estimate the remaining temperature,
	  // approximate remaining iterations from that
	  complete = maxTemp / kInitialTemperature;
	  if (complete <= 0)
	    complete = 0.999;
	  else {
	    // Counts how many cooling steps take 0.2 down to the hottest current temperature, as a
	    // fraction of the iteration count. For example, with 200 iterations a maximum of 0.2 *
	    // 0.0005^0.5 gives 100 / 200 = 0.5. Only a fully cooled layout reports 1; otherwise the
	    // value is capped at 0.999.
	    complete = Math.log(complete) / Math.log(getTemperatureFactor());
	    complete = complete / (double)getIterationCount();
	    if (complete >= 1)
	      complete = 0.999;
	  }
	}
    return complete;
  }
    
  /**
   * Accumulates a net force on each object from every pair that has at least one warm member. Each
   * pair contributes equal and opposite amounts along the unit vector from j to i.
   */
  protected void computeImpulses() {
    List data = getData();
    int count = data.size();
    int dimension = getDimension();
    Force attForce = getAttractionForce();
    Force repForce = getRepulsionForce();
    double meanDist = getMeanDistance();
    DiagonalMatrix dist = getDistances();
    double delta[] = new double[dimension];
    double deltaMag = 0;
    
    // Impulses are sums over pairs, so they must start from zero each step.
    for (int i = 0; i < count; i++) {
      double v[] = ((ObjectData)data.get(i)).impulse;
      for (int k = 0; k < v.length; k++)
        v[k] = 0.0;
    }

    ObjectData ip, jp;
    for (int i = 0; i < count; i++) {
      ip = (ObjectData)data.get(i);
      for (int j = i+1; j < count; j++) {
        jp = (ObjectData)data.get(j);
        // pairs where both objects have cooled down exert no force
        if (ip.temperature < kAlmostZero && jp.temperature < kAlmostZero) {
          continue;
        }
        
        double distij = dist.valueAt(i, j);
        // A zero target distance snaps object j onto object i's position instead of applying a
        // force.
        if (distij == 0) {
          for (int k = ip.position.length - 1; k >= 0; k--) {
            jp.position[k] = ip.position[k];
          }
        } else {
              
          // Targets are made relative to the mean target distance, so forces depend on the shape
          // of the distance data and not on its scale.
          distij /= meanDist;
          deltaMag = 0;
          for (int k = 0; k < delta.length; k++) {
            delta[k] = ip.position[k] - jp.position[k];
            deltaMag += delta[k]*delta[k];
          }
          deltaMag = Math.sqrt(deltaMag);
          // When the two objects nearly coincide but should be apart, a random non-zero direction
          // is used, and the distance is taken as kFuzz so that the 1/Dpict forces stay finite.
          if (deltaMag < kFuzz && deltaMag < distij) {
            do {
              deltaMag = 0;
              for (int k = 0; k < delta.length; k++) {
                delta[k] = Math.random() - 0.5;
                deltaMag += delta[k]*delta[k];
              }
            } while (deltaMag == 0);
            deltaMag = Math.sqrt(deltaMag);
            for (int k = 0; k < delta.length; k++) {
              delta[k] /= deltaMag;
            }
            deltaMag = kFuzz;
          } else {
            for (int k = 0; k < delta.length; k++) {
              delta[k] /= deltaMag;
            }
          }
          double repul_fact = repForce.apply(deltaMag, distij);
          double attr_fact = attForce.apply(deltaMag, distij);
          // With the default forces, repulsion 1/d equals attraction d/D at d = sqrt(D). For
          // example, a relative target of 4 settles at a layout distance of 2.
          double force = (repul_fact - attr_fact) / 2.0;
          for (int k = 0; k < dimension; k++) {
            ip.impulse[k] += force * delta[k];
            jp.impulse[k] -= force * delta[k];
          }
        }
      }
    }
  }

  
  
  /**
   * Recentres the working positions on their centroid. It then copies them into actualPos, scaled
   * so that the farthest object lies at distance 0.5 from the origin. For example, a largest
   * distance of 2 gives a scale of 0.25.
   */
  private static void normalize(List inData, int inDimension) {
    // compute centroid
    double center[] = new double[inDimension];
    int size = inData.size();
    ObjectData ip;
    for (int i = 0; i < center.length; i++) {
      center[i] = 0;
    }
    for (int i = 0; i < size; i++) {
      ip = (ObjectData)inData.get(i);
      for (int k = 0; k < inDimension; k++) {
        center[k] += ip.position[k];
      }
    }
    for (int k = 0; k < inDimension; k++) {
      center[k] /= size;
    }
    
    // shift centroid into origin and find the max mag
    double maxMag = 0;
    double ipMag;
    for (int i = 0; i < size; i++) {
      ipMag = 0;
      ip = (ObjectData)inData.get(i);
      for (int k = 0; k < inDimension; k++) {
        ip.position[k] -= center[k];
        ip.actualPos[k] = ip.position[k];
        ipMag += ip.actualPos[k] * ip.actualPos[k];
      }
      if (ipMag > maxMag)
        maxMag = ipMag;
    }
    
    
    // normalize everyone
    if (maxMag > 0) {
      maxMag = Math.sqrt(maxMag);
      maxMag = 0.5 / maxMag;
      for (int i = 0; i < size; i++) {
        ip = (ObjectData)inData.get(i);
        for (int k = 0; k < inDimension; k++) {
          ip.actualPos[k] *= maxMag;
        }
      }
    }
    
  }
  

  private void resetTemperatures(List inData) {
    for (int i = 0; i < inData.size(); i++) {
      ObjectData o = (ObjectData)inData.get(i);
      o.temperature = kInitialTemperature;
      o.iterations = getIterationCount();
    }
  }

  /**
   * Both the working and the reported coordinates receive the same random values in [-0.5, 0.5).
   */
  private static void randomizePosition(List inData, int inDimension) {
    for (int i = 0; i < inData.size(); i++) {
      ObjectData o = (ObjectData)inData.get(i);
      for (int j = 0; j < inDimension; j++) {
        o.actualPos[j] = o.position[j] = Math.random() - 0.5; 
      }
    }
  }

  public String toString() {
    return "SpringEmbedder";
  }

  /**
   * kInitialTemperature is the full-heat temperature, and kAlmostZero is the threshold below which
   * an object counts as cooled. kMaxIterations is the default iteration budget.
   */
  static final double kInitialTemperature = 0.2;
  static final double kAlmostZero = 0.0001;
  static final int    kMaxIterations = 200;
  
  private int  mIterationCount;
  private int  mDimension;
  private List mData;
  private Map  mObjectToDataMap;
  private double mMaxDistance, mMinDistance, mMeanDistance, mTemperatureFactor;
  private Force mAttractionForce = kPictureOverObjectDistance;
  private Force mRepulsionForce = kOneOverPictureDistance;
  private double mPercentDone;
  private DiagonalMatrix mDistances;
  private static final double kFuzz = 0.00001;
}
