/*
 * Pairs an EvaluationFramework class with a description and makes new frameworks of that class on
 * request. The four nested subclasses are separately named entities, and each fixes its own
 * framework class and description in a no-argument constructor.
 */
package edu.bellalia.ict.npc.editor.model;

import com.cyvevia.af.model.ManagedObject;
import com.cyvevia.lucene.evaluation.EvaluationFramework;

import javax.persistence.Entity;

/**
 * Makes the evaluation framework that scores the character's classifier. There is one provider
 * class per framework kind, registered in META-INF/services; the first one is the default.
 */
@Entity
public abstract class EvaluationFrameworkProvider extends ManagedObject {

    private final Class<? extends EvaluationFramework> mFrameworkClass;
    private final String mDescription;

    protected EvaluationFrameworkProvider(Class<? extends EvaluationFramework> inFrameworkClass,
                                          String inDescription) {
        mFrameworkClass = inFrameworkClass;
        mDescription = inDescription;
    }

    /**
     * Creates the framework through its class's no-argument constructor. Any reflective failure is
     * wrapped in an InstantiationException that keeps the original as its cause. The provider's
     * description is copied onto each new framework.
     */
    @SuppressWarnings("unchecked")
    public <D> EvaluationFramework<D> newInstance() throws InstantiationException {
        EvaluationFramework<D> framework;
        try {
            framework = mFrameworkClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw (InstantiationException) new InstantiationException(ex.toString()).initCause(ex);
        }
        framework.setDescription(mDescription);
        return framework;
    }

    public String getDescription() {
        return mDescription;
    }

    @Override
    public String toString() {
        // A provider converted to text shows as its description, for example "F-score" for FScore.
        return getDescription();
    }

    @Entity(name = "FScoreEvaluationFrameworkProvider")
    public static class FScore extends EvaluationFrameworkProvider {
        public FScore() {
            super(EvaluationFramework.FScoreEvaluationFramework.class, "F-score");
        }
    }

    @Entity(name = "AccuracyEvaluationFrameworkProvider")
    public static class Accuracy extends EvaluationFrameworkProvider {
        public Accuracy() {
            super(EvaluationFramework.AccuracyEvaluationFramework.class, "Accuracy");
        }
    }

    @Entity(name = "MAPEvaluationFrameworkProvider")
    public static class MAP extends EvaluationFrameworkProvider {
        public MAP() {
            super(EvaluationFramework.MAPEvaluationFramework.class, "Mean average precision");
        }
    }

    @Entity(name = "PrecisionEvaluationFrameworkProvider")
    public static class Precision extends EvaluationFrameworkProvider {
        public Precision() {
            super(EvaluationFramework.PrecisionEvaluationFramework.class, "Precision");
        }
    }
}
