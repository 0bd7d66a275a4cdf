/*
 * Keeps an editor's data as a persisted managed object. That data is the question and answer
 * utterance lists, the categories whose tokens annotate them, the speakers, the searcher sessions
 * and the settings. Property setters, other than those for the URI and the dialog manager, report
 * each real change through will/didChangeValueForProperty. A link between a question and an answer
 * carries a byte value and sits in both utterances' link lists, while each question keeps a float
 * array of estimated link values, one slot per answer position. Once both lists exist, observe()
 * registers listeners that keep those arrays and links aligned as the lists change, and that
 * reindex a list when a classifier category or token applying to it changes.
 */
package edu.bellalia.ict.npc.editor.model;

import com.cyvevia.af.Application;
import com.cyvevia.af.bb.ListObserver;
import com.cyvevia.af.model.ManagedObject;
import com.cyvevia.af.model.ManagedObjectContext;
import com.cyvevia.lucene.evaluation.CrosslingualData;
import com.cyvevia.lucene.evaluation.EvaluationFramework;
import com.cyvevia.lucene.retrieval.QueryDocumentValueLink;
import com.cyvevia.util.BitIndexSet;
import com.cyvevia.util.IndexSet;
import com.cyvevia.util.Misc;
import com.cyvevia.util.NumberVector;

import edu.bellalia.ict.dialog.model.Token;
import edu.bellalia.ict.npc.editor.dialog.DialogSessionManager;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.persistence.Basic;
import javax.persistence.Entity;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Transient;

import org.jdesktop.beansbinding.BeanProperty;
import org.jdesktop.beansbinding.Property;

@Entity
public class EditorModel extends ManagedObject {

    public static final String kPropertyRecordingQuestions =
        "recordingQuestions";
    public static final String kPropertyUpdatingLinkEstimates =
        "updatingLinkEstimates";
    public static final String kPropertyTrainingOnTestQuestions =
        "trainingOnTestQuestions";
    public static final String kPropertySendBestResponseAutomatically =
        "sendBestResponseAutomatically";
    public static final String kPropertyLoggingConversations =
        "loggingConversations";
    public static final String kPropertyVersion = "version";
    public static final String kPropertyEvaluationFramework =
        "evaluationFramework";
    public static final String kPropertyEvaluationFrameworkProvider =
        "evaluationFrameworkProvider";
    public static final String kPropertyDefaultSpeaker =
        "defaultSpeaker";

    public static final String kPropertyAnswers = "answers";
    public static final String kPropertyQuestions = "questions";
    public static final String kPropertySpeakers = "speakers";
    public static final String kPropertyCategories = "categories";
    public static final String kPropertySearcherSessions =
        "searcherSessions";
    public static final String kPropertyRemoteSpeakers =
        "remoteSpeakers";

    public static final String kPropertyLinkValueEstimations =
        "linkValueEstimations";

    /**
     * The value the code writes into estimation slots that have no score yet: the listeners below
     * fill fresh slots with Float.NEGATIVE_INFINITY, and a sparse setQuestionLinkValueEstimations
     * does the same for answers it does not list.
     */
    public static final float kUnknownEstimationValue =
        Float.NEGATIVE_INFINITY;

    private int mVersion;

    private boolean mRecordingQuestions;
    private boolean mUpdatingLinkEstimates;
    private boolean mTrainingOnTestQuestions;
    private boolean mSendBestResponseAutomatically;
    private boolean mLoggingConversations;

    private EditorUtteranceList mAnswers;
    private EditorUtteranceList mQuestions;

    private List<Person> mSpeakers;

    private List<SearcherSession> mSearcherSessions;

    private List<EditorCategory> mCategories;

    /**
     * Not announced through the property-change calls; setDialogManager merges this manager's
     * categories into getCategories().
     */
    private DialogSessionManager mDialogManager;

    private EvaluationFramework<Integer> mEvaluationFramework;
    private EvaluationFrameworkProvider mEvaluationFrameworkProvider;

    private URI mURI;

    /**
     * The context constructor sets this to a Person with ID "person.anybody"; addSpeaker and
     * addRemoteSpeaker hand it back as is instead of adding it to a list.
     */
    private transient Person mDefaultSpeaker;
    /**
     * Estimations for the test question, which has no utterance in the question list: one slot per
     * answer position, addressed by a null question in getLinkValueEstimation and by index -1 in
     * setQuestionLinkValueEstimations, and shifted in step with the answer list by AnswerListener.
     */
    private transient NumberVector.Float mTestQuestionEstimations = new NumberVector.Float(); // for test questions
    /**
     * Filled by addRemoteSpeaker with people whose names match no one in getSpeakers().
     */
    private transient List<Person> mRemoteSpeakers;
    /**
     * Set by observe() so that setManagedObjectContext never registers the listeners a second
     * time.
     */
    private transient boolean mObserving;

    /**
     * Only creates the empty lists; answers and questions stay null, so no listener is registered
     * until a context is set after the lists are filled.
     */
    public EditorModel() {
        setCategories(new ArrayList<EditorCategory>());
        setSpeakers(new ArrayList<Person>());
        setRemoteSpeakers(new ArrayList<Person>());
        setSearcherSessions(new ArrayList<SearcherSession>());
    }

    public EditorModel(ManagedObjectContext inContext) {
        this();
        // Insertion must come first, because the steps below reach the context through
        // getManagedObjectContext() to insert the default speaker and both utterance lists. Even
        // if insertion sets the context through setManagedObjectContext, observing does not start
        // yet, since the answer list is still null here.
        inContext.insertObject(this);
        setVersion(3);
        // The provider setter also inserts the provider into the context, which is set by now, and
        // builds the evaluation framework from it.
        setEvaluationFrameworkProvider(EvaluationFrameworkFactory.defaultFactory().getProviders().get(0));
        Person p = new Person();
        p.setID("person.anybody");
        getManagedObjectContext().insertObject(p);
        setDefaultSpeaker(p);
        setRecordingQuestions(false);
        setUpdatingLinkEstimates(false);
        setTrainingOnTestQuestions(false);
        setSendBestResponseAutomatically(true);
        setLoggingConversations(false);
        EditorUtteranceList eul = new EditorUtteranceList();
        getManagedObjectContext().insertObject(eul);
        setAnswers(eul);
        eul = new EditorUtteranceList();
        getManagedObjectContext().insertObject(eul);
        setQuestions(eul);
        // Last, because it binds listeners to the answer and question lists created just above.
        observe();
    }

    /**
     * A model read by ContextDecoder has its lists filled before it is inserted into a context,
     * and starts observing them then.
     */
    @Override
    protected void setManagedObjectContext(ManagedObjectContext inContext) {
        super.setManagedObjectContext(inContext);
        // The answer check waits until the lists are filled, and mObserving stops a later context
        // assignment from registering the listeners again; setting a null context leaves the
        // listeners in place.
        if (inContext != null && !mObserving && getAnswers() != null) {
            observe();
        }
    }

    /**
     * Registers three observer chains. The first is bound to this model's category list and
     * watches each category's answerCategory, questionCategory and classifierCategory flags, its
     * tokens list, and each token's name. The other two are bound to the answer and question
     * utterance lists as they are now. A list is reindexed only when the change concerns a
     * classifier category that applies to it.
     */
    private void observe() {
        mObserving = true;
        ListObserver.createObserver(BeanProperty.<EditorModel, List<EditorCategory>>create("categories"),
                                    new UtteranceCategoryListener())
        .addValueObserver(BeanProperty.<EditorCategory, Boolean>create("answerCategory"),
                          new ListObserver.ValueChangeListener<EditorCategory, Boolean>() {

                              @Override
                              public void valueChanged(EditorCategory inSource,
                                                       Property<EditorCategory, Boolean> inEditorCategoryBooleanProperty,
                                                       Boolean inOldValue,
                                                       Boolean inNewValue) {
                                  // here and in the block below, we shouldn't be calling
                                  // reindex if isClassifierCategory() is false
                                  if (inSource.isClassifierCategory()) {
                                      getAnswers().reindex();
                                  }
                              }
                          })
        .addValueObserver(BeanProperty.<EditorCategory, Boolean>create("questionCategory"),
                          new ListObserver.ValueChangeListener<EditorCategory, Boolean>() {

                              @Override
                              public void valueChanged(EditorCategory inSource,
                                                       Property<EditorCategory, Boolean> inEditorCategoryBooleanProperty,
                                                       Boolean inOldValue,
                                                       Boolean inNewValue) {
                                  if (inSource.isClassifierCategory()) {
                                      getQuestions().reindex();
                                  }
                              }
                          })
        .addValueObserver(BeanProperty.<EditorCategory, Boolean>create("classifierCategory"),
                          new ListObserver.ValueChangeListener<EditorCategory, Boolean>() {

                              // Turning the classifier flag on or off changes which lists classify
                              // by this category, so each list it applies to is reindexed,
                              // whatever the flag's new value.
                              @Override
                              public void valueChanged(EditorCategory inSource,
                                                       Property<EditorCategory, Boolean> inEditorCategoryBooleanProperty,
                                                       Boolean inOldValue,
                                                       Boolean inNewValue) {
                                  // reclassify
                                  if (inSource.isAnswerCategory()) {
                                      getAnswers().reindex();
                                  }
                                  if (inSource.isQuestionCategory()) {
                                      getQuestions().reindex();
                                  }
                              }
                          })
        .addValueObserver(ListObserver.<EditorCategory, Token>createObserver(BeanProperty.<EditorCategory, List<Token>>create("tokens"),
                          new TokenListener())
                          .addValueObserver(BeanProperty.<Token, String>create("name"),
                                            new ListObserver.ValueChangeListener<Token, String>() {

                                                @Override
                                                public void valueChanged(Token inSource,
                                                                         Property<Token, String> inTokenStringProperty,
                                                                         String inOldValue,
                                                                         String inNewValue) {
                                                    // A rename only matters if the token's category is a
                                                    // classifier; then each list that category applies
                                                    // to is reindexed, questions before answers.
                                                    EditorCategory ec = (EditorCategory) inSource.getCategory();
                                                    if (!ec.isClassifierCategory()) {
                                                        return;
                                                    }
                                                    if (ec.isQuestionCategory()) {
                                                        getQuestions().reindex();
                                                    }
                                                    if (ec.isAnswerCategory()) {
                                                        getAnswers().reindex();
                                                    }
                                                }
                                            })
                         )
        .bind(this);

        // AnswerListener keeps every question's estimation array and the test estimations aligned
        // with answer positions; QuestionListener gives each new question an array sized to the
        // answer list.
        ListObserver.createObserver(BeanProperty.<EditorUtteranceList, List<EditorUtterance>>create("utterances"),
                                    new AnswerListener())
        .bind(getAnswers());
        ListObserver.createObserver(BeanProperty.<EditorUtteranceList, List<EditorUtterance>>create("utterances"),
                                    new QuestionListener())
        .bind(getQuestions());
    }

    /**
     * Reindexes each list at most once, however many tokens changed. A token counts for the
     * question list when its category is both a classifier and a question category, and likewise
     * for answers; tokens without a category are skipped. Example: two tokens of a classifier
     * answer category plus one token of a non-classifier question category reindex the answers
     * once and leave the questions alone.
     */
    private void checkIfCategoriesChanged(List<Token> inTokens) {
        boolean answersChaged = false;
        boolean questionsChanged = false;
        for (Token o : inTokens) {
            EditorCategory ec = (EditorCategory) o.getCategory();
            if (ec == null) {
                continue;
            }
            if (ec.isClassifierCategory()) {
                if (ec.isQuestionCategory()) {
                    questionsChanged = true;
                }
                if (ec.isAnswerCategory()) {
                    answersChaged = true;
                }
            }
        }

        if (answersChaged) {
            getAnswers().reindex();
        }
        if (questionsChanged) {
            getQuestions().reindex();
        }

    }

    /**
     * Strips the tokens from the annotations of every answer and every question.
     */
    private void tokensWereRemoved(Collection<Token> inTokens) {
        tokensWereRemoved(inTokens, getAnswers());
        tokensWereRemoved(inTokens, getQuestions());
    }

    /**
     * The listeners call this before reindexing, so the reindex runs on utterances that no longer
     * carry the removed categories.
     */
    private void categoriesWereRemoved(Collection<EditorCategory> inCategories) {
        categoriesWereRemoved(inCategories, getAnswers());
        categoriesWereRemoved(inCategories, getQuestions());
    }

    private void tokensWereRemoved(Collection<Token> inTokens, EditorUtteranceList inList) {
        // drop the removed tokens from every utterance in the list
        for (Iterator<EditorUtterance> it = inList.getUtterances().iterator();
                it.hasNext();) {
            EditorUtterance u = it.next();
            for (Token t : inTokens) {
                u.removeAnnotation(t);
            }
        }
    }

    private void categoriesWereRemoved(Collection<EditorCategory> inCategories, EditorUtteranceList inList) {
        // drop the removed categories from every utterance in the list
        for (EditorUtterance u : inList.getUtterances()) {
            for (EditorCategory c : inCategories) {
                u.removeAnnotation(c);
            }
        }
    }

    /**
     * The token "test" of the category with ID "train_test", or null when the model has no such
     * category.
     */
    public Token getTestQuestionToken() {
        EditorCategory trainTest = getCategoryWithID("train_test");
        return trainTest == null ? null : trainTest.tokenWithID("test");
    }

    public URI getURI() {
        return mURI;
    }

    public void setURI(URI inURI) {
        mURI = inURI;
    }

    @OneToOne
    @Transient
    public EvaluationFramework<Integer> getEvaluationFramework() {
        return mEvaluationFramework;
    }

    /**
     * Private: the framework changes only through setEvaluationFrameworkProvider, which builds it
     * from the provider.
     */
    private void setEvaluationFramework(EvaluationFramework<Integer> inEvaluationFramework) {
        if (!Misc.equals(inEvaluationFramework, getEvaluationFramework())) {
            willChangeValueForProperty(kPropertyEvaluationFramework);
            mEvaluationFramework = inEvaluationFramework;
            didChangeValueForProperty(kPropertyEvaluationFramework);
        }
    }

    @OneToOne
    public EvaluationFrameworkProvider getEvaluationFrameworkProvider() {
        return mEvaluationFrameworkProvider;
    }

    public void setEvaluationFrameworkProvider(EvaluationFrameworkProvider inEvaluationFrameworkProvider) {
        // Providers are compared by class, not by instance: another instance of the current
        // provider's class changes nothing, not even the framework. Example: replacing provider A
        // with a new A is ignored, while replacing it with B inserts B into the context, announces
        // the change and builds a fresh framework from B. Null clears the framework. If B cannot
        // create one, the error is logged, the provider is already B, and the old framework stays.
        Class oldClass =
            getEvaluationFrameworkProvider() == null
            ? null
            : getEvaluationFrameworkProvider().getClass();
        Class newClass = inEvaluationFrameworkProvider == null
                         ? null
                         : inEvaluationFrameworkProvider.getClass();
        if (!Misc.equals(oldClass, newClass)) {
            willChangeValueForProperty(kPropertyEvaluationFrameworkProvider);
            // the provider is persisted with the model, so it lives in the model's context
            if (getManagedObjectContext() != null && inEvaluationFrameworkProvider != null) {
                getManagedObjectContext().insertObject(inEvaluationFrameworkProvider);
            }
            mEvaluationFrameworkProvider = inEvaluationFrameworkProvider;
            didChangeValueForProperty(kPropertyEvaluationFrameworkProvider);
            if (getEvaluationFrameworkProvider() == null) {
                setEvaluationFramework(null);
            } else {
                try {
                    setEvaluationFramework(getEvaluationFrameworkProvider().<Integer>newInstance());
                } catch (InstantiationException ex) {
                    Application.logThrowable(ex);
                }
            }
        }
    }

    public DialogSessionManager getDialogManager() {
        return mDialogManager;
    }

    /**
     * Categories are matched by ID. A new category whose ID also appears in the previous manager's
     * list is not added again, and only the unmatched new categories are appended to
     * getCategories(). Example: old IDs {a,b} and new IDs {b,c} append only c. The new manager
     * takes the model's own category (e.g. read from its file) in place of one with the same ID.
     * Both lists are copies, so the removals below never touch either manager's own list.
     */
    public void setDialogManager(DialogSessionManager inDialogManager) {
        // The same manager again returns here, so its categories are not merged a second time.
        if (Misc.equals(mDialogManager, inDialogManager)) {
            return;
        }
        if (inDialogManager != null) {
            inDialogManager.getCategories().replaceAll(c -> Objects.requireNonNullElse(getCategoryWithID(c.getID()), c));
        }
        List<EditorCategory> oldCategories, newCategories;
        {
            oldCategories = mDialogManager != null
                            ? new ArrayList<>(mDialogManager.getCategories())
                            : Collections.<EditorCategory>emptyList();
            newCategories = inDialogManager != null
                            ? new ArrayList<>(inDialogManager.getCategories())
                            : Collections.<EditorCategory>emptyList();
            //removeAll current from potential
            for (Iterator<EditorCategory> ci = oldCategories.iterator(); ci.hasNext();) {
                EditorCategory ec = ci.next();
                for (Iterator<EditorCategory> ni = newCategories.iterator(); ni.hasNext();) {
                    if (ni.next().getID().equals(ec.getID())) {
                        ci.remove();
                        ni.remove();
                        break;
                    }
                }
            }
        }
        // After the replaceAll above, a new category sharing an ID with one of the model's
        // categories is that very object, so removeAll drops it and it is never appended twice.
        newCategories.removeAll(getCategories());
        mDialogManager = inDialogManager;
        // Categories of the previous manager that the new one lacks stay in getCategories();
        // nothing here removes them. With old IDs {a,b} and new IDs {b,c}, a remains.
        getCategories().addAll(newCategories);
    }

    @OneToOne
    public Person getDefaultSpeaker() {
        return mDefaultSpeaker;
    }

    public void setDefaultSpeaker(Person inPerson) {
        if (!Misc.equals(inPerson, getDefaultSpeaker())) {
            willChangeValueForProperty(kPropertyDefaultSpeaker);
            mDefaultSpeaker = inPerson;
            didChangeValueForProperty(kPropertyDefaultSpeaker);
        }
    }

    @Basic
    public int getVersion() {
        return mVersion;
    }

    /**
     * Like the other setters here, this announces a change only when the value differs, so setting
     * the current value fires nothing.
     */
    public void setVersion(int inVersion) {
        if (inVersion != mVersion) {
            willChangeValueForProperty(kPropertyVersion);
            mVersion = inVersion;
            didChangeValueForProperty(kPropertyVersion);
        }
    }

    @Basic
    public boolean isRecordingQuestions() {
        return mRecordingQuestions;
    }

    public void setRecordingQuestions(boolean inRecordingQuestions) {
        if (inRecordingQuestions != mRecordingQuestions) {
            willChangeValueForProperty(kPropertyRecordingQuestions);
            mRecordingQuestions = inRecordingQuestions;
            didChangeValueForProperty(kPropertyRecordingQuestions);
        }
    }

    @Basic
    public boolean isSendBestResponseAutomatically() {
        return mSendBestResponseAutomatically;
    }

    public void setSendBestResponseAutomatically(boolean inSendBestResponseAutomatically) {
        if (inSendBestResponseAutomatically != mSendBestResponseAutomatically) {
            willChangeValueForProperty(kPropertySendBestResponseAutomatically);
            mSendBestResponseAutomatically = inSendBestResponseAutomatically;
            didChangeValueForProperty(kPropertySendBestResponseAutomatically);
        }
    }

    @Basic
    public boolean isLoggingConversations() {
        return mLoggingConversations;
    }

    public void setLoggingConversations(boolean inLoggingConversations) {
        if (inLoggingConversations != mLoggingConversations) {
            willChangeValueForProperty(kPropertyLoggingConversations);
            mLoggingConversations = inLoggingConversations;
            didChangeValueForProperty(kPropertyLoggingConversations);
        }
    }

    @Basic
    public boolean isUpdatingLinkEstimates() {
        return mUpdatingLinkEstimates;
    }

    public void setUpdatingLinkEstimates(boolean inUpdatingLinkEstimates) {
        if (inUpdatingLinkEstimates != mUpdatingLinkEstimates) {
            willChangeValueForProperty(kPropertyUpdatingLinkEstimates);
            mUpdatingLinkEstimates = inUpdatingLinkEstimates;
            didChangeValueForProperty(kPropertyUpdatingLinkEstimates);
        }
    }

    @Basic
    public boolean isTrainingOnTestQuestions() {
        return mTrainingOnTestQuestions;
    }

    public void setTrainingOnTestQuestions(boolean inTrainingOnTestQuestions) {
        if (inTrainingOnTestQuestions != mTrainingOnTestQuestions) {
            willChangeValueForProperty(kPropertyTrainingOnTestQuestions);
            mTrainingOnTestQuestions = inTrainingOnTestQuestions;
            didChangeValueForProperty(kPropertyTrainingOnTestQuestions);
        }
    }

    @OneToMany
    public List<EditorCategory> getCategories() {
        return mCategories;
    }

    public void setCategories(List<EditorCategory> inCategories) {
        if (inCategories != mCategories) {
            willChangeValueForProperty(kPropertyCategories);
            mCategories = createObservableList(inCategories, kPropertyCategories);
            didChangeValueForProperty(kPropertyCategories);
        }
    }

    @OneToOne
    public EditorUtteranceList getQuestions() {
        return mQuestions;
    }

    /**
     * The old list's owner is cleared before the swap and the new list's owner is set after it, so
     * only the current list names this model as owner. Passing the current list again clears and
     * then restores its owner without announcing a change.
     */
    public void setQuestions(EditorUtteranceList inQuestions) {
        if (getQuestions() != null) {
            getQuestions().setOwner(null);
        }
        if (inQuestions != mQuestions) {
            willChangeValueForProperty(kPropertyQuestions);
            mQuestions = inQuestions;
            didChangeValueForProperty(kPropertyQuestions);
        }
        if (getQuestions() != null) {
            getQuestions().setOwner(this);
        }
    }

    @OneToOne
    public EditorUtteranceList getAnswers() {
        return mAnswers;
    }

    /**
     * Same owner hand-over as setQuestions, applied to the answer list.
     */
    public void setAnswers(EditorUtteranceList inAnswers) {
        if (getAnswers() != null) {
            getAnswers().setOwner(null);
        }
        if (inAnswers != mAnswers) {
            willChangeValueForProperty(kPropertyAnswers);
            mAnswers = inAnswers;
            didChangeValueForProperty(kPropertyAnswers);
        }
        if (getAnswers() != null) {
            getAnswers().setOwner(this);
        }
    }

    @OneToMany
    public List<Person> getSpeakers() {
        return mSpeakers;
    }

    public void setSpeakers(List<Person> inSpeakers) {
        if (inSpeakers != mSpeakers) {
            willChangeValueForProperty(kPropertySpeakers);
            mSpeakers = createObservableList(inSpeakers, kPropertySpeakers);
            didChangeValueForProperty(kPropertySpeakers);
        }
    }

    @OneToMany
    @Transient
    public List<Person> getRemoteSpeakers() {
        return mRemoteSpeakers;
    }

    public void setRemoteSpeakers(List<Person> inSpeakers) {
        if (inSpeakers != mRemoteSpeakers) {
            willChangeValueForProperty(kPropertyRemoteSpeakers);
            mRemoteSpeakers = createObservableList(inSpeakers, kPropertyRemoteSpeakers);
            didChangeValueForProperty(kPropertyRemoteSpeakers);
        }
    }

    @OneToMany
    public List<SearcherSession> getSearcherSessions() {
        return mSearcherSessions;
    }

    public void setSearcherSessions(List<SearcherSession> inSearcherSessions) {
        if (inSearcherSessions != mSearcherSessions) {
            willChangeValueForProperty(kPropertySearcherSessions);
            mSearcherSessions = createObservableList(inSearcherSessions, kPropertySearcherSessions);
            didChangeValueForProperty(kPropertySearcherSessions);
        }
    }

    /**
     * Treats each link's query ID as a question position and its document ID as an answer
     * position, the form getLinkMap produces, and sets each value through setLinkValue(int, int,
     * int), so a value of 0 deletes that link.
     */
    public void addLinkValues(Collection<QueryDocumentValueLink> inLinkMap) {
        for (QueryDocumentValueLink qdlv : inLinkMap) {
            setLinkValue(qdlv.getQueryID(),
                         qdlv.getDocumentID(),
                         qdlv.getValue());
        }
    }

    private static byte max(byte inFirst, byte inSecond) {
        return inFirst > inSecond ? inFirst : inSecond;
    }

    /**
     * For one answer, finds the strongest link from any question in inSources and gives every
     * question in inSources a link of that value to the answer. Example: q1 to a at 3 and q2 to a
     * at 6 leave both at 6, and a q3 in inSources with no link also gets 6. If none of them links
     * to the answer with a positive value, nothing changes.
     */
    private void setMaximumQuestionLinkValue(Set<EditorUtterance> inSources,
            EditorUtterance inTarget) {
        // Starting from 0 with a signed comparison means only positive link values can be chosen;
        // 0 afterwards means no usable link was found.
        byte val = 0;
        for (Link l : inTarget.getLinks()) {
            if (inSources.contains(l.getQuestion())) {
                val = max(val, l.getValue());
            }
        }
        if (val == 0) {
            return;
        }
        for (EditorUtterance u : inSources) {
            setLinkValue(u, inTarget, val);
        }
    }

    /**
     * Mirror for one question: the strongest link to any answer in inSources is written to every
     * answer in inSources.
     */
    private void setMaximumAnswerLinkValue(Set<EditorUtterance> inSources,
                                           EditorUtterance inTarget) {
        byte val = 0;
        for (Link l : inTarget.getLinks()) {
            if (inSources.contains(l.getAnswer())) {
                val = max(val, l.getValue());
            }
        }
        if (val == 0) {
            return;
        }
        for (EditorUtterance u : inSources) {
            setLinkValue(inTarget, u, val);
        }
    }

    /**
     * The answer pass runs first, so the question pass sees its results. Example: questions
     * {q1,q2}, answers {a1,a2}, only q1 to a1 at 5. The first pass adds q2 to a1 at 5; the second
     * adds q1 to a2 and q2 to a2 at 5, so all four pairs end at 5. The sets also drop duplicate
     * utterances.
     */
    public void mergeLinkValues(List<EditorUtterance> inQuestions,
                                List<EditorUtterance> inAnswers) {
        Set<EditorUtterance> qu = new HashSet<>(inQuestions);
        Set<EditorUtterance> au = new HashSet<>(inAnswers);

        for (EditorUtterance u : au) {
            setMaximumQuestionLinkValue(qu, u);
        }
        for (EditorUtterance u : qu) {
            setMaximumAnswerLinkValue(au, u);
        }
    }

    /**
     * Merges among the given questions only, across every answer in the model: each answer linked
     * to any of them ends with the strongest of those links for all of them.
     */
    public void mergeQuestionLinkValues(List<EditorUtterance> inQuestions) {
        Set<EditorUtterance> us = new HashSet<>(inQuestions);
        for (EditorUtterance u : getAnswers().getUtterances()) {
            setMaximumQuestionLinkValue(us, u);
        }
    }

    /**
     * Merges among the given answers only, across every question in the model.
     */
    public void mergeAnswerLinkValues(List<EditorUtterance> inAnswers) {
        Set<EditorUtterance> us = new HashSet<>(inAnswers);
        for (EditorUtterance u : getQuestions().getUtterances()) {
            setMaximumAnswerLinkValue(us, u);
        }
    }

    /**
     * Numbers questions by their position in the question list and answers by their position in
     * the answer list, through the map built first. Each link is read from its question's list, so
     * each appears once.
     */
    public List<QueryDocumentValueLink> getLinkMap() {
        List<QueryDocumentValueLink> r = new ArrayList<>();
        List<EditorUtterance> questions = getQuestions().getUtterances();
        Map<EditorUtterance, Integer> map = new HashMap<>();
        List<EditorUtterance> ans = getAnswers().getUtterances();
        for (int i = 0, m = getAnswers().getUtterances().size(); i < m; ++i) {
            map.put(ans.get(i), i);
        }
        for (int i = 0, n = questions.size(); i < n; ++i) {
            for (Link l : questions.get(i).getLinks()) {
                // only links stronger than 4 are passed on
                if (l.getValue() <= 4) {
                    continue;
                }
                r.add(new QueryDocumentValueLink(i, map.get(l.getAnswer()), l.getValue()));
            }
        }
        return r;
    }

    /**
     * Builds a probe link with value 0, and indexOf finds the stored link for this question and
     * answer in the question's list; with no stored link the result is 0, the same value
     * setLinkValue uses to delete.
     */
    public byte getLinkValue(EditorUtterance inQuestion, EditorUtterance inAnswer) {
        Link l = new Link(inQuestion, inAnswer, (byte) 0);
        int idx = inQuestion.getLinks().indexOf(l);
        return idx < 0 ? 0 : inQuestion.getLinks().get(idx).getValue();
    }

    /**
     * A null question reads the test-question estimations. getIndex() is taken as one past the
     * slot, so an answer whose getIndex() is 1 reads slot 0. A missing array or an index outside
     * it gives 0, not kUnknownEstimationValue.
     */
    public float getLinkValueEstimation(EditorUtterance inQuestion, EditorUtterance inAnswer) {
        float[] est = inQuestion == null ? mTestQuestionEstimations.asFloatArray() : inQuestion.getEstimations();
        if (est == null) {
            return 0;
        }
        int index = inAnswer.getIndex() - 1;
        if (index < 0 || index >= est.length) {
            return 0;
        }
        return est[index];
    }

    public void setQuestionLinkValueEstimations(int inQuestionIndex, float[] inScores, int[] inAnswerIndexes) {
        // Index -1 addresses the test question; any other index is a position in the question
        // list.
        float[] est = inQuestionIndex == -1 ? mTestQuestionEstimations.asFloatArray() : getQuestions().getUtterances().get(inQuestionIndex).getEstimations();
        // With inAnswerIndexes the update is sparse: every slot first becomes negative infinity
        // and only the listed answer positions get scores. Example: scores {0.9, 0.4} at {2, 0} on
        // four answers give {0.4, -inf, 0.9, -inf}. Without it, inScores is copied over the start
        // of the array and later slots keep their values.
        if (inAnswerIndexes != null) {
            Arrays.fill(est, Float.NEGATIVE_INFINITY);
            for (int i = 0; i < inScores.length; ++i) {
                est[inAnswerIndexes[i]] = inScores[i];
            }
        } else {
            System.arraycopy(inScores, 0, est, 0, inScores.length);
        }
        // Null old and new values say only that some estimation changed, not which; listeners must
        // reread what they need.
        firePropertyChange(kPropertyLinkValueEstimations, null, null);
    }

    /**
     * Positions in the question and answer lists, counting from 0.
     */
    public void setLinkValue(int inQIndex, int inAIndex, final int inValue) {
        setLinkValue(getQuestions().getUtterances().get(inQIndex), getAnswers().getUtterances().get(inAIndex), inValue);
    }

    /**
     * Replaces any link between the pair. The old link leaves both utterances' lists and the
     * context; then, unless inValue is 0, a new link with that value joins the context and both
     * lists. So 0 deletes, and every nonzero update creates a fresh Link object. The lookup and
     * the removal from the answer's list both use the new link, so they depend on Link equality
     * matching the stored link for the pair.
     */
    public void setLinkValue(EditorUtterance inQuestion, EditorUtterance inAnswer, final int inValue) {
        Link l = new Link(inQuestion, inAnswer, (byte) inValue);
        int idx = inQuestion.getLinks().indexOf(l);
        if (idx >= 0) {
            Link oldLink = inQuestion.getLinks().get(idx);

            inQuestion.getLinks().remove(idx);
            inAnswer.getLinks().remove(l);

            getManagedObjectContext().deleteObject(oldLink);
        }
        if (inValue != 0) {

            getManagedObjectContext().insertObject(l);

            inQuestion.getLinks().add(l);
            inAnswer.getLinks().add(l);
        }
    }

    /**
     * Covers the utterances in the question list only; the test-question estimations keep their
     * values.
     */
    public void setAllQuestionLinkValueEstimations(float inValues) {
        for (EditorUtterance q : getQuestions().getUtterances()) {
            Arrays.fill(q.getEstimations(), inValues);
        }
        firePropertyChange(kPropertyLinkValueEstimations, null, null);
    }

    /**
     * Question and answer numbers in the link list are positions in these two lists, as getLinkMap
     * assigns them, and links of 4 or less are absent.
     */
    public CrosslingualData<EditorUtterance, EditorUtterance, QueryDocumentValueLink> getCrosslingualData() {
        return new CrosslingualData<>(getQuestions().getUtterances(), getAnswers().getUtterances(), getLinkMap());
    }

    /**
     * Matches by name ignoring case, not by identity: a Person named "guide" finds one named
     * "Guide". Returns the first match's position, or -1.
     */
    private static int indexOfPerson(List<Person> inPeople, Person inTarget) {
        String name = inTarget.getName();
        for (int i = 0, n = inPeople.size(); i < n; ++i) {
            if (name.equalsIgnoreCase(inPeople.get(i).getName())) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfSpeaker(Person inTarget) {
        return indexOfPerson(getSpeakers(), inTarget);
    }

    /**
     * Returns the person the model keeps: the default speaker as is, an existing speaker with the
     * same name ignoring case, or inSpeaker after appending it. Callers should use the result,
     * since it may be a different object than inSpeaker.
     */
    public Person addSpeaker(Person inSpeaker) {
        if (inSpeaker == getDefaultSpeaker()) {
            return inSpeaker;
        }
        int idx = indexOfSpeaker(inSpeaker);
        if (idx >= 0) {
            return getSpeakers().get(idx);
        } else {
            getSpeakers().add(inSpeaker);
            return inSpeaker;
        }
    }

    /**
     * Local speakers take precedence: a name already in getSpeakers() returns that person and
     * leaves the remote list untouched. Otherwise the remote list is searched and extended the
     * same way addSpeaker extends the local one.
     */
    public Person addRemoteSpeaker(Person inSpeaker) {
        if (inSpeaker == getDefaultSpeaker()) {
            return inSpeaker;
        }
        int idx = indexOfSpeaker(inSpeaker);
        if (idx >= 0) {
            return getSpeakers().get(idx);
        }

        idx = indexOfPerson(getRemoteSpeakers(), inSpeaker);
        if (idx >= 0) {
            return getRemoteSpeakers().get(idx);
        } else {
            getRemoteSpeakers().add(inSpeaker);
            return inSpeaker;
        }
    }

    /**
     * Linear search returning the first category whose ID equals inID, or null;
     * getCategoryWithName below does the same by name.
     */
    public EditorCategory getCategoryWithID(String inID) {
        for (EditorCategory c : getCategories()) {
            if (c.getID().equals(inID)) {
                return c;
            }
        }
        return null;
    }

    public EditorCategory getCategoryWithName(String inName) {
        for (EditorCategory c : getCategories()) {
            if (c.getName().equals(inName)) {
                return c;
            }
        }
        return null;
    }

    /**
     * Keeps every question's estimation array and the test estimations aligned with answer
     * positions, and deletes links to answers that leave the list.
     */
    private class AnswerListener implements ListObserver.IndexedValueChangeListener<EditorUtteranceList,
            EditorUtterance> {

        public void elementsAdded(EditorUtteranceList inSource,
                                  Property<EditorUtteranceList, List<EditorUtterance>> inEditorUtteranceListListProperty,
                                  IndexSet inIndicies,
                                  List<EditorUtterance> inNewValues) {
            // New answers get negative-infinity slots inserted at their positions in every
            // question's array and in the test estimations, so each existing slot stays with its
            // answer.
            float[] est = new float[inNewValues.size()];
            Arrays.fill(est, Float.NEGATIVE_INFINITY);
            for (EditorUtterance eu : getQuestions().getUtterances()) {
                eu.addEstimationsAtIndexes(inIndicies, est);
            }
            mTestQuestionEstimations.add(inIndicies, est);
        }

        public void elementsRemoved(EditorUtteranceList inSource,
                                    Property<EditorUtteranceList, List<EditorUtterance>> inEditorUtteranceListListProperty,
                                    IndexSet inIndicies,
                                    List<EditorUtterance> inOldValues) {
            // Slots are removed at the positions the answers left, then links to those answers are
            // deleted.
            for (EditorUtterance eu : getQuestions().getUtterances()) {
                eu.removeEstimationsAtIndexes(inIndicies);
            }
            mTestQuestionEstimations.remove(inIndicies);
            for (EditorUtterance eu : inOldValues) {
                removeLinksToUtterance(eu);
            }
        }

        public void elementsReplaced(EditorUtteranceList inSource,
                                     Property<EditorUtteranceList, List<EditorUtterance>> inEditorUtteranceListListProperty,
                                     IndexSet inIndicies,
                                     List<EditorUtterance> inOldValues,
                                     List<EditorUtterance> inNewValues) {

            // for each old element, write down its new index (-1 if gone)
            int[] indicies = inIndicies.toIntArray();
            // Example: positions {2, 3} change from [A, B] to [B, C]. A is absent from the new
            // values, so its links are deleted and ordering[0] is -1; B is new value 0, so
            // ordering[1] is 0.
            int[] ordering = new int[indicies.length];
            int i = 0;
            Map<EditorUtterance, Integer> map = Misc.identityIndexMap(inNewValues);
            for (EditorUtterance eu : inOldValues) {
                Integer j = map.get(eu);
                if (j == null) {
                    removeLinksToUtterance(eu);
                    ordering[i] = -1;
                } else {
                    ordering[i] = j.intValue();
                }
                ++i;
            }

            // now, replace.
            float[] est = new float[indicies.length];
            // Continuing the example, each question gets est[0] set to its old slot 3 (B's score),
            // while est[1] stays negative infinity for C. The block is then passed with the
            // positions to setEstimationsAtIndexes.
            Arrays.fill(est, Float.NEGATIVE_INFINITY);
            for (EditorUtterance eu : getQuestions().getUtterances()) {
                eu.setEstimationsAtIndexes(inIndicies, moveEstimations(indicies, ordering, est, eu.getEstimations()));
            }
            mTestQuestionEstimations.set(inIndicies, moveEstimations(indicies, ordering, est, mTestQuestionEstimations.asFloatArray()));
        }

        public void valueChanged(EditorUtteranceList inSource,
                                 Property<EditorUtteranceList, List<EditorUtterance>> inEditorUtteranceListListProperty,
                                 List<EditorUtterance> inOldValue,
                                 List<EditorUtterance> inNewValue) {
            // A whole new list counts as removing every old answer and adding every new one, so
            // all estimations restart at negative infinity and links to every old answer are
            // deleted.
            elementsRemoved(inSource, inEditorUtteranceListListProperty, new BitIndexSet(0, inOldValue.size()), inOldValue);
            elementsAdded(inSource, inEditorUtteranceListListProperty, new BitIndexSet(0, inNewValue.size()), inNewValue);
        }

        /**
         * The links are copied before clearing because the loop edits other utterances' lists.
         * Each link is removed from its question's list and, as in setLinkValue, from the context.
         */
        private void removeLinksToUtterance(EditorUtterance eu) {
            Link[] lks = eu.getLinks().toArray(new Link[eu.getLinks().size()]);
            eu.getLinks().clear();
            for (Link l : lks) {
                l.getQuestion().getLinks().remove(l);
                getManagedObjectContext().deleteObject(l);
            }
        }

        /**
         * Copies each surviving old answer's score from its old absolute position into its new
         * position within the block; entries marked -1, or a null inOld, leave inEst as it is.
         */
        private float[] moveEstimations(int[] inIndicies, int[] inOrdering, float[] inEst, float[] inOld) {
            if (inOld != null) {
                for (int i = 0; i < inIndicies.length; ++i) {
                    if (inOrdering[i] != -1) {
                        inEst[inOrdering[i]] = inOld[inIndicies[i]];
                    }
                }
            }
            return inEst;
        }
    }

    /**
     * Gives each new question an estimation array of negative infinity sized to the answer list,
     * and deletes the links of questions that leave.
     */
    private class QuestionListener implements ListObserver.IndexedValueChangeListener<EditorUtteranceList,
            EditorUtterance> {

        public void elementsAdded(EditorUtteranceList inSource,
                                  Property<EditorUtteranceList, List<EditorUtterance>> inEditorUtteranceListListProperty,
                                  IndexSet inIndicies, List<EditorUtterance> inNewValues) {
            int n = getAnswers().getUtterances().size();
            for (EditorUtterance eu : inNewValues) {
                setInitialEstimates(n, eu);
            }
        }

        public void elementsRemoved(EditorUtteranceList inSource,
                                    Property<EditorUtteranceList, List<EditorUtterance>> inEditorUtteranceListListProperty,
                                    IndexSet inIndicies,
                                    List<EditorUtterance> inOldValues) {
            for (EditorUtterance eu : inOldValues) {
                removeLinksToUtterance(eu);
            }
        }

        public void elementsReplaced(EditorUtteranceList inSource,
                                     Property<EditorUtteranceList, List<EditorUtterance>> inEditorUtteranceListListProperty,
                                     IndexSet inIndicies,
                                     List<EditorUtterance> inOldValues,
                                     List<EditorUtterance> inNewValues) {

            // old[k] stays true when new value k was not among the old values, so it needs fresh
            // estimates, while a question that only moved keeps its array. Example: [A, B]
            // becoming [B, C] deletes A's links, marks B at position 0 as kept and gives C at
            // position 1 fresh estimates.
            boolean[] old = new boolean[inIndicies.size()];
            Arrays.fill(old, true);

            Map<EditorUtterance, Integer> map = Misc.identityIndexMap(inNewValues);
            int i = 0;
            for (EditorUtterance eu : inOldValues) {
                Integer j = map.get(eu);
                if (j == null) {
                    removeLinksToUtterance(eu);
                } else {
                    old[j.intValue()] = false;
                }
                ++i;
            }
            i = 0;
            int n = getAnswers().getUtterances().size();
            for (EditorUtterance eu : inNewValues) {
                if (old[i]) {
                    setInitialEstimates(n, eu);
                }
                ++i;
            }
        }

        public void valueChanged(EditorUtteranceList inSource,
                                 Property<EditorUtteranceList, List<EditorUtterance>> inEditorUtteranceListListProperty,
                                 List<EditorUtterance> inOldValue,
                                 List<EditorUtterance> inNewValue) {
            // Same remove-all then add-all treatment as on the answer side; every old question
            // loses its links.
            elementsRemoved(inSource, inEditorUtteranceListListProperty, new BitIndexSet(0, inOldValue.size()), inOldValue);
            elementsAdded(inSource, inEditorUtteranceListListProperty, new BitIndexSet(0, inNewValue.size()), inNewValue);
        }

        /**
         * Mirror of the answer side: each link is removed from its answer's list and the context.
         */
        private void removeLinksToUtterance(EditorUtterance eu) {
            Link[] lks = eu.getLinks().toArray(new Link[eu.getLinks().size()]);
            eu.getLinks().clear();
            for (Link l : lks) {
                l.getAnswer().getLinks().remove(l);
                getManagedObjectContext().deleteObject(l);
            }
        }

        private void setInitialEstimates(int inN, EditorUtterance eu) {
            float[] est = new float[inN];
            Arrays.fill(est, Float.NEGATIVE_INFINITY);
            eu.setEstimations(est);
        }
    }

    /**
     * Reacts to a category's token list: removed tokens are stripped from utterance annotations,
     * and a list is reindexed when any added or removed token belongs to a classifier category
     * that applies to it.
     */
    private class TokenListener implements ListObserver.IndexedValueChangeListener<EditorCategory, Token> {

        public void valueChanged(EditorCategory inSource,
                                 Property<EditorCategory, List<Token>> inEditorCategoryListProperty,
                                 List<Token> inOldValue,
                                 List<Token> inNewValue) {
            // A whole new token list is handled as a replacement; elementsReplaced never reads the
            // index set, so null is passed.
            elementsReplaced(inSource, inEditorCategoryListProperty, null, inOldValue, inNewValue);
        }

        public void elementsAdded(EditorCategory inSource,
                                  Property<EditorCategory, List<Token>> inEditorCategoryListProperty,
                                  IndexSet inIndicies,
                                  List<Token> inNewValues) {
            checkIfCategoriesChanged(inNewValues);
        }

        public void elementsRemoved(EditorCategory inSource,
                                    Property<EditorCategory, List<Token>> inEditorCategoryListProperty,
                                    IndexSet inIndicies,
                                    List<Token> inOldValues) {
            // Annotations are dropped before the reindex check, so any reindex runs on utterances
            // that no longer carry these tokens.
            tokensWereRemoved(inOldValues);
            checkIfCategoriesChanged(inOldValues);
        }

        public void elementsReplaced(EditorCategory inSource,
                                     Property<EditorCategory, List<Token>> inEditorCategoryListProperty,
                                     IndexSet inIndicies,
                                     List<Token> inOldValues,
                                     List<Token> inNewValues) {
            // Tokens in the old values but not the new ones are the removed ones, and their
            // annotations go. The new-only tokens are then added, and both groups decide the
            // reindexing. Example: [t1, t2] replaced by [t2, t3] strips t1 and checks t1 and t3.
            List<Token> changedTokens = new ArrayList<>(Misc.identitySubstraction(inOldValues, inNewValues));
            tokensWereRemoved(changedTokens);
            changedTokens.addAll(Misc.identitySubstraction(inNewValues, inOldValues));
            checkIfCategoriesChanged(changedTokens);
        }
    }

    /**
     * Reacts to the model's category list: a list is reindexed when an added or removed category
     * is a classifier that applies to it, and removed categories are first stripped from every
     * utterance's annotations.
     */
    private class UtteranceCategoryListener implements ListObserver.IndexedValueChangeListener<EditorModel, EditorCategory> {

        private boolean hasAnswerClassifierCategory(Collection<EditorCategory> inCategories) {
            for (EditorCategory ec : inCategories) {
                if (ec.isClassifierCategory() && ec.isAnswerCategory()) {
                    return true;
                }
            }
            return false;
        }

        private boolean hasQuestionClassifierCategory(Collection<EditorCategory> inCategories) {
            for (EditorCategory ec : inCategories) {
                if (ec.isClassifierCategory() && ec.isQuestionCategory()) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void elementsAdded(EditorModel inSource,
                                  Property<EditorModel, List<EditorCategory>> inEditorModelListProperty,
                                  IndexSet inIndicies,
                                  List<EditorCategory> inNewValues) {
            if (hasAnswerClassifierCategory(inNewValues)) {
                getAnswers().reindex();
            }
            if (hasQuestionClassifierCategory(inNewValues)) {
                getQuestions().reindex();
            }
        }

        @Override
        public void elementsRemoved(EditorModel inSource,
                                    Property<EditorModel, List<EditorCategory>> inEditorModelListProperty,
                                    IndexSet inIndicies,
                                    List<EditorCategory> inOldValues) {
            categoriesWereRemoved(inOldValues);
            if (hasAnswerClassifierCategory(inOldValues)) {
                getAnswers().reindex();
            }
            if (hasQuestionClassifierCategory(inOldValues)) {
                getQuestions().reindex();
            }
        }

        @Override
        public void elementsReplaced(EditorModel inSource,
                                     Property<EditorModel, List<EditorCategory>> inEditorModelListProperty,
                                     IndexSet inIndicies,
                                     List<EditorCategory> inOldValues,
                                     List<EditorCategory> inNewValues) {
            // Only categories that came or went count, so one present in both old and new values
            // triggers nothing even if it moved. Example: [c1, c2] to [c2, c3] strips c1 and
            // decides reindexing by c1 and c3.
            Collection<EditorCategory> removed = Misc.identitySubstraction(inOldValues, inNewValues);
            Collection<EditorCategory> added = Misc.identitySubstraction(inNewValues, inOldValues);

            categoriesWereRemoved(removed);

            if (hasAnswerClassifierCategory(added) || hasAnswerClassifierCategory(removed)) {
                getAnswers().reindex();
            }
            if (hasQuestionClassifierCategory(added) || hasQuestionClassifierCategory(removed)) {
                getQuestions().reindex();
            }

        }

        @Override
        public void valueChanged(EditorModel inSource,
                                 Property<EditorModel, List<EditorCategory>> inEditorModelListProperty,
                                 List<EditorCategory> inOldValue,
                                 List<EditorCategory> inNewValue) {
            // Replacing the whole list is treated as replacing its elements; elementsReplaced
            // ignores the index set, so null is passed.
            elementsReplaced(inSource, inEditorModelListProperty, null, inOldValue, inNewValue);
        }
    }

}
