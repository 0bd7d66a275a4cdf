/*
 * Adds optional clusters: groups of objects whose motion is coordinated. While clusters are set,
 * only cluster members are moved. Each member's impulse is bent toward the cluster's mean impulse
 * before the usual temperature-scaled step. Afterwards the cluster's spread along that mean
 * direction is halved.
 */
package com.cyvevia.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class SpringEmbedderWithClusters extends SpringEmbedder {
  public SpringEmbedderWithClusters(int inDimension) {
    super(inDimension);
    mClusters = null;
  }

  public SpringEmbedderWithClusters(int inDimension, int inIterationCount) {
    super(inDimension, inIterationCount);
    mClusters = null;
  }

  /**
   * Translates each group of caller objects into their ObjectData records through the object map,
   * so the objects must already be added. Unknown objects are reported on standard error and left
   * out. The whole layout is then reheated and restarted.
   */
  public void setClusters(Collection inClusters) {
    if (inClusters == null)
      mClusters = null;
    else {
      mClusters = new ArrayList();
      for (Iterator i = inClusters.iterator(); i.hasNext(); ) {
        Iterator j = ((Collection)i.next()).iterator();
        Collection c = new ArrayList();
        while (j.hasNext()) {
          Object k = j.next();
          Object o = getObjectToDataMap().get(k);
          if (o == null) {
            System.err.println( "missing object data? for object " + k);
          } else {
            c.add(o);
          }
        }
        mClusters.add(c);
      }
    }
    resetTemperatures();
    start();
  }
  
  /**
   * Clusters refer to ObjectData records that clear discards, so they are dropped too.
   */
  public void clear() {
    super.clear();
    mClusters = null;
  }
  
  protected void adjustPositions() {
    
    if (mClusters == null) {
      super.adjustPositions();
      return;
    }
    
    int dimension = getDimension();
    double tempFact = getTemperatureFactor();
    List data;
    int count;
    ObjectData ip;
    double mag, cos;
    
    // Members move whatever their temperature, and an object listed in two clusters is moved once
    // for each.
    for (Iterator ci = mClusters.iterator(); ci.hasNext(); ) {
      data = (List)ci.next();
      count = data.size();
      
      double impulse[] = new double[dimension];
      double origin[] = new double[dimension];
      
      for (int i = 0; i < count; i++) {
        ip = (ObjectData)data.get(i);
        for (int j = 0; j < dimension; j++) {
          // Mean impulse and centroid of the cluster, each averaged over its members.
          impulse[j] += ip.impulse[j] / count;
          origin[j] += ip.position[j] / count;
        }
      }
      
      double    impulseLength = VectorMath.length(impulse, dimension);
      double    norm[] = VectorMath.copy(impulse);
      if (impulseLength != 0)
        VectorMath.div(norm, dimension, impulseLength);
      double    dp[] = new double[dimension];
      for (int i = 0; i < count; i++) {
        ip = (ObjectData)data.get(i);

        for (int j = 0; j < dimension; j++) {
          dp[j] = ip.position[j] - origin[j];
        }
        
        VectorMath.dotProduct(dp, norm, dimension);
        // Sets the component of the member's impulse along the mean direction equal to the mean
        // impulse length, keeping its perpendicular part. A zero mean impulse leaves it unchanged.
        double dpLength = VectorMath.dotProduct(ip.impulse, norm, dimension) - impulseLength;
        
        for (int j = 0; j < dimension; j++) {
          ip.impulse[j] += -dpLength * norm[j];
        }
        
        mag = 0; cos = 0;
        for (int k = 0; k < dimension; k++) {
          mag += ip.impulse[k] * ip.impulse[k];
          cos += ip.impulse[k] * ip.oldImpulse[k];
        }
        mag = Math.sqrt(mag);
        if (mag != 0) {
          cos = cos / mag;
          ip.temperature *= Math.pow(tempFact, -cos);
          for (int k = 0; k < dimension; k++) {
            ip.impulse[k] = ip.impulse[k] / mag;
            ip.position[k] += ip.impulse[k] * ip.temperature;
          }
        }
      }
      
      
      for (int j = 0; j < dimension; j++) {
        origin[j] = 0;
      }
      for (int i = 0; i < count; i++) {
        ip = (ObjectData)data.get(i);
        for (int j = 0; j < dimension; j++) {
          origin[j] += ip.position[j] / count;
        }
      }
      // Moves each member halfway toward the plane through the new centroid perpendicular to the
      // mean direction, which halves the cluster's extent along that direction.
      for (int i = 0; i < count; i++) {
        ip = (ObjectData)data.get(i);
        for (int j = 0; j < dimension; j++) {
          dp[j] = ip.position[j] - origin[j];
        }
        double dpx = VectorMath.dotProduct(dp, norm, dimension);
        
        for (int j = 0; j < dimension; j++) {
          ip.position[j] -= .5 * dpx * norm[j];
        }
        
      }
    }
  }

  private List mClusters;
}
