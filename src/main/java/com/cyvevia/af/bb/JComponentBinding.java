/*
 * Extends Beans Binding's AutoBinding so a Swing target can show placeholder values when the
 * source is null, has no selection or holds several differing values through SelectionValue. It
 * can also make the target's editable, enabled or visible property follow whether editing makes
 * sense. On bind, the caller's converter is wrapped in FilterConverter, which picks the target
 * value, caches the raw source value and sets the editingCondition and usingPlaceholder
 * properties. Dependent READ bindings created in bindImpl copy those properties onto the
 * component, and the binding listens to itself to update the same flags on source and target
 * changes. The combo box subclass keeps placeholder entries in the list model, and the text
 * subclass styles placeholders and clears them on focus. Configuration setters must be called
 * before bind.
 */
package com.cyvevia.af.bb;

import static com.cyvevia.af.bb.BindingUtilities.noPrimitiveType;

import com.cyvevia.awt.ReferenceComboBoxModel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

import org.jdesktop.beansbinding.AutoBinding;
import org.jdesktop.beansbinding.BeanProperty;
import org.jdesktop.beansbinding.Binding;
import org.jdesktop.beansbinding.BindingGroup;
import org.jdesktop.beansbinding.BindingListener;
import org.jdesktop.beansbinding.Bindings;
import org.jdesktop.beansbinding.Converter;
import org.jdesktop.beansbinding.Property;
import org.jdesktop.beansbinding.PropertyStateEvent;

/**
 * Type parameters follow AutoBinding: source object, source value, target object and target value.
 */
public class JComponentBinding<SS, SV, TS, TV>
    extends AutoBinding<SS, SV, TS, TV>
    implements BindingListener {

    /**
     * Builds the text-component subclass, whose target value is always String, with a null name;
     * the return type is the raw JComponentBinding.
     */
    public static <S, V, T extends JTextComponent> JComponentBinding
        createTextBinding(final AutoBinding.UpdateStrategy updateStrategy,
                          S sourceObject,
                          Property<S, V> sourceProperty,
                          T targetObject,
                          Property<T, String> targetProperty) {
        return new JTextComponentBinding<>(updateStrategy,
                                         sourceObject,
                                         sourceProperty,
                                         targetObject,
                                         targetProperty,
                                         null);
    }

    /**
     * Builds the base binding, with placeholders and dependent bindings but no combo box or focus
     * handling.
     */
    public static <SS, SV, TS, TV>
        JComponentBinding<SS, SV, TS, TV> createBinding(final AutoBinding.UpdateStrategy updateStrategy,
                                                       SS sourceObject,
                                                       Property<SS, SV> sourceProperty,
                                                       TS targetObject,
                                                       Property<TS, TV> targetProperty) {
        return new JComponentBinding<>(updateStrategy,
                                         sourceObject,
                                         sourceProperty,
                                         targetObject,
                                         targetProperty,
                                         null);
    }

    /**
     * Builds the combo box subclass, which replaces the type-based placeholder defaults with the
     * three placeholder strings.
     */
    public static <S, V, T extends JComboBox> JComponentBinding<S, V, T, Object>
        createComboBoxBinding(final AutoBinding.UpdateStrategy updateStrategy,
                              S sourceObject,
                              Property<S, V> sourceProperty,
                              T targetObject,
                              Property<T, Object> targetProperty) {
        return new JComboBoxBinding<>(updateStrategy,
                                         sourceObject,
                                         sourceProperty,
                                         targetObject,
                                         targetProperty,
                                         null);
    }

    /**
     * Shown when a SelectionValue source has no values. convertReverse and the combo renderer
     * compare against it by reference, so the exact object matters, not just an equal one.
     */
    private TV mSourceNoSelectionValue;
    /**
     * Shown when a SelectionValue source holds several differing values; it is also compared by
     * reference.
     */
    private TV mSourceMultipleSelectionValue;
    /**
     * Defaults to true, so a selection of several objects can still be edited unless this is
     * switched off.
     */
    private boolean mAllowsEditingMultipleValuesSelection = true;
    /**
     * This flag and the next two are read only in addDependentBindings at bind time. Each one set
     * adds one READ binding onto the named target property.
     */
    private boolean mConditionallySetsEditable = false;
    private boolean mConditionallySetsEnabled = false;
    private boolean mConditionallySetsVisible = false;
    /**
     * Read only by the combo box subclass, where it keeps the null placeholder in the list after a
     * sync.
     */
    private boolean mInsertsNullPlaceholder = false;
    /**
     * Gate set from outside and ANDed with editingCondition in the dependent bindings' EL
     * expression.
     */
    private boolean mEditingAllowed = true;

    /**
     * Recomputed by FilterConverter on every forward conversion, and forced false when the source
     * turns null.
     */
    private boolean mEditingCondition = false;
    /**
     * True while the target shows a placeholder instead of a converted value.
     */
    private boolean mUsingPlaceholder = false;
    /**
     * Last raw source value seen by FilterConverter in either direction, or null after the source
     * became null; getPlaceholderForObject() reads it.
     */
    private SV mCachedSourceValue = null;

    /**
     * A new group is created on every bind; it is null before the first bind.
     */
    private BindingGroup mDependentBindings;

    /**
     * Property-change names fired by the setters. The EL expression and BeanProperty dependents
     * read the bean properties with these names, so they must stay in step with the getters.
     */
    public static final String kSourceNoSelectionValue = "sourceNoSelectionValue";
    public static final String kSourceMultipleSelectionValue = "sourceMultipleSelectionValue";
    public static final String kAllowsEditingMultipleValuesSelection = "allowsEditingMultipleValuesSelection";
    public static final String kConditionallySetsEditable = "conditionallySetsEditable";
    public static final String kConditionallySetsEnabled = "conditionallySetsEnabled";
    public static final String kConditionallySetsVisible = "conditionallySetsVisible";
    public static final String kInsertsNullPlaceholder = "insertsNullPlaceholder";
    public static final String kEditingAllowed = "editingAllowed";
    public static final String kUsingPlaceholder = "usingPlaceholder";
    
    /**
     * Private because it is computed, not configured, but still used as a property name in the EL
     * expression.
     */
    private static final String kEditingCondition = "editingCondition";

    /**
     * Default placeholder texts for String targets and for combo boxes.
     */
    private static final String NO_VALUE = "No Value";
    private static final String NO_SELECTION = "No Selection";
    private static final String MULTIPLE_SELECTION = "Multiple Selection";


    /**
     * Runs after AutoBinding's constructor has set the target, so defaultConvertForward can ask
     * the target property for its write type.
     */
    public JComponentBinding(AutoBinding.UpdateStrategy updateStrategy,
                             SS sourceObject,
                             Property<SS, SV> sourceProperty,
                             TS targetObject,
                             Property<TS, TV> targetProperty,
                             String name) {
        super(updateStrategy,
              sourceObject,
              sourceProperty,
              targetObject,
              targetProperty,
              name);
        // The binding is its own BindingListener, so its sourceChanged and targetChanged callbacks
        // track placeholder state.
        addBindingListener(this);
        // Defaults are chosen by the target's write type, normalised by noPrimitiveType. Targets
        // that are not Boolean, String or Number keep whatever was there before.
        Class<?> targetType = noPrimitiveType(targetProperty.getWriteType(targetObject));
        if (Boolean.class.isAssignableFrom(targetType)) {
            // All three placeholders are false for boolean targets, such as a checkbox's selected
            // property.
            setSourceNullValue((TV)defaultConvertForward(false));
            setSourceNoSelectionValue((TV)defaultConvertForward(false));
            setSourceMultipleSelectionValue((TV)defaultConvertForward(false));
        } else if (String.class.isAssignableFrom(targetType)) {
            // For text targets each case gets its own text, e.g. a null source shows "No Value".
            setSourceNullValue((TV)defaultConvertForward(NO_VALUE));
            setSourceNoSelectionValue((TV)defaultConvertForward(NO_SELECTION));
            setSourceMultipleSelectionValue((TV)defaultConvertForward(MULTIPLE_SELECTION));
        } else if (Number.class.isAssignableFrom(targetType)) {
            //  zero value is the default for numbers
            setSourceNullValue((TV)defaultConvertForward(0));
            setSourceNoSelectionValue((TV)defaultConvertForward(0));
            setSourceMultipleSelectionValue((TV)defaultConvertForward(0));
        }
    }

    /**
     * Converts a source value to the type the target property takes.
     */
    protected Object defaultConvertForward(Object inValue) {
        // The write type is looked up on each call, so the current target object decides the
        // result.
        return defaultConvert(inValue, getTargetProperty().getWriteType(getTargetObject()));
    }

    /**
     * Converts a target value to the given source type.
     */
    protected Object defaultConvertReverse(Class<?> inType, Object inValue) {
        return defaultConvert(inValue, inType);
    }

    /**
     * Text and numbers go through BindingUtilities' string converters, so "12" becomes 12 for an
     * int property and 0 becomes 0.0 for a double one; a value of any other type passes unchanged.
     * Text that does not parse throws IllegalArgumentException, which the binding reports as a
     * conversion failure.
     */
    private static Object defaultConvert(Object inValue, Class<?> inType) {
        inType = noPrimitiveType(inType);
        // Null, and values already of the wanted type, pass through unchanged; for an Object-typed
        // target, such as a combo box selection, any value returns as it is.
        if (inValue == null || inType.isInstance(inValue))
            return inValue;
        // Any value becomes its toString() for text targets, e.g. Integer 12 becomes "12".
        if (inType == String.class)
            return inValue.toString();
        // Conversion between a Number and a non-number type, such as Integer to Boolean, skips
        // this branch and reaches the final return unchanged.
        if (inValue instanceof String || (inValue instanceof Number && Number.class.isAssignableFrom(inType)))
            return BindingUtilities.convertToType(inValue.toString(), inType);
        return inValue;
    }

    @Override
    protected void bindImpl() {
        // The caller's converter, possibly null, is wrapped. bindingBecameUnbound unwraps it
        // again, so rebinding never stacks wrappers.
        setConverter(new FilterConverter(getConverter()));
        // The dependents are created and bound before super.bindImpl runs AutoBinding's initial
        // sync. That way the flags set by the first forward conversion already reach the
        // component.
        mDependentBindings = new BindingGroup();
        addDependentBindings();
        getDependentBindings().bind();
        super.bindImpl();
    }

    /**
     * Each enabled flag binds the same expression, editingAllowed && editingCondition read from
     * this binding, into one target property. For example, with editingAllowed true and a source
     * with no selection, the condition is false and the target is disabled. Subclasses extend this
     * and must call it, because it runs while getDependentBindings() is already set.
     */
    protected void addDependentBindings() {
        Property pEditingAllowed = BindingUtilities.ELProperty("${%s && %s}",
                                                       kEditingAllowed,
                                                       kEditingCondition);
        if (isConditionallySetsEditable()) {
            getDependentBindings().addBinding(Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ,
                                                                         this,
                                                                         pEditingAllowed,
                                                                         getTargetObject(),
                                                                         BeanProperty.create("editable")));
        }
        if (isConditionallySetsEnabled()) {
            getDependentBindings().addBinding(Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ,
                                                                         this,
                                                                         pEditingAllowed,
                                                                         getTargetObject(),
                                                                         BeanProperty.create("enabled")));
        }
        if (isConditionallySetsVisible()) {
            getDependentBindings().addBinding(Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ,
                                                                         this,
                                                                         pEditingAllowed,
                                                                         getTargetObject(),
                                                                         BeanProperty.create("visible")));
        }
    }

    public BindingGroup getDependentBindings() {
        return mDependentBindings;
    }

    @Override
    protected void unbindImpl() {
        // The group is null until the first bind, hence the check.
        if (getDependentBindings() != null)
            getDependentBindings().unbind();
        super.unbindImpl();
    }

    /**
     * Mirrors the placeholder cases of FilterConverter.convertForward. It returns the placeholder
     * that conversion would show for the raw value, or null when a real value would be shown. For
     * example, a SelectionValue with several differing values gives the multiple-selection
     * placeholder, and a single value of null gives the null placeholder.
     */
    protected TV getPlaceholderForObject(SV rawValue) {
        if (rawValue == null)
            return getSourceNullValue();
        if (rawValue instanceof SelectionValue) {
            SelectionValue sv = (SelectionValue)rawValue;
            if (!sv.hasValues())
                return getSourceNoSelectionValue();
            if (!sv.hasSingleValue())
                return getSourceMultipleSelectionValue();
            if (sv.getValue() == null)
                return getSourceNullValue();
        }
        return null;
    }

    protected TV getPlaceholderForObject() {
        // Uses the value cached by the last conversion, so the result matches what the target
        // currently shows.
        return getPlaceholderForObject(mCachedSourceValue);
    }

    public boolean isAllowsEditingMultipleValuesSelection() {
        return mAllowsEditingMultipleValuesSelection;
    }

    public void setAllowsEditingMultipleValuesSelection(boolean inAllowsEditingMultipleValuesSelection) {
        // Like the other placeholder and conditional setters, this throws while the binding is
        // bound. The new value is then announced as a property change.
        throwIfBound();
        boolean oldValue = mAllowsEditingMultipleValuesSelection;
        mAllowsEditingMultipleValuesSelection = inAllowsEditingMultipleValuesSelection;
        firePropertyChange(kAllowsEditingMultipleValuesSelection,
                           oldValue,
                           mAllowsEditingMultipleValuesSelection);
    }

    public boolean isConditionallySetsEditable() {
        return mConditionallySetsEditable;
    }

    public void setConditionallySetsEditable(boolean inConditionallySetsEditable) {
        // Only read by addDependentBindings during bind, so a change while bound would not take
        // effect; throwIfBound rejects it.
        throwIfBound();
        boolean oldValue = mConditionallySetsEditable;
        mConditionallySetsEditable = inConditionallySetsEditable;
        firePropertyChange(kConditionallySetsEditable,
                oldValue,
                mConditionallySetsEditable);
    }

    public boolean isConditionallySetsEnabled() {
        return mConditionallySetsEnabled;
    }

    public void setConditionallySetsEnabled(boolean inConditionallySetsEnabled) {
        throwIfBound();
        boolean oldValue = mConditionallySetsEnabled;
        mConditionallySetsEnabled = inConditionallySetsEnabled;
        firePropertyChange(kConditionallySetsEnabled,
                oldValue,
                mConditionallySetsEnabled);
    }

    public boolean isConditionallySetsVisible() {
        return mConditionallySetsVisible;
    }

    public void setConditionallySetsVisible(boolean inConditionallySetsVisible) {
        throwIfBound();
        boolean oldValue = mConditionallySetsVisible;
        mConditionallySetsVisible = inConditionallySetsVisible;
        firePropertyChange(kConditionallySetsVisible,
                oldValue,
                mConditionallySetsVisible);
    }

    public boolean isInsertsNullPlaceholder() {
        return mInsertsNullPlaceholder;
    }

    public void setInsertsNullPlaceholder(boolean inInsertsNullPlaceholder) {
        // Read by the combo box subclass on every sync to decide whether the null placeholder
        // entry stays in the list.
        throwIfBound();
        boolean oldValue = mInsertsNullPlaceholder;
        mInsertsNullPlaceholder = inInsertsNullPlaceholder;
        firePropertyChange(kInsertsNullPlaceholder,
                oldValue,
                mInsertsNullPlaceholder);
    }

    public TV getSourceMultipleSelectionValue() {
        return mSourceMultipleSelectionValue;
    }

    public void setSourceMultipleSelectionValue(TV inSourceMultipleSelectionValue) {
        // The constructor also calls this before binding; set a replacement before bind, because
        // the combo subclass copies the placeholders into its list at bind time.
        throwIfBound();
        TV oldValue = mSourceMultipleSelectionValue;
        mSourceMultipleSelectionValue = inSourceMultipleSelectionValue;
        firePropertyChange(kSourceMultipleSelectionValue,
                           oldValue,
                           mSourceMultipleSelectionValue);
    }

    public TV getSourceNoSelectionValue() {
        return mSourceNoSelectionValue;
    }

    public void setSourceNoSelectionValue(TV inSourceNoSelectionValue) {
        throwIfBound();
        TV oldValue = mSourceNoSelectionValue;
        mSourceNoSelectionValue = inSourceNoSelectionValue;
        firePropertyChange(kSourceNoSelectionValue,
                oldValue,
                mSourceNoSelectionValue);
    }

    public boolean isEditingCondition() {
        return mEditingCondition;
    }

    /**
     * Changes at runtime without a bound check; the fired change drives the EL dependents. Set by
     * FilterConverter and by sourceChanged.
     */
    public void setEditingCondition(boolean inEditingCondition) {
        boolean oldValue = mEditingCondition;
        mEditingCondition = inEditingCondition;
        firePropertyChange(kEditingCondition,
                           oldValue,
                           mEditingCondition);
    }

    public boolean isEditingAllowed() {
        return mEditingAllowed;
    }

    /**
     * Can be switched at any time; while false, the dependent properties stay false whatever the
     * source holds.
     */
    public void setEditingAllowed(boolean inEditingAllowed) {
        boolean oldValue = mEditingAllowed;
        mEditingAllowed = inEditingAllowed;
        firePropertyChange(kEditingAllowed,
                           oldValue,
                           mEditingAllowed);
    }

    public boolean isUsingPlaceholder() {
        return mUsingPlaceholder;
    }

    /**
     * The fired change feeds the text subclass's foreground binding; it is set in convertForward,
     * sourceChanged and targetChanged.
     */
    public void setUsingPlaceholder(boolean inUsingPlaceholder) {
        boolean oldValue = mUsingPlaceholder;
        mUsingPlaceholder = inUsingPlaceholder;
        firePropertyChange(kUsingPlaceholder,
                           oldValue,
                           mUsingPlaceholder);
    }

    @Override
    public void bindingBecameBound(Binding binding) {}

    /**
     * Gives the caller back the converter they set; the class check is exact, so only the wrapper
     * installed in bindImpl is unwrapped.
     */
    @Override
    public void bindingBecameUnbound(Binding binding) {
        if (getConverter().getClass() == FilterConverter.class)
            setConverter(((FilterConverter)getConverter()).getSourceConverer());
    }

    @Override
    public void sourceChanged(Binding binding,
                              PropertyStateEvent event) {
        // A source that becomes null, such as a broken path, disables editing, marks the
        // placeholder state and drops the cache. getPlaceholderForObject() then yields the null
        // placeholder.
        if (event.getValueChanged() && event.getNewValue() == null) {
            setEditingCondition(false);
            setUsingPlaceholder(true);
            mCachedSourceValue = null;
        }
    }

    @Override
    public void synced(Binding binding) {
    }

    @Override
    public void syncFailed(Binding binding,
                           Binding.SyncFailure failure) {}

    @Override
    public void targetChanged(Binding binding,
                              PropertyStateEvent event) {
        // Any real change of the target value means the component no longer shows a placeholder.
        if (event.getValueChanged()) {
            setUsingPlaceholder(false);
        }
    }

    /**
     * Inner class, so it reads the placeholder values and writes the outer binding's cache and
     * flags. The wrapped converter may be null, in which case the default conversion is used.
     */
    private class FilterConverter extends Converter<SV, TV> {
        private Converter<SV, TV> mSourceConverer;

        private FilterConverter(Converter<SV, TV> inSourceConverer) {
            mSourceConverer = inSourceConverer;
        }

        public Converter<SV, TV> getSourceConverer() {
            return mSourceConverer;
        }

        public void setSourceConverer(Converter<SV, TV> inSourceConverer) {
            mSourceConverer = inSourceConverer;
        }

        @Override
        public TV convertForward(SV rawValue) {
            // Cached first, so getPlaceholderForObject() matches this conversion even if the
            // wrapped converter throws afterwards.
            mCachedSourceValue = rawValue;
            // Defaults describe the null case: a placeholder is shown and editing is off.
            boolean editingAllowed = false;
            boolean usingPlaceholder = true;
            TV targetValue;

            if (rawValue == null) {
                targetValue = getSourceNullValue();
            } else if (!(rawValue instanceof SelectionValue)) {
                usingPlaceholder = false;
                editingAllowed = true;
                // A plain value is shown as a real value and is editable; it goes to the caller's
                // converter, or to defaultConvertForward when there is none.
                targetValue = getSourceConverer() == null ? (TV)defaultConvertForward(rawValue) : getSourceConverer().convertForward(rawValue);
            } else {
                SelectionValue sv = (SelectionValue)rawValue;
                if (sv.hasSingleValue()) {
                    // One value shared by several selected objects is editable only while
                    // allowsEditingMultipleValuesSelection is true.
                    editingAllowed = !sv.multipleSelection() || isAllowsEditingMultipleValuesSelection();
                    if (sv.getValue() == null) {
                        usingPlaceholder = true;
                        targetValue = getSourceNullValue();
                    } else {
                        usingPlaceholder = false;
                        // The default path converts the unwrapped value, while a caller's
                        // converter receives the SelectionValue itself.
                        targetValue = getSourceConverer() == null ? (TV)defaultConvertForward(sv.getValue())
                            : getSourceConverer().convertForward(rawValue);
                    }
                } else { //  zero or multiple values
                    // Example: two objects with different values on a String target, with the
                    // default true flag, gives "Multiple Selection", editing on and
                    // usingPlaceholder true. An empty selection gives "No Selection" with editing
                    // off.
                    editingAllowed = sv.hasValues() && isAllowsEditingMultipleValuesSelection();
                    usingPlaceholder = true;
                    targetValue = sv.hasValues() ? getSourceMultipleSelectionValue() : getSourceNoSelectionValue();
                }
            }

            // Both setters fire property changes, which update the dependent bindings before the
            // value reaches the target.
            setEditingCondition(editingAllowed);
            setUsingPlaceholder(usingPlaceholder);

            return targetValue;
        }

        @Override
        public SV convertReverse(TV rawValue) {
            // Comparisons are by reference, so only the placeholder objects themselves map back to
            // selection states; equal values go through conversion.
            if (rawValue == getSourceNoSelectionValue())
                mCachedSourceValue = (SV)SelectionValue.noSelection();
            else if (rawValue == getSourceMultipleSelectionValue())
                mCachedSourceValue = (SV)SelectionValue.multipleValues();
            else if (rawValue == getSourceNullValue())
                if (getSourceProperty() instanceof SelectionValue.SelectionValueProperty)
                    mCachedSourceValue = (SV)SelectionValue.singleValue(null);
                else
                    mCachedSourceValue = null;
            else {
                //  use given converter or default mechanism
                if (getSourceConverer() == null) {
                    // For a SelectionValue source, the text is converted to the property's value
                    // type and then wrapped, e.g. "5" for an Integer value type becomes
                    // singleValue(5).
                    if (getSourceProperty() instanceof SelectionValue.SelectionValueProperty)
                        mCachedSourceValue = (SV)SelectionValue.singleValue(defaultConvertReverse(((SelectionValue.SelectionValueProperty)getSourceProperty()).getValueType(),
                                                                   rawValue));
                    else
                        mCachedSourceValue = (SV)defaultConvertReverse(getSourceProperty().getWriteType(getSourceObject()),
                                                            rawValue);
                }
                else
                    mCachedSourceValue = (SV)getSourceConverer().convertReverse(rawValue);
            }
            // Cached as well, so after a save getPlaceholderForObject() reflects what was written
            // to the source.
            return mCachedSourceValue;
        }
    }

    /**
     * Keeps the three placeholders selectable in the combo box by wrapping its model, prunes the
     * unused ones after each sync, and italicises placeholders in the list and the editor font.
     */
    private static class JComboBoxBinding<SS, SV, TS extends JComboBox, TV>
        extends JComponentBinding<SS, SV, TS, TV> {

        /**
         * Set while this binding calls setModel itself, so mModelListener does not wrap its own
         * wrapper.
         */
        private boolean mIgnoreNotification = false;
        /**
         * Holds placeholder entries: all three are added at bind, unused ones are removed by
         * synced, and missing ones are re-added by sourceChanged.
         */
        private DefaultListModel mPlaceholderListModel = new DefaultListModel();
        /**
         * The combo box's own model before wrapping; it is restored at unbind.
         */
        private ComboBoxModel mCachedModel;
        /**
         * Wraps again when other code replaces the combo box model while bound.
         */
        private PropertyChangeListener mModelListener =
            new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if (mIgnoreNotification)
                        return;
                    installModel();
                }
            };
        private static final String MODEL = "model";

        private JComboBoxBinding(AutoBinding.UpdateStrategy updateStrategy,
                                 SS sourceObject,
                                 Property<SS, SV> sourceProperty,
                                 TS targetObject,
                                 Property<TS, TV> targetProperty,
                                 String name) {
            // The combo target property takes Object, so defaultConvertForward keeps these strings
            // unchanged, replacing any type-based defaults from the base constructor.
            super(updateStrategy,
                  sourceObject,
                  sourceProperty,
                  targetObject,
                  targetProperty,
                  name);
            getTargetObject().setRenderer(new PlaceholderAwareRenderer());
            setSourceNullValue((TV)defaultConvertForward(NO_VALUE));
            setSourceNoSelectionValue((TV)defaultConvertForward(NO_SELECTION));
            setSourceMultipleSelectionValue((TV)defaultConvertForward(MULTIPLE_SELECTION));
        }

        @Override
        protected void bindImpl() {
            // The model is wrapped before the listener is added. All three placeholders start in
            // the list, and the initial sync in super.bindImpl prunes the unused ones.
            installModel();
            mPlaceholderListModel.addElement(getSourceNullValue());
            mPlaceholderListModel.addElement(getSourceNoSelectionValue());
            mPlaceholderListModel.addElement(getSourceMultipleSelectionValue());
            getTargetObject().addPropertyChangeListener(MODEL,
                                                        mModelListener);
            super.bindImpl();
        }

        @Override
        protected void unbindImpl() {
            // The listener is removed before the original model is restored, so the restore does
            // not wrap again. Clearing the list lets the next bind add exactly three entries.
            getTargetObject().removePropertyChangeListener(MODEL,
                                                           mModelListener);
            uninstallModel();
            mPlaceholderListModel.clear();
            super.unbindImpl();
        }

        private void installModel() {
            // The previous flag value is restored rather than reset to false, so a call made while
            // notifications are already ignored keeps them ignored.
            boolean wasIgnoringNotifications = mIgnoreNotification;
            try {
                mIgnoreNotification = true;
                mCachedModel = getTargetObject().getModel();
                ReferenceComboBoxModel envelopeModel =
                        new ReferenceComboBoxModel(mCachedModel);
                envelopeModel.addListModel(mPlaceholderListModel);
                getTargetObject().setModel(envelopeModel);
            } finally {
                mIgnoreNotification = wasIgnoringNotifications;
            }
        }

        private void uninstallModel() {
            boolean wasIgnoringNotifications = mIgnoreNotification;
            try {
                mIgnoreNotification = true;
                getTargetObject().setModel(mCachedModel);
            } finally {
                mIgnoreNotification = wasIgnoringNotifications;
            }
        }

        /**
         * Removes an entry only when it differs by reference from the placeholder in use, is in
         * the list and extraCondition holds.
         */
        private void removePlaceholderIfNeeded(TV currentPlaceholder, TV targetPlaceholder, boolean extraCondition) {
            if (currentPlaceholder != targetPlaceholder &&
                mPlaceholderListModel.contains(targetPlaceholder) && extraCondition)
                mPlaceholderListModel.removeElement(targetPlaceholder);
        }

        @Override
        public void synced(Binding binding) {
            super.synced(binding);
            // Example: after a sync to a multiple-value selection, "Multiple Selection" stays. "No
            // Selection" is removed, and "No Value" is removed unless insertsNullPlaceholder is
            // set. The combo box font turns italic.
            TV placeholder = getPlaceholderForObject();
            removePlaceholderIfNeeded(placeholder, getSourceMultipleSelectionValue(), true);
            removePlaceholderIfNeeded(placeholder, getSourceNoSelectionValue(), true);
            removePlaceholderIfNeeded(placeholder, getSourceNullValue(), !isInsertsNullPlaceholder());
            if (placeholder == null)
                setRegularComponentProperties(getTargetObject());
            else
                setPlaceholderComponentProperties(getTargetObject());
        }

        @Override
        public void sourceChanged(Binding binding,
                                  PropertyStateEvent event) {
            // Runs the base handling first, which clears the cache when the source becomes null.
            super.sourceChanged(binding, event);
            if (event.getValueChanged()) {
                SV newValue = (SV)event.getNewValue();
                // Re-adds a placeholder pruned by an earlier sync, e.g. "No Selection" when the
                // source returns to an empty selection, so the combo box can select it.
                TV placeholder = getPlaceholderForObject(newValue);
                if (placeholder != null && !mPlaceholderListModel.contains(placeholder))
                    mPlaceholderListModel.addElement(placeholder);
            }
        }


        private void setPlaceholderComponentProperties(Component c) {
            c.setFont(c.getFont().deriveFont(Font.ITALIC));
        }

        private void setRegularComponentProperties(Component c) {
            c.setFont(c.getFont().deriveFont(Font.PLAIN));
        }

        /**
         * Compares by reference, so only the placeholder objects themselves render in italics and
         * all other cells are reset to plain.
         */
        private class PlaceholderAwareRenderer extends DefaultListCellRenderer {

            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

                if (value == getSourceNullValue() ||
                    value == getSourceNoSelectionValue() ||
                    value == getSourceMultipleSelectionValue())
                    setPlaceholderComponentProperties(c);
                else
                    setRegularComponentProperties(c);
                return c;
            }
        }
    }

    /**
     * Text fields show the placeholder in the inactive text colour. They clear it on focus so the
     * user types into an empty field, and put it back when focus leaves while still in placeholder
     * state.
     */
    private static class JTextComponentBinding<S, V, T extends JTextComponent>
        extends JComponentBinding<S, V, T, String> {

        /**
         * Set while the focus listener changes the text, so targetChangedImpl skips those edits.
         */
        private boolean mIgnoreNotification = false;

        private FocusListener mFocusListener = new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                // Only while a placeholder is shown: the text is cleared and the normal colour is
                // restored for typing.
                if (isUsingPlaceholder()) {
                    try {
                        mIgnoreNotification = true;
                        getTargetObject().setForeground(UIManager.getDefaults().getColor(TEXT_TEXT));
                        getTargetObject().setText("");
                    } finally {
                        mIgnoreNotification = false;
                    }
                }
            }

            @Override
            public void focusLost(FocusEvent e) {
                if (isUsingPlaceholder()) {
                    try {
                        mIgnoreNotification = true;
                        getTargetObject().setForeground(UIManager.getDefaults().getColor(TEXT_INACTIVE_TEXT));
                        // getPlaceholderForObject() uses the cached source value, so the same
                        // placeholder that was shown before focus returns.
                        getTargetObject().setText(getPlaceholderForObject());
                    } finally {
                        mIgnoreNotification = false;
                    }
                }
            }
        };

        /**
         * UIManager colour keys for normal text and placeholder text.
         */
        private static final String TEXT_TEXT = "textText";
        private static final String TEXT_INACTIVE_TEXT = "textInactiveText";

        private JTextComponentBinding(AutoBinding.UpdateStrategy updateStrategy,
                                      S sourceObject,
                                      Property<S, V> sourceProperty,
                                      T targetObject,
                                      Property<T, String> targetProperty,
                                      String name) {
            super(updateStrategy,
                  sourceObject,
                  sourceProperty,
                  targetObject,
                  targetProperty,
                  name);
        }

        @Override
        protected void addDependentBindings() {
            super.addDependentBindings();
            Binding b;
            getDependentBindings().addBinding(b = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ,
                                   this,
                                   BeanProperty.create(kUsingPlaceholder),
                                   getTargetObject(),
                                   BeanProperty.create("foreground")));
            b.setConverter(new Converter<Boolean, Color>() {
                @Override
                public Color convertForward(Boolean value) {
                    // True maps to the inactive colour and false to the normal text colour.
                    return UIManager.getDefaults().getColor(value.booleanValue() ? TEXT_INACTIVE_TEXT : TEXT_TEXT);
                }

                @Override
                public Boolean convertReverse(Color value) {
                    return null;
                }
            });
        }

        @Override
        protected void bindImpl() {
            // The focus listener is added after the base bind has synced, so the first focus
            // change already sees the placeholder state.
            super.bindImpl();
            getTargetObject().addFocusListener(mFocusListener);
        }

        @Override
        protected void unbindImpl() {
            getTargetObject().removeFocusListener(mFocusListener);
            super.unbindImpl();
        }

        @Override
        protected void targetChangedImpl(PropertyStateEvent pse) {
            // Skips AutoBinding's handling of target changes caused by the focus listener's
            // setText, so the cleared text and the placeholder text are not written back to the
            // source.
            if (mIgnoreNotification)
                return;
            super.targetChangedImpl(pse);
        }

    }
}
