/*
 * Keeps one shared, lazily created ServiceFactory of EvaluationFrameworkProvider. Because
 * defaultFactory is synchronized, concurrent first calls create only one instance.
 */
package edu.bellalia.ict.npc.editor.model;

import com.cyvevia.util.ServiceFactory;

/**
 * The evaluation framework providers registered in META-INF/services.
 */
public class EvaluationFrameworkFactory extends ServiceFactory<EvaluationFrameworkProvider> {

    private static EvaluationFrameworkFactory sDefaultFactory;

    public EvaluationFrameworkFactory() {
        super(EvaluationFrameworkProvider.class);
    }

    public static synchronized EvaluationFrameworkFactory defaultFactory() {
        if (sDefaultFactory == null) {
            sDefaultFactory = new EvaluationFrameworkFactory();
        }
        return sDefaultFactory;
    }
}
