/*
 * Holds one character's model in a managed object context and builds a tabbed window of bound
 * tables around it. The list controllers wrap the model's own lists, so table edits, additions and
 * removals change the model directly, and each new element is inserted into the context. Category
 * changes rebuild the choice columns of the utterance tables, and selections drive the link-value
 * field and the token list. Choosing a dialog manager converts the speakers, swaps the person and
 * manager editors and starts a new chat session. The chat tab sends typed questions to that
 * session and shows the replies, optionally logging them to a file.
 */
package edu.bellalia.ict.npc.editor;

import com.cyvevia.af.Document;
import com.cyvevia.af.FileType;
import com.cyvevia.af.ListController;
import com.cyvevia.af.ObservableUndoManager;
import com.cyvevia.af.bb.BindingUtilities;
import com.cyvevia.af.bb.ListObserver;
import com.cyvevia.af.model.ManagedObject;
import com.cyvevia.af.model.ManagedObjectContext;
import com.cyvevia.awt.table.XTable;
import com.cyvevia.lucene.util.ScoredFloat;
import com.cyvevia.lucene.util.ScoredObject;
import com.cyvevia.util.Misc;
import com.cyvevia.util.ResourceBundle;
import com.cyvevia.util.ServiceFactory;

import edu.bellalia.ict.dialog.model.Token;
import edu.bellalia.ict.dialog.model.Utterance;
import edu.bellalia.ict.npc.editor.dialog.DialogManagerProvider;
import edu.bellalia.ict.npc.editor.dialog.DialogPersonEditor;
import edu.bellalia.ict.npc.editor.dialog.DialogSession;
import edu.bellalia.ict.npc.editor.dialog.DialogSessionManager;
import edu.bellalia.ict.npc.editor.io.ModelFileType;
import edu.bellalia.ict.npc.editor.model.EditorCategory;
import edu.bellalia.ict.npc.editor.model.EditorModel;
import edu.bellalia.ict.npc.editor.model.EditorUtterance;
import edu.bellalia.ict.npc.editor.model.EditorUtteranceList;
import edu.bellalia.ict.npc.editor.model.Message;
import edu.bellalia.ict.npc.editor.model.Person;
import edu.bellalia.ict.npc.editor.model.SearcherSession;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.table.TableColumn;

import org.jdesktop.beansbinding.AutoBinding.UpdateStrategy;
import org.jdesktop.beansbinding.BeanProperty;
import org.jdesktop.beansbinding.BindingGroup;
import org.jdesktop.beansbinding.Bindings;
import org.jdesktop.beansbinding.Property;
import org.jdesktop.swingbinding.SwingBindings;

/**
 * A character open in the editor: its model lives in a managed object context whose edits the
 * document's undo manager records. The window edits the answers, questions and their links, the
 * speakers, the categories and their tokens, chooses the dialog manager, trains and tests the
 * classifier, and chats with the character.
 */
public class EditorDocument extends Document {

    /**
     * Category properties shown as check-box columns: makeTable gives these a Boolean column class
     * and every other property a String one.
     */
    private static final List<String> kFlags = Arrays.asList(EditorCategory.kPropertyAnswerCategory,
        EditorCategory.kPropertyQuestionCategory, EditorCategory.kPropertyClassifierCategory);
    /**
     * Model options, each bound two-way to a check box on the classifier tab and labelled by the
     * resource key option_ followed by the property name.
     */
    private static final String[] kOptions = {
        EditorModel.kPropertyRecordingQuestions, EditorModel.kPropertySendBestResponseAutomatically,
        EditorModel.kPropertyLoggingConversations, EditorModel.kPropertyTrainingOnTestQuestions,
        EditorModel.kPropertyUpdatingLinkEstimates
    };

    /**
     * Field order matters: the context must exist before the model built on it, and the model
     * before the searcher session and the controllers that wrap its lists.
     */
    private final ManagedObjectContext mContext = new ManagedObjectContext();
    private final EditorModel mModel = new EditorModel(mContext);
    private final SearcherSession mSearcherSession = new SearcherSession(mModel);
    /**
     * Replaced each time a dialog manager is chosen; ask and reply always use the current one.
     */
    private DialogSession mChatSession;

    /**
     * These controllers hold the model's own lists, so adding or removing a row in a table changes
     * the model itself.
     */
    private final ListController<EditorUtterance> mAnswers =
        new ModelListController<>(mModel.getAnswers().getUtterances(), EditorUtterance::new);
    private final ListController<EditorUtterance> mQuestions =
        new ModelListController<>(mModel.getQuestions().getUtterances(), EditorUtterance::new);
    final ListController<Person> mSpeakers =
        new ModelListController<>(mModel.getSpeakers(), this::newSpeaker);
    private final ListController<EditorCategory> mCategories =
        new ModelListController<>(mModel.getCategories(), this::newCategory);
    /**
     * Starts with no content; it gets a category's tokens only while exactly one category is
     * selected.
     */
    private final ListController<Token> mTokens = new ModelListController<>(null, this::newToken);
    /**
     * Holds just the default speaker, set in setDialogManager, so that speaker can be shown and
     * edited through the same table and selection machinery as the others.
     */
    private final ListController<Person> mDefaultSpeaker = new ListController<>(new ArrayList<Person>());

    JTable mAnswersTable;
    private JTable mQuestionsTable;
    private JTable mSpeakersTable;
    private JTable mDefaultSpeakerTable;
    private final JTabbedPane mPersonEditors = new JTabbedPane();
    private BindingGroup mPersonEditorBindings;
    private final JPanel mManagerEditor = new JPanel(new BorderLayout());
    private final JComboBox<DialogManagerProvider> mManagers = new JComboBox<>(
        new ServiceFactory<DialogManagerProvider>(DialogManagerProvider.class).getProviders()
        .toArray(new DialogManagerProvider[0]));
    private final JTextField mLinkValue = new JTextField(4);
    private final JLabel mLinkEstimate = new JLabel();
    private final JLabel mFigures = new JLabel(" ");
    final JTextField mQuestion = new JTextField();
    final JTextArea mTranscript = new JTextArea();
    final JList<String> mRankedAnswers = new JList<>();
    /**
     * The answers last offered in the ranked list, in the same order as its rows, and the question
     * they were offered for; reply needs both.
     */
    private List<EditorUtterance> mOfferedAnswers = new ArrayList<>();
    private Message.Text mOfferedFor;

    public EditorModel getModel() {
        return mModel;
    }

    @Override
    public void readFromURL(URL inURL, FileType inType) throws IOException {
        // The model is read into the existing mModel, which the controllers and session already
        // refer to, rather than being replaced.
        try (InputStream in = new FileInputStream(fileForURL(inURL))) {
            ((ModelFileType) inType).getReader().readModel(in, mModel);
        }
    }

    @Override
    public void writeToURL(URL inURL, FileType inType) throws IOException {
        try (OutputStream out = new FileOutputStream(fileForURL(inURL))) {
            ((ModelFileType) inType).getWriter().writeModel(out, mModel);
        }
    }

    /**
     * A script file relative to the model is found from the document's file.
     */
    @Override
    public void setURL(URL inURL) {
        super.setURL(inURL);
        // A null URL clears the model's URI.
        mModel.setURI(inURL == null ? null : fileForURL(inURL).toURI());
    }

    /**
     * The window, on a model read or made: what was done until now is no edit of the user's, and
     * the document's undo manager records from here on.
     */
    @Override
    public void makeWindowControllers() {
        super.makeWindowControllers();
        ResourceBundle bundle = getApplication().getResourceBundle();
        JTabbedPane tabs = new JTabbedPane();

        JPanel link = new JPanel(new FlowLayout(FlowLayout.LEADING));
        link.add(new JLabel(bundle.getString("label_linkValue")));
        link.add(mLinkValue);
        link.add(mLinkEstimate);
        // The link is stored only when the field's action fires, as on Enter.
        mLinkValue.addActionListener(e -> setLinkValue());
        // The shown value is refreshed when the estimates change, when either selection changes,
        // and when the link count of any question changes.
        mModel.addPropertyChangeListener(EditorModel.kPropertyLinkValueEstimations, e -> showLinkValue());
        mAnswers.addPropertyChangeListener(ListController.kPropertySelectedObjects, e -> showLinkValue());
        mQuestions.addPropertyChangeListener(ListController.kPropertySelectedObjects, e -> showLinkValue());
        mQuestions.getProperty(EditorUtterance.kPropertyLinkCount).addPropertyStateListener(mQuestions,
                                                                                              e -> showLinkValue());
        // Sets the initial state with nothing selected, so the field starts disabled and empty.
        showLinkValue();
        JPanel utterances = new JPanel(new BorderLayout());
        mAnswersTable = makeTable("answers", mAnswers, "ID", "text");
        mQuestionsTable = makeTable("questions", mQuestions, "ID", "text");
        utterances.add(split(JSplitPane.HORIZONTAL_SPLIT, listPanel(mAnswersTable, mAnswers),
                             listPanel(mQuestionsTable, mQuestions)));
        utterances.add(link, BorderLayout.SOUTH);
        tabs.addTab(bundle.getString("tab_utterances"), utterances);
        // Rebuilds the choice columns when categories are added or removed and, through the value
        // observers below, when the ID, name or either side flag of any category changes, since
        // these decide which columns exist and their headers. The classifier flag is not observed
        // because it does not affect those columns.
        ListObserver<EditorModel, EditorCategory> categories = ListObserver.createObserver(
            BeanProperty.<EditorModel, List<EditorCategory>>create(EditorModel.kPropertyCategories),
            new ListObserver.AbstractIndexedValueChangeListener<EditorModel, EditorCategory>() {

                @Override
                public void elementsAdded(EditorModel inSource, Collection<EditorCategory> inNewValues) {
                    bindChoiceColumns();
                }

                @Override
                public void elementsRemoved(EditorModel inSource, Collection<EditorCategory> inOldValues) {
                    bindChoiceColumns();
                }
            });
        for (String p : Arrays.asList(EditorCategory.kPropertyID, EditorCategory.kPropertyName,
                                      EditorCategory.kPropertyAnswerCategory, EditorCategory.kPropertyQuestionCategory)) {
            categories.addValueObserver(BeanProperty.<EditorCategory, Object>create(p), (c, q, o, n) -> bindChoiceColumns());
        }
        // Observation starts here; from now on the choice columns follow the model's categories.
        categories.bind(mModel);

        mSpeakersTable = makeTable("speakers", mSpeakers, Person.kPropertyID, Person.kPropertyName);
        mDefaultSpeakerTable = makeTable("defaultSpeaker", mDefaultSpeaker, Person.kPropertyID, Person.kPropertyName);
        // One row high, since this table only ever holds the default speaker.
        mDefaultSpeakerTable.setPreferredScrollableViewportSize(new Dimension(400, mDefaultSpeakerTable.getRowHeight()));
        tabs.addTab(bundle.getString("tab_speakers"),
                    split(JSplitPane.VERTICAL_SPLIT, listPanel(mSpeakersTable, mSpeakers), mPersonEditors));

        // Only a single selection names one category whose tokens to show; with none or several,
        // the token table has no content.
        mCategories.addPropertyChangeListener(ListController.kPropertySelectedObjects, e -> {
            List<EditorCategory> selected = mCategories.getSelectedObjects();
            mTokens.setContent(selected.size() == 1 ? selected.get(0).getTokens() : null);
        });
        tabs.addTab(bundle.getString("tab_categories"), split(JSplitPane.VERTICAL_SPLIT,
            listPanel(makeTable("categories", mCategories, EditorCategory.kPropertyID, EditorCategory.kPropertyName,
                                EditorCategory.kPropertyAnswerCategory, EditorCategory.kPropertyQuestionCategory,
                                EditorCategory.kPropertyClassifierCategory), mCategories),
            listPanel(makeTable("tokens", mTokens, Token.kPropertyID, Token.kPropertyName), mTokens)));

        JPanel manager = new JPanel(new BorderLayout());
        manager.add(mManagers, BorderLayout.NORTH);
        manager.add(mManagerEditor);
        mManagers.addActionListener(e -> setDialogManager((DialogManagerProvider) mManagers.getSelectedItem()));
        // A combo box built from an array selects its first item, so the window opens with the
        // first provider's manager. This runs before the undo manager is attached below, so
        // speaker conversions it makes are not recorded as undoable edits.
        setDialogManager((DialogManagerProvider) mManagers.getSelectedItem());
        tabs.addTab(bundle.getString("tab_dialogManager"), manager);

        JPanel classifier = new JPanel(new GridLayout(0, 1));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEADING));
        JButton train = new JButton(bundle.getString("button_train"));
        // Train trains and then tests; Test only evaluates the classifier as it is.
        train.addActionListener(e -> showFigures(true));
        buttons.add(train);
        JButton test = new JButton(bundle.getString("button_test"));
        test.addActionListener(e -> showFigures(false));
        buttons.add(test);
        buttons.add(mFigures);
        classifier.add(buttons);
        for (String option : kOptions) {
            JCheckBox box = new JCheckBox(bundle.getString("option_" + option));
            Bindings.createAutoBinding(UpdateStrategy.READ_WRITE, mModel, BeanProperty.create(option),
                                       box, BeanProperty.create(BindingUtilities.kSelected)).bind();
            classifier.add(box);
        }
        JPanel classifierTab = new JPanel(new BorderLayout());
        classifierTab.add(classifier, BorderLayout.NORTH);
        tabs.addTab(bundle.getString("tab_classifier"), classifierTab);

        JPanel chat = new JPanel(new BorderLayout());
        mTranscript.setEditable(false);
        chat.add(split(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(mTranscript), new JScrollPane(mRankedAnswers)));
        // Selecting a ranked answer sends it as the reply; replacing the list clears the selection
        // and fires this too, which reply ignores as index -1.
        mRankedAnswers.addListSelectionListener(e -> reply(mRankedAnswers.getSelectedIndex()));
        chat.add(mQuestion, BorderLayout.SOUTH);
        mQuestion.addActionListener(e -> ask());
        tabs.addTab(bundle.getString("tab_chat"), chat);

        getWindow().getContentPane().add(tabs);
        getWindow().setSize(1000, 700);

        mContext.processPendingChanges();
        setUndoManager(new ObservableUndoManager());
        // The context records into the same undo manager the document exposes, so undoing in the
        // window reverts model edits.
        mContext.setUndoManager(getUndoManager());
    }

    /**
     * A table of the controller's list whose columns show the properties given, editable, headed
     * by column_&lt;name&gt;_&lt;property&gt;; its selection is the controller's.
     */
    private JTable makeTable(String inName, ListController<?> inController, String... inProperties) {
        JTable table = new JTable();
        table.setName(inName);
        // Rows follow the controller's content property, so the table follows the controller when
        // its content is replaced, as with the token list.
        BindingUtilities.JTableBindingHelper columns = new BindingUtilities.JTableBindingHelper(
            SwingBindings.createJTableBinding(UpdateStrategy.READ_WRITE, inController,
                                              BeanProperty.create(ListController.kPropertyContent), table));
        for (String p : inProperties) {
            columns.bindTableColumn(BeanProperty.create(p), 100, 20, 2000, p, null,
                                    kFlags.contains(p) ? Boolean.class : String.class, true);
        }
        columns.bind();
        // Keeps the table's row selection and the controller's selected objects in step; the
        // selection listeners and person editors depend on this.
        new BindingUtilities.JTableSelectionBindingHelper<>(inController, table).bind();
        return table;
    }

    /**
     * The Speaker column and one column per category flagged for the side, headed with its name,
     * of the answers and of the questions table, made anew as the categories change.
     */
    private void bindChoiceColumns() {
        bindChoiceColumns(mAnswersTable, EditorCategory::isAnswerCategory);
        bindChoiceColumns(mQuestionsTable, EditorCategory::isQuestionCategory);
    }

    private void bindChoiceColumns(JTable inTable, Predicate<EditorCategory> inFlag) {
        XTable table = XTable.xtableForTable(inTable);
        // Removes every column after the first two, which makeTable bound to ID and text, before
        // adding the choice columns again.
        for (int i = inTable.getColumnCount() - 1; i >= 2; i--) {
            table.removeColumn(table.findColumnWithIndex(i));
        }
        addChoiceColumn(table, getApplication().getResourceBundle().getString("column_speaker"),
                        BeanProperty.create("speaker"), mModel::getSpeakers);
        for (EditorCategory c : mModel.getCategories()) {
            if (inFlag.test(c)) {
                // The cell is bound to annotations.<category ID>, so renaming a category changes
                // only the header while the ID keeps selecting the value; the choices are the
                // category's tokens.
                addChoiceColumn(table, c.getName(), BeanProperty.create("annotations." + c.getID()), c::getTokens);
            }
        }
    }

    /**
     * A column whose cell picks one of the choices as they are when the cell is edited, or none.
     */
    private static void addChoiceColumn(XTable inTable, String inHeader, Property<EditorUtterance, ?> inProperty,
                                        Supplier<List<?>> inChoices) {
        JComboBox<Object> box = new JComboBox<>();
        TableColumn column = XTable.createTableColumn(100, 20, 2000, null, null, inHeader);
        column.setCellEditor(new DefaultCellEditor(box) {

            @Override
            public Component getTableCellEditorComponent(JTable inTable, Object inValue, boolean inSelected,
                                                         int inRow, int inColumn) {
                // Choices are read again every time a cell is edited, so speakers or tokens added
                // since then appear; the null placed first lets the user clear the cell.
                Vector<Object> choices = new Vector<>(inChoices.get());
                choices.add(0, null);
                box.setModel(new DefaultComboBoxModel<>(choices));
                return super.getTableCellEditorComponent(inTable, inValue, inSelected, inRow, inColumn);
            }
        });
        inTable.addColumn(-1, column, inProperty, Object.class, true);
    }

    private static JSplitPane split(int inOrientation, JComponent inFirst, JComponent inSecond) {
        JSplitPane split = new JSplitPane(inOrientation, inFirst, inSecond);
        // Splits extra space evenly between the two sides.
        split.setResizeWeight(0.5);
        return split;
    }

    private JPanel listPanel(JTable inTable, ListController<?> inController) {
        ResourceBundle bundle = getApplication().getResourceBundle();
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEADING));
        JButton add = new JButton(bundle.getString("button_add"));
        // The controller makes the add and remove actions for this table; for a
        // ModelListController, adding creates the element through its factory.
        BindingUtilities.setButtonWithAction(add, inController.makeAddAction(inTable));
        buttons.add(add);
        JButton remove = new JButton(bundle.getString("button_remove"));
        BindingUtilities.setButtonWithAction(remove, inController.makeRemoveAction(inTable));
        buttons.add(remove);
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(new JScrollPane(inTable));
        panel.add(buttons, BorderLayout.SOUTH);
        return panel;
    }

    /**
     * The value of the link between the one selected question and the one selected answer (0: no
     * link) and its estimate; nothing while another selection stands.
     */
    private void showLinkValue() {
        // Both sides need exactly one selected utterance; otherwise the field is disabled and
        // blank.
        boolean pair = mQuestions.getSelectedObjectsCount() == 1 && mAnswers.getSelectedObjectsCount() == 1;
        mLinkValue.setEnabled(pair);
        mLinkValue.setText(pair ? String.valueOf(mModel.getLinkValue(mQuestions.getSelectedObjects().get(0),
                                                                     mAnswers.getSelectedObjects().get(0))) : "");
        mLinkEstimate.setText(pair ? getApplication().getResourceBundle().getString("label_linkEstimate",
            mModel.getLinkValueEstimation(mQuestions.getSelectedObjects().get(0), mAnswers.getSelectedObjects().get(0)))
                              : "");
    }

    /**
     * Text that is not an integer, such as "abc" or an empty field, is not stored; the field shows
     * the stored value again.
     */
    private void setLinkValue() {
        try {
            mModel.setLinkValue(mQuestions.getSelectedObjects().get(0), mAnswers.getSelectedObjects().get(0),
                                Integer.parseInt(mLinkValue.getText().trim()));
        } catch (NumberFormatException ex) {
            showLinkValue();
        }
    }

    /**
     * Makes the provider's manager the model's, its people the speakers, with its person editor
     * bound to the selected speakers and to the default speaker, its own editor, and a new chat
     * with the model's default speaker.
     */
    private void setDialogManager(DialogManagerProvider inProvider) {
        DialogSessionManager manager;
        try {
            // If making the manager or converting the speakers fails reflectively, the error is
            // shown and nothing below runs, so the previous manager, chat session and editors stay
            // in place.
            manager = inProvider.newInstance();
            // Conversion comes first so that every speaker is of the manager's person class before
            // its editors bind to them.
            convertSpeakers(manager.getPersonClass());
        } catch (ReflectiveOperationException ex) {
            getApplication().displayErrorMessage(ex);
            return;
        }
        // Replies arrive as Message.Utterances; each utterance is shown as its text, or as its
        // toString when it has no text.
        manager.addReplyListener((session, message) -> {
            for (Utterance u : ((Message.Utterances) message).getUtterances()) {
                say(u.getText() == null ? u.toString() : u.getText());
            }
        });
        mModel.setDialogManager(manager);
        mChatSession = manager.makeDialogManager(mSearcherSession, mModel.getDefaultSpeaker());
        // A new one-element list holding the default speaker, which may be a newly converted
        // object; List.of requires that speaker to be non-null.
        mDefaultSpeaker.setContent(new ArrayList<>(List.of(mModel.getDefaultSpeaker())));

        // Unbinding the previous person editors first stops them editing speakers after their tabs
        // are removed.
        if (mPersonEditorBindings != null) {
            mPersonEditorBindings.unbind();
        }
        mPersonEditors.removeAll();
        DialogPersonEditor personEditor = manager.makePersonEditor();
        mPersonEditorBindings = new BindingGroup();
        if (personEditor != null) {
            // This editor follows the rows selected in the speakers table, and its bindings join
            // the group so they can be unbound on the next switch.
            personEditor.bind(new BindingUtilities.JTableSelectionBindingHelper<>(mSpeakers, mSpeakersTable,
                                                                                    mPersonEditorBindings));
            mPersonEditors.addTab(personEditor.getContentPane().getName(), personEditor.getContentPane());
            // A second editor instance is made because a Swing component can have only one parent;
            // it edits the default speaker's table, whose only row is selected below.
            DialogPersonEditor defaultEditor = manager.makePersonEditor();
            defaultEditor.bind(new BindingUtilities.JTableSelectionBindingHelper<>(mDefaultSpeaker, mDefaultSpeakerTable,
                                                                                     mPersonEditorBindings));
            JPanel defaultSpeaker = new JPanel(new BorderLayout());
            defaultSpeaker.add(new JScrollPane(mDefaultSpeakerTable), BorderLayout.NORTH);
            defaultSpeaker.add(defaultEditor.getContentPane());
            mPersonEditors.addTab(getApplication().getResourceBundle().getString("tab_defaultSpeaker"), defaultSpeaker);
        }
        mPersonEditorBindings.bind();
        // Selects the default speaker's single row so its editor shows it at once; this runs even
        // when the manager has no person editor.
        mDefaultSpeakerTable.setRowSelectionInterval(0, 0);

        mManagerEditor.removeAll();
        JComponent editor = manager.makeEditor();
        if (editor != null) {
            mManagerEditor.add(editor);
        }
        // The panel may already be showing, so it is laid out and painted again for the swapped
        // editor to appear.
        mManagerEditor.revalidate();
        mManagerEditor.repaint();
    }

    /**
     * Makes every speaker, the default one too, that is not a person of the class one, with the
     * same ID, name and parent; the utterances, the model and the children then point at it.
     */
    private void convertSpeakers(Class<? extends Person> inClass) throws ReflectiveOperationException {
        // The default speaker is added to the list so it is converted too. Example: with speakers
        // A and B, B's parent being A, and neither of the class, A2 and B2 are made, A and B are
        // deleted from the context, and the second loop sets B2's parent to A2.
        List<Person> people = new ArrayList<>(mModel.getSpeakers());
        people.add(mModel.getDefaultSpeaker());
        // Keyed by identity, so each old object maps to its own replacement however persons
        // compare with equals.
        Map<Person, Person> converted = new IdentityHashMap<>();
        for (Person p : people) {
            if (!inClass.isInstance(p)) {
                Person person = inClass.getDeclaredConstructor().newInstance();
                person.setID(p.getID());
                person.setName(p.getName());
                mContext.insertObject(person);
                mContext.deleteObject(p);
                converted.put(p, person);
            }
        }
        // When every person is already of the class, nothing was replaced and the rest is skipped.
        if (converted.isEmpty()) {
            return;
        }
        // Persons that were not converted map to themselves, and a null parent stays null.
        UnaryOperator<Person> convert = p -> converted.getOrDefault(p, p);
        for (Person p : people) {
            // Runs over all people, not only converted ones, so a kept person whose parent was
            // replaced points at the new parent.
            convert.apply(p).setParent(convert.apply(p.getParent()));
        }
        mModel.getSpeakers().replaceAll(convert);
        mModel.setDefaultSpeaker(convert.apply(mModel.getDefaultSpeaker()));
        for (EditorUtteranceList list : Arrays.asList(mModel.getAnswers(), mModel.getQuestions())) {
            for (EditorUtterance u : list.getUtterances()) {
                // Each utterance's speaker is swapped for its replacement, so no utterance keeps a
                // deleted person.
                u.setSpeaker(convert.apply((Person) u.getSpeaker()));
            }
        }
    }

    /**
     * Trains the classifier first when asked, then shows the evaluation framework's figure on the
     * held-out test questions and the threshold it is reached at.
     */
    private void showFigures(boolean inTraining) {
        ResourceBundle bundle = getApplication().getResourceBundle();
        try {
            if (inTraining) {
                // Training comes before testing so the figure reflects the new training.
                mSearcherSession.train();
            }
            ScoredFloat figure = mSearcherSession.test();
            // A null figure means there was nothing to evaluate; otherwise the message is
            // formatted with the framework's description, the figure's value and its score.
            mFigures.setText(figure == null ? bundle.getString("figures_noTest")
                             : bundle.getString("figures", mModel.getEvaluationFramework().getDescription(),
                                                figure.getValue(), figure.getScore()));
        } catch (Exception ex) {
            getApplication().displayErrorMessage(ex);
        }
    }

    /**
     * The question typed in goes to the chat's dialog session, whose replies the transcript shows;
     * unless the best response is sent automatically, its ranked answers are offered instead, best
     * first. A question the model does not hold yet is recorded with the chat's speaker when the
     * model records questions.
     */
    private void ask() {
        String text = mQuestion.getText();
        mQuestion.setText("");
        say("> " + text);
        // Questions are recorded once per distinct text, so asking the same wording again adds
        // nothing; a new one gets a unique ID and the chat session's opponent as speaker, and is
        // inserted into the context before it joins the list.
        if (mModel.isRecordingQuestions()
            && mModel.getQuestions().getUtterances().stream().noneMatch(q -> text.equals(q.getText()))) {
            EditorUtterance question = new EditorUtterance(text, Misc.uniqueID(), mChatSession.getOpponent(), null);
            mContext.insertObject(question);
            mModel.getQuestions().getUtterances().add(question);
        }
        Message.Text message = new Message.Text(text);
        try {
            // In automatic mode the session answers by itself, its replies reach the transcript
            // through the listener set in setDialogManager, and nothing is offered.
            if (mModel.isSendBestResponseAutomatically()) {
                mChatSession.handleMessage(message);
                return;
            }
            List<ScoredObject<EditorUtterance>> ranked = mChatSession.rankAnswers(message);
            List<String> texts = new ArrayList<>();
            // A new list, so the list's rows match these answers by position.
            mOfferedAnswers = new ArrayList<>();
            for (ScoredObject<EditorUtterance> s : ranked) {
                mOfferedAnswers.add(s.getObject());
                texts.add(s.getObject().getText());
            }
            mOfferedFor = message;
            // Replacing the list data clears its selection, which calls reply with -1 and so does
            // nothing.
            mRankedAnswers.setListData(texts.toArray(new String[0]));
        } catch (IOException ex) {
            getApplication().displayErrorMessage(ex);
        }
    }

    /**
     * The offered answer the user picked is the character's reply to the question it was offered
     * for; the offer ends.
     */
    private void reply(int inIndex) {
        // -1 arrives whenever the selection is cleared, including by the setListData call just
        // below and the one in ask.
        if (inIndex < 0) {
            return;
        }
        EditorUtterance answer = mOfferedAnswers.get(inIndex);
        // The offer is dropped before replying, so the selection event that clearing the list
        // fires finds nothing to send.
        mOfferedAnswers = new ArrayList<>();
        mRankedAnswers.setListData(new String[0]);
        try {
            mChatSession.reply(mOfferedFor, answer);
        } catch (IOException ex) {
            getApplication().displayErrorMessage(ex);
        }
    }

    /**
     * Shows a line of the conversation in the transcript; while the model logs conversations, it
     * is appended with its time to the log named after the character beside it (an untitled one's
     * in the working folder).
     */
    private void say(String inLine) {
        mTranscript.append(inLine + "\n");
        if (mModel.isLoggingConversations()) {
            // The log sits beside the document: for chars/Bob.plist it is chars/Bob.log, and only
            // the last extension is removed, so Bob.v2.plist logs to Bob.v2.log.
            File file = getFile();
            String name = file == null ? getApplication().getResourceBundle().getString("Untitled")
                          : file.getName().replaceFirst("\\.[^.]*$", "");
            try {
                // With no file the parent is null and the path is relative to the working folder;
                // each line is appended as the date, the time and the text, creating the file when
                // needed, and a failed write is shown as an error while the transcript keeps the
                // line.
                Files.writeString(new File(file == null ? null : file.getParentFile(), name + ".log").toPath(),
                                  String.format("%tF %<tT %s%n", new Date(), inLine),
                                  StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException ex) {
                getApplication().displayErrorMessage(ex);
            }
        }
    }

    /**
     * A person of the class the dialog manager keeps its settings in; speakers are told apart by
     * their names, so it is named by its new ID.
     */
    private Person newSpeaker() throws ReflectiveOperationException {
        // Needs a dialog manager on the model, which setDialogManager sets while the window is
        // made.
        Person person = mModel.getDialogManager().getPersonClass().getDeclaredConstructor().newInstance();
        person.setID(Misc.uniqueID());
        person.setName(person.getID());
        return person;
    }

    private EditorCategory newCategory() {
        EditorCategory category = new EditorCategory();
        category.setID(Misc.uniqueID());
        // A new category has a unique ID and an empty name, for the user to fill in the table.
        category.setName("");
        return category;
    }

    private Token newToken() {
        // The token table has content only while exactly one category is selected, so the first
        // selected one is the category being shown.
        return new Token(Misc.uniqueID(), "", mCategories.getSelectedObjects().get(0));
    }

    /**
     * Controls one of the model's lists: a new element comes from the factory and goes into the
     * model's context.
     */
    private class ModelListController<C extends ManagedObject> extends ListController<C> {

        /**
         * Produces each new element: a constructor or one of the document's new... methods.
         */
        private final Callable<C> mFactory;

        ModelListController(List<C> inContent, Callable<C> inFactory) {
            super(inContent);
            mFactory = inFactory;
        }

        @Override
        public C newObject() throws InstantiationException {
            C object;
            try {
                object = mFactory.call();
            } catch (Exception ex) {
                // Any failure of the factory, checked or not, is rethrown as the
                // InstantiationException newObject declares, with the original as its cause.
                throw (InstantiationException) new InstantiationException(ex.toString()).initCause(ex);
            }
            // The new object joins the document's context, like every object read from the file,
            // before it is returned.
            mContext.insertObject(object);
            return object;
        }
    }
}
