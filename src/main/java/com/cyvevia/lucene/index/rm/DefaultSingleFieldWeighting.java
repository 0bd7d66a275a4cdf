/*
 * Holds the field name and alpha weight shared by single-field weightings, plus two smoothing
 * variants, Jelinek-Mercer and Dirichlet, each adding its own parameter and an epsilon. Setters
 * raise a PropertyChangeEvent through a single listener slot, and only when the value actually
 * changes. Each variant exposes exactly one tunable feature, lambda or mu, which readFeatures,
 * writeFeatures and writeFeatureDomains handle in the same way. Alpha and epsilon change only
 * through constructors or setters.
 */
package com.cyvevia.lucene.index.rm;

import com.cyvevia.math.Featurable;
import com.cyvevia.math.FeatureDomain;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectOutput;

public class DefaultSingleFieldWeighting
		implements SingleFieldWeighting {
	
	private static final long serialVersionUID = -6985771703156131679L;
	
	private final String mFieldName;
	private float mAlpha;
	
	public DefaultSingleFieldWeighting(final String inFieldName,
									   float inAlpha) {
		// Interned so that the weighting compute methods can compare Lucene term field names
		// against it with ==.
		mFieldName = inFieldName.intern();
		mAlpha = inAlpha;
	}
	
	public String getFieldName() {
		return mFieldName;
	}
	
	public float getAlpha() {
		return mAlpha;
	}
	
	public void setAlpha(float inAlpha) {
		// Equal values return early, so reading back an unchanged feature fires no event.
		if (inAlpha != getAlpha()) {
			final float oldValue = mAlpha;
			mAlpha = inAlpha;
			firePropertyChanged("alpha", oldValue, mAlpha);
		}
	}
	
	/**
	 * Float values widen to double here, so listeners receive boxed Double old and new values.
	 */
	public void firePropertyChanged(String inPropertyName, double inOldValue, double inNewValue) {
		firePropertyChanged(new PropertyChangeEvent(this, inPropertyName,
				inOldValue, inNewValue));
	}
	
	public void firePropertyChanged(PropertyChangeEvent inEvent) {
		if (mListener != null)
			mListener.propertyChange(inEvent);
	}
	
	/**
	 * Only one listener is kept: adding replaces any earlier one, and removal clears it only when
	 * the same instance is passed.
	 */
	private PropertyChangeListener mListener;
	
	public void addPropertyChangeListener(PropertyChangeListener inListener) {
		mListener = inListener;
	}
	
	public void removePropertyChangeListener(PropertyChangeListener inListener) {
		if (mListener == inListener)
			mListener = null;
	}
	
	public static class JelinekMercerWeighting
			extends DefaultSingleFieldWeighting
			implements Featurable {
		
		private static final long serialVersionUID = -1516674684799000920L;
		
		public static final String kPropertyLambda = "lambda";
		public static final String kNameLambda = "λ";
		private float mLambda;
		
		public static final String kPropertyEpsilon = "epsilon";
		public static final String kNameEpsilon = "ε";
		private float mEpsilon;
		
		public JelinekMercerWeighting(final String inFieldName,
									  float inAlpha,
									  float inLambda,
									  float inEpsilon) {
			super(inFieldName, inAlpha);
			mLambda = inLambda;
			mEpsilon = inEpsilon;
		}
		
		public JelinekMercerWeighting(final String inFieldName) {
			this(inFieldName, 1f, 0.9f, 1f);
		}
		
		public float getLambda() {
			return mLambda;
		}
		
		public void setLambda(float inLambda) {
			if (inLambda != getLambda()) {
				float oldValue = mLambda;
				mLambda = inLambda;
				firePropertyChanged(kPropertyLambda, oldValue, mLambda);
			}
		}
		
		public float getEpsilon() {
			return mEpsilon;
		}
		
		public void setEpsilon(float inEpsilon) {
			if (inEpsilon != getEpsilon()) {
				final float oldValue = mEpsilon;
				mEpsilon = inEpsilon;
				firePropertyChanged(kPropertyEpsilon, oldValue, mEpsilon);
			}
		}
		
		/**
		 * Goes through setLambda, so the listener is notified whenever the value read differs from
		 * the current one.
		 */
		public void readFeatures(DataInput inp)
				throws IOException {
			setLambda(inp.readFloat());
		}
		
		public void writeFeatures(DataOutput out)
				throws IOException {
			out.writeFloat(getLambda());
		}
		
		public void writeFeatureDomains(ObjectOutput out)
				throws IOException {
			// The domain label joins the field name and the λ symbol. Its range of 0.001 to 0.999
			// keeps log(1 - lambda) finite in the Jelinek-Mercer compute methods.
			out.writeObject(new FeatureDomain.FloatRange(getFieldName() + " " + kNameLambda, 1e-3f, 0.999f));
		}
	}
	
	public static class DirichletWeighting
			extends DefaultSingleFieldWeighting
			implements Featurable {
		
		private static final long serialVersionUID = -1428203810762719499L;
		
		public static final String kPropertyMu = "mu";
		public static final String kNameMu = "μ";
		private float mMu;
		
		public static final String kPropertyEpsilon = "epsilon";
		public static final String kNameEpsilon = "ε";
		private float mEpsilon;
		
		public DirichletWeighting(final String inFieldName,
								  float inAlpha,
								  float inMu,
								  float inEpsilon) {
			super(inFieldName, inAlpha);
			mMu = inMu;
			mEpsilon = inEpsilon;
		}
		
		public DirichletWeighting(final String inFieldName) {
			this(inFieldName, 1f, 100f, 1f);
		}
		
		public float getMu() {
			return mMu;
		}
		
		public void setMu(float inMu) {
			if (inMu != getMu()) {
				float oldValue = mMu;
				mMu = inMu;
				firePropertyChanged(kPropertyMu, oldValue, mMu);
			}
		}
		
		public float getEpsilon() {
			return mEpsilon;
		}
		
		public void setEpsilon(float inEpsilon) {
			if (inEpsilon != getEpsilon()) {
				final float oldValue = mEpsilon;
				mEpsilon = inEpsilon;
				firePropertyChanged(kPropertyEpsilon, oldValue, mEpsilon);
			}
		}
		
		/**
		 * As in the Jelinek-Mercer variant, only mu is serialized; epsilon and alpha are not part
		 * of the feature vector.
		 */
		public void readFeatures(DataInput inp)
				throws IOException {
			setMu(inp.readFloat());
		}
		
		public void writeFeatures(DataOutput out)
				throws IOException {
			out.writeFloat(getMu());
		}
		
		public void writeFeatureDomains(ObjectOutput out)
				throws IOException {
			// The range of 0.0001 to 10000 keeps mu positive, which matters because the Dirichlet
			// compute methods divide by mu inside their logs.
			out.writeObject(new FeatureDomain.FloatRange(getFieldName() + " " + kNameMu, 1e-4f, 1e4f));
		}
	}
}
