package edu.bellalia.ict.npc.editor.model;

import com.cyvevia.af.model.ManagedObject;
import com.cyvevia.lucene.evaluation.ClassifierTrainer;
import com.cyvevia.lucene.evaluation.CrosslingualData;
import com.cyvevia.lucene.evaluation.EvaluationFramework;
import com.cyvevia.lucene.index.Processor;
import com.cyvevia.lucene.index.XIndexReader;
import com.cyvevia.lucene.index.rm.ClassifierIndexReader;
import com.cyvevia.lucene.index.rm.DWQueryLikelihoodFullJelinekMercer;
import com.cyvevia.lucene.index.rm.QWJelinekMercer;
import com.cyvevia.lucene.index.rm.RMIndexReader;
import com.cyvevia.lucene.retrieval.ParseException;
import com.cyvevia.lucene.retrieval.QueryDocumentLink;
import com.cyvevia.lucene.retrieval.QueryDocumentValueLink;
import com.cyvevia.lucene.retrieval.RMSearcher;
import com.cyvevia.lucene.util.ObjectScorePair;
import com.cyvevia.lucene.util.ScoredFloat;
import com.cyvevia.lucene.util.ScoredObject;

import edu.bellalia.ict.dialog.model.Token;
import edu.bellalia.ict.saso.framebank.TextAnalyzer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.OneToOne;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

/**
 * Ranks the character's answers for a question with a classifier trained on the model's linked
 * questions. An answer's document number is its position in the answer list at training time.
 */
@Entity
public class SearcherSession extends ManagedObject {

    public static final String kPropertyModel = "model";

    private static final String kField = "text";

    /**
     * Indexes an utterance's tokenized text (its words through the framebank TextAnalyzer, and its
     * classifier-category terms) and weights the classifier's readers on that field.
     */
    private static final Processor<EditorUtterance> kProcessor =
        new Processor<EditorUtterance>(new TextAnalyzer()) {

            @Override
            protected void addFields(Document inDocument, EditorUtterance inUtterance) {
                inDocument.add(new Field(kField, inUtterance.getTokenizedText(), Field.Store.NO,
                                         Field.Index.TOKENIZED));
            }

            @Override
            public void addDocumentWeightings(RMIndexReader inReader) {
                inReader.getDocumentAffinityCache().addWeighting(new DWQueryLikelihoodFullJelinekMercer(kField));
            }

            @Override
            public void addQueryWeightings(RMIndexReader inReader) {
                inReader.getQueryModelCache().addWeighting(new QWJelinekMercer(kField));
            }
        };

    private EditorModel mModel;

    private transient RMSearcher<ClassifierIndexReader> mSearcher;
    private transient List<EditorUtterance> mAnswers;
    private transient CrosslingualData<EditorUtterance, EditorUtterance, QueryDocumentValueLink> mTesting;

    public SearcherSession() {
    }

    public SearcherSession(EditorModel inModel) {
        setModel(inModel);
    }

    @OneToOne
    public EditorModel getModel() {
        return mModel;
    }

    public void setModel(EditorModel inModel) {
        if (inModel != mModel) {
            willChangeValueForProperty(kPropertyModel);
            mModel = inModel;
            didChangeValueForProperty(kPropertyModel);
        }
    }

    /**
     * Trains the classifier on the model's linked questions. Those annotated with the test token
     * are held out for test(), unless the model trains on test questions too. When the model is
     * updating link estimates, every question's row of estimates gets its answers' scores.
     */
    public synchronized void train() throws IOException, ParseException {
        EditorModel model = getModel();
        EvaluationFramework<Integer> framework = model.getEvaluationFramework();
        model.getAnswers().reindex();
        model.getQuestions().reindex();

        CrosslingualData<EditorUtterance, EditorUtterance, QueryDocumentValueLink> data = model.getCrosslingualData();
        BitSet unlinked = new BitSet();
        unlinked.set(0, data.getQueryObjects().size());
        for (int i : data.getIndexesOfLinkedQueries()) {
            unlinked.clear(i);
        }
        CrosslingualData<EditorUtterance, EditorUtterance, QueryDocumentValueLink> linked = framework.split(data, unlinked)[0];
        BitSet test = new BitSet();
        Token testToken = model.getTestQuestionToken();
        for (int i = 0; i < linked.getQueryObjects().size(); ++i) {
            test.set(i, testToken != null && linked.getQueryObjects().get(i).hasAnnotation(testToken));
        }
        CrosslingualData<EditorUtterance, EditorUtterance, QueryDocumentValueLink>[] split = framework.split(linked, test);
        CrosslingualData<EditorUtterance, EditorUtterance, QueryDocumentValueLink> training =
            model.isTrainingOnTestQuestions() ? linked : split[0];
        mTesting = split[1];
        mAnswers = new ArrayList<>(data.getDocumentObjects());

        ClassifierIndexReader reader = new ClassifierIndexReader(kProcessor.index(mAnswers),
                training.getQueryDocumentMap().toArray(new QueryDocumentLink[0]),
                new XIndexReader(kProcessor.index(training.getQueryObjects())));
        kProcessor.addDocumentWeightings(reader);
        kProcessor.addQueryWeightings(reader);
        mSearcher = new RMSearcher<>(reader);
        new ClassifierTrainer<Integer>(mSearcher, framework.makeDataSets(training, kProcessor),
                                       framework.getClassifierEvaluator()).train();

        if (model.isUpdatingLinkEstimates()) {
            List<EditorUtterance> questions = model.getQuestions().getUtterances();
            for (int i = 0; i < questions.size(); ++i) {
                estimate(i, questions.get(i));
            }
        }
    }

    /**
     * The model's evaluation framework's figure for the held-out questions: its value, and the
     * score threshold it is reached at. Null when no question was held out.
     */
    public synchronized ScoredFloat test() throws IOException, ParseException {
        if (mSearcher == null) {
            train();
        }
        if (mTesting.getQueryObjects().isEmpty()) {
            return null;
        }
        EvaluationFramework<Integer> framework = getModel().getEvaluationFramework();
        return framework.getClassifierEvaluator().apply(mSearcher, framework.makeDataSets(mTesting, kProcessor));
    }

    /**
     * The character's answers for a question, best first, without those the trained threshold
     * rejects: an off-topic question gets none. When the model is updating link estimates, the
     * test-question row gets every answer's score. The first question trains the classifier.
     */
    public synchronized List<ScoredObject<EditorUtterance>> rankAnswers(String inText)
        throws IOException, ParseException {
        if (mSearcher == null) {
            train();
        }
        EditorUtterance question = new EditorUtterance(inText, null, null, null);
        question.setTokenizedText(inText);
        List<ScoredObject<EditorUtterance>> answers = new ArrayList<>();
        for (ScoredObject<Integer> s : mSearcher.getIndexReader().filterUsingThreshold(estimate(-1, question))) {
            answers.add(new ObjectScorePair<>(mAnswers.get(s.getObject()), s.getScore()));
        }
        return answers;
    }

    /**
     * Scores every answer for the question, best first, and, when the model is updating link
     * estimates, writes the scores to the question's row of estimates (-1 is the test-question
     * row).
     */
    private List<ScoredObject<Integer>> estimate(int inRow, EditorUtterance inQuestion)
        throws IOException, ParseException {
        ClassifierIndexReader reader = mSearcher.getIndexReader();
        float threshold = reader.getThreshold();
        List<ScoredObject<Integer>> scores;
        reader.setThreshold(0); // no cut
        try {
            scores = mSearcher.search(kProcessor.parse(inQuestion));
        } finally {
            reader.setThreshold(threshold);
        }
        if (getModel().isUpdatingLinkEstimates()) {
            float[] values = new float[scores.size()];
            int[] answers = new int[scores.size()];
            for (int i = 0; i < values.length; ++i) {
                values[i] = scores.get(i).getScore();
                answers[i] = scores.get(i).getObject();
            }
            getModel().setQuestionLinkValueEstimations(inRow, values, answers);
        }
        return scores;
    }
}
