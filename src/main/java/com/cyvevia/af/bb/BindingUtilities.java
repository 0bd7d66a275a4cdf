/*
 * Supplies helpers for Beans Binding in Swing: property-name constants, ready-made Converter
 * instances, a string-to-type converter registry, and builders that wire lists, combo boxes and
 * tables to data. Combo box bindings route a source list through an intermediate ComboBoxList, and
 * its READ binding is bound and unbound together with the returned combo binding. The table helper
 * attaches a JTableBinding to an XTable and adds columns one by one before bind() is called. The
 * selection helper collects bindings on a ListController's properties into one BindingGroup, and
 * nothing takes effect until its bind() runs, which also installs the controller's transfer
 * handler on the table.
 */
package com.cyvevia.af.bb;

import com.cyvevia.af.Application;
import com.cyvevia.af.ListController;
import com.cyvevia.awt.table.ListTransferHandler;
import com.cyvevia.awt.table.XTable;

import java.io.File;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URI;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.JTextComponent;

import org.jdesktop.beansbinding.AbstractBindingListener;
import org.jdesktop.beansbinding.AutoBinding.UpdateStrategy;
import org.jdesktop.beansbinding.BeanProperty;
import org.jdesktop.beansbinding.Binding;
import org.jdesktop.beansbinding.BindingGroup;
import org.jdesktop.beansbinding.Bindings;
import org.jdesktop.beansbinding.Converter;
import org.jdesktop.beansbinding.ELProperty;
import org.jdesktop.beansbinding.ObjectProperty;
import org.jdesktop.beansbinding.Property;
import org.jdesktop.observablecollections.ObservableCollections;
import org.jdesktop.swingbinding.JComboBoxBinding;
import org.jdesktop.swingbinding.JTableBinding;
import org.jdesktop.swingbinding.SwingBindings;

public class BindingUtilities {
	/**
	 * Property names for BeanProperty.create; the suffixed forms pick when Swing binding reports a
	 * change, e.g. text only when focus is lost, or a selection only once adjusting has finished.
	 */
	public static final String kBackground = "background";
	public static final String kBounds = "bounds";
	public static final String kForeground = "foreground";
	public static final String kEditable = "editable";
	public static final String kEnabled = "enabled";
	public static final String kHeaderValue = "headerValue";
	public static final String kIcon = "icon";
	public static final String kLocation = "location";
	public static final String kOrientation = "orientation";
	public static final String kSelected = "selected";
	public static final String kPreferredWidth = "preferredWidth";
	public static final String kSelectedItem = "selectedItem";
	public static final String kSize = "size";
	public static final String kText = "text";
	public static final String kToolTipText = "toolTipText";
	public static final String kVisible = "visible";
	public static final String kTextOnFocusLost = "text_ON_FOCUS_LOST";
	public static final String kTextOnActionOrFocusLost = "text_ON_ACTION_OR_FOCUS_LOST";
	public static final String kSelectedElement = "selectedElement";
	public static final String kSelectedElementIgnoreAdjusting = "selectedElement_IGNORE_ADJUSTING";
	public static final String kSelectedElements = "selectedElements";
	public static final String kSelectedElementsIgnoreAdjusting = "selectedElements_IGNORE_ADJUSTING";
	public static final String kSelectedIndicies = "selectedIndicies";
	public static final String kSelectedIndiciesIgnoreAdjusting = "selectedIndicies_IGNORE_ADJUSTING";

	/**
	 * Swaps the two directions of the given converter, so a Converter from D to S serves where the
	 * source holds S; each call delegates straight to the opposite method of inConverter.
	 */
	public static <S, D> Converter<S, D> reverseConverter(final Converter<D, S> inConverter) {
		return new Converter<S, D>() {
			@Override
			public D convertForward(S value) {
				return inConverter.convertReverse(value);
			}
			@Override
			public S convertReverse(D value) {
				return inConverter.convertForward(value);
			}
		};
	}

	/**
	 * Reports whether the source is null; writing back through it always yields null, as it does
	 * for each converter below whose convertReverse returns null.
	 */
	public static final Converter<Object, Boolean> kIsNull = new Converter<Object, Boolean>() {

		@Override
		public Object convertReverse(Boolean value) { return null; }

		@Override
		public Boolean convertForward(Object value) { return value == null; }
	};

	/**
	 * Maps exactly 1 to true and any other integer to false; writing back gives 1 for true and 0
	 * for false, so a source of 7 reads as false and writes back as 0.
	 */
	public static final Converter<Integer, Boolean> kIntIsOne = new Converter<Integer, Boolean>() {

		@Override
		public Boolean convertForward(Integer value) { return value == 1; }

		@Override
		public Integer convertReverse(Boolean value) { return value ? 1 : 0; }
	};

	/**
	 * Inverse encoding: 0 reads as true, and writing back gives 0 for true and 1 for false, so a
	 * source of 3 reads as false and writes back as 1.
	 */
	public static final Converter<Integer, Boolean> kIntIsZero = new Converter<Integer, Boolean>() {

		@Override
		public Boolean convertForward(Integer value) { return value == 0; }

		@Override
		public Integer convertReverse(Boolean value) { return value ? 0 : 1; }
	};

	/**
	 * Any positive value reads as true, and negatives and 0 read as false; writing back true
	 * always stores 1, so a source of 5 comes back as 1 after a round trip.
	 */
	public static final Converter<Integer, Boolean> kIntIsGreaterThanZero = new Converter<Integer, Boolean>() {

		@Override
		public Boolean convertForward(Integer value) { return value > 0; }

		@Override
		public Integer convertReverse(Boolean value) { return value ? 1 : 0; }
	};

	/**
	 * Counts elements of any array type through reflection, so int[] and Object[] both work; null
	 * or a non-array gives 0, and a String[3] gives 3.
	 */
	public static final Converter<Object, Integer> kArrayLength = new Converter<Object, Integer>() {

		@Override
		public Object convertReverse(Integer value) { return null; }

		@Override
		public Integer convertForward(Object value) {
			return (value != null && value.getClass().isArray()) ?
						Array.getLength(value) : 0;
		}
	};

	/**
	 * Same reflective test as kArrayLength, true only for a one-element array; null and non-arrays
	 * read as false.
	 */
	public static final Converter<Object, Boolean> kArrayLengthIsOne = new Converter<Object, Boolean>() {

		@Override
		public Object convertReverse(Boolean value) { return null; }

		@Override
		public Boolean convertForward(Object value) {
			return (value != null && value.getClass().isArray()) ?
						Array.getLength(value) == 1 : false;
		}
	};

	/**
	 * True for any non-empty array; null, non-arrays and zero-length arrays read as false.
	 */
	public static final Converter<Object, Boolean> kArrayLengthIsGreaterThanZero = new Converter<Object, Boolean>() {

		@Override
		public Object convertReverse(Boolean value) { return null; }

		@Override
		public Boolean convertForward(Object value) {
			return (value != null && value.getClass().isArray()) ?
						Array.getLength(value) > 0 : false;
		}
	};

	/**
	 * Size of the collection with null treated as empty, so both null and an empty list give 0.
	 */
	public static final Converter<Collection, Integer> kCollectionSize = new Converter<Collection, Integer>() {
		@Override
		public Collection convertReverse(Integer value) { return null; }
		@Override
		public Integer convertForward(Collection value) {
			return (value != null) ? value.size() : 0;
		}
	};

	/**
	 * True only when exactly one element is present; a null collection reads as false.
	 */
	public static final Converter<Collection, Boolean> kCollectionSizeIsOne = new Converter<Collection, Boolean>() {
		@Override
		public Collection convertReverse(Boolean value) { return null; }
		@Override
		public Boolean convertForward(Collection value) {
			return (value != null) ? value.size() == 1 : false;
		}
	};

	/**
	 * True when at least one element is present; null reads as false, like an empty collection.
	 */
	public static final Converter<Collection, Boolean> kCollectionSizeIsGreaterThanZero = new Converter<Collection, Boolean>() {
		@Override
		public Collection convertReverse(Boolean value) { return null; }
		@Override
		public Boolean convertForward(Collection value) {
			return (value != null) ? value.size() > 0 : false;
		}
	};

	public static final Converter<Object, Boolean> kIsNotNull = new Converter<Object, Boolean>() {

		@Override
		public Object convertReverse(Boolean value) { return null; }

		@Override
		public Boolean convertForward(Object value) { return value != null; }
	};

	/**
	 * Negates in both directions, so the converter is its own inverse and a round trip restores
	 * the original value.
	 */
	public static final Converter<Boolean, Boolean> kBooleanNot = new Converter<Boolean, Boolean>() {

		@Override
		public Boolean convertForward(Boolean value) { return !value; }

		@Override
		public Boolean convertReverse(Boolean value) { return !value; }
	};

	/**
	 * Parses with Integer.parseInt in the forward direction, so text such as "12a" throws
	 * NumberFormatException instead of yielding a value; null passes through as null both ways.
	 */
	public static final Converter<String, Integer> kString2IntTransformer = new Converter<String, Integer>() {

		@Override
		public Integer convertForward(String value) {
			return value == null ? null : Integer.parseInt(value);
		}

		@Override
		public String convertReverse(Integer value) {
			return value == null ? null : String.valueOf(value);
		}
	};

	/**
	 * Boolean.parseBoolean accepts only "true", ignoring case; any other non-null text, such as
	 * "yes", reads as false.
	 */
	public static final Converter<String, Boolean> kString2BooleanTransformer = new Converter<String, Boolean>() {
		@Override
		public String convertReverse(Boolean inObject) {
			return inObject == null ? null : String.valueOf(inObject);
		}

		@Override
		public Boolean convertForward(String inObject) {
			return inObject == null ? null : Boolean.parseBoolean(inObject);
		}
	};

	/**
	 * Reverse parsing turns unparsable text into 0 rather than failing, so typing "abc" into a
	 * bound field stores 0; null stays null.
	 */
	public static final Converter<Integer, String> kInt2StringTransformer = new Converter<Integer, String>() {
		@Override
		public String convertForward(Integer inObject) {
			return inObject == null ? null : String.valueOf(inObject);
		}

		@Override
		public Integer convertReverse(String inObject) {
			try {
				return inObject == null ? null : Integer.parseInt(inObject);
			} catch (NumberFormatException exception) {
				return 0;
			}
		}
	};

	/**
	 * Shared default-locale NumberFormat used by both directions of kDouble2StringTransformer, so
	 * output and accepted input follow the JVM's default locale when this class loads.
	 */
	private static NumberFormat kDoubleFormat = NumberFormat.getInstance();

	/**
	 * The default NumberFormat groups digits and rounds to three fraction digits, so 1234.5678
	 * becomes "1,234.568" in an English locale; parsing reads the longest valid prefix, so "12abc"
	 * gives 12.0.
	 */
	public static final Converter<Double, String> kDouble2StringTransformer = new Converter<Double, String>() {
		@Override
		public String convertForward(Double inObject) {
			return inObject == null ? null : kDoubleFormat.format(inObject);
		}

		@Override
		public Double convertReverse(String inObject) {
			try {
				// Text the default locale's number format rejects reads back as 0.0.
				return inObject == null ? null : kDoubleFormat.parse(inObject).doubleValue();
			} catch (ParseException exception) {
				return 0.;
			}
		}
	};

	/**
	 * Shows a file URI as an absolute path and turns typed paths back into file URIs; new
	 * File(URI) rejects a URI that is not an absolute file: URI with IllegalArgumentException.
	 */
	public static final Converter<URI, String> kFileURI2String = new Converter<URI, String>() {

		@Override
		public String convertForward(URI value) { return value == null ? null : new File(value).getAbsolutePath(); }

		@Override
		public URI convertReverse(String value) { return value == null ? null : new File(value).toURI(); }

	};

	/**
	 * Fills the EL template with String.format before creating the property; the cast spreads
	 * inArgs as separate format arguments, so ("${%s.%s}", "order", "total") yields
	 * ${order.total}.
	 */
	public static Property ELProperty(String inFormat, String... inArgs) {
        return ELProperty.create(String.format(inFormat, (Object[])inArgs));
    }

	/**
	 * Copies the button's own text, tooltip and icon into the action first, because setAction
	 * reconfigures the button from the action's properties and would otherwise replace what the
	 * button already shows.
	 */
	public static void setButtonWithAction(
			JButton inButton, Action inAction) {
		inAction.putValue(Action.NAME, inButton.getText());
		inAction.putValue(Action.SHORT_DESCRIPTION, inButton.getToolTipText());
		inAction.putValue(Action.SMALL_ICON, inButton.getIcon());
		inButton.setAction(inAction);
	}

    /**
     * Binds the given list to the combo box's elements.
     */
    public static <E> JComboBoxBinding<E, java.util.List<E>, JComboBox> createJComboBoxBinding(UpdateStrategy strategy, List<E> sourceList, JComboBox targetJComboBox) {
        // The list itself is the source and the combo box itself the target, since
        // ObjectProperty.create() resolves to the object it is applied to; the binding gets no
        // name.
        return createJComboBoxBinding(strategy, sourceList, ObjectProperty.create(), targetJComboBox, ObjectProperty.create(), null);
    }


    /**
     * Binds the list read from the source property to the combo box's elements.
     */
    public static <E, SS> JComboBoxBinding<E, java.util.List<E>, JComboBox> createJComboBoxBinding(UpdateStrategy strategy, SS sourceObject, Property<SS, List<E>> sourceListProperty, JComboBox targetJComboBox) {
        // Same as the full overload, with the combo box as its own target object and no binding
        // name.
        return createJComboBoxBinding(strategy, sourceObject, sourceListProperty, targetJComboBox, ObjectProperty.create(), null);
    }

    public static <E, SS, TS> JComboBoxBinding<E, java.util.List<E>, TS> createJComboBoxBinding(UpdateStrategy strategy, SS sourceObject, Property<SS, List<E>> sourceListProperty, TS targetObject, Property<TS, ? extends JComboBox> targetJComboBoxProperty, String name) {
        ComboBoxList<E> list = new ComboBoxList<E>();


        // The source list is copied into an intermediate ComboBoxList by a READ-only binding, so
        // the combo box stays bound to one list object while the source property swaps whole
        // lists. This inner binding is bound at once and not returned; it is unbound and rebound
        // along with the returned combo binding, which still needs bind().
        final Binding b = Bindings.createAutoBinding(UpdateStrategy.READ, 
                sourceObject,
                sourceListProperty,
                                     list,
                                     BeanProperty.create(ComboBoxList.kPropertyContent));
        b.bind();
        JComboBoxBinding<E, java.util.List<E>, TS> cb = SwingBindings.createJComboBoxBinding(strategy, list, targetObject, targetJComboBoxProperty, name);
        // Keeps the inner list binding in step with the returned one; the isBound checks avoid
        // binding or unbinding it twice, which Beans Binding rejects with an exception.
        cb.addBindingListener(new AbstractBindingListener() {
            @Override
            public void bindingBecameBound(Binding binding) {
                if (!b.isBound()) b.bind();
            }
            @Override
            public void bindingBecameUnbound(Binding binding) {
                if (b.isBound()) b.unbind();
            }
        });
        return cb;
    }

    /**
     * Holds two observable sublists, the auxiliary list in slot 0 and the content list in slot 1;
     * the list binding above writes slot 1 through the contentList bean property, which matches
     * getContentList and setContentList.
     */
    public static class ComboBoxList<E> extends ObservableReferenceList<E> {
        public static final String kPropertyContent = "contentList";

        private static final int kAuxilaryListIndex = 0;
        private static final int kContentListIndex = 1;

        public ComboBoxList() {
            super();
            // The order of these two adds fixes the slots: the first list becomes the auxiliary
            // list at 0 and the second the content list at 1.
            getLists().add(ObservableCollections.observableList(new ArrayList<E>()));
            getLists().add(ObservableCollections.observableList(new ArrayList<E>()));
        }

        public List<? extends E> getAuxilaryList() {
            return getLists().get(kAuxilaryListIndex);
        }

        public List<? extends E> getContentList() {
            return getLists().get(kContentListIndex);
        }

        public void setContentList(List<E> inContentList) {
            // A null source list is replaced by a new empty observable list, so slot 1 never holds
            // null.
            getLists().set(kContentListIndex, inContentList == null ? ObservableCollections.observableList(new ArrayList<E>()) : inContentList);
        }
    }

    /**
     * Maps a primitive class to its wrapper, e.g. int.class to Integer.class, so it can key
     * getStringConverters; reference types come back unchanged, and void.class, the one primitive
     * not listed, reaches the AssertionError.
     */
    public static Class<?> noPrimitiveType(Class<?> klass) {
        if (!klass.isPrimitive()) return klass;
        if (klass == byte.class) return Byte.class;
        if (klass == short.class) return Short.class;
        if (klass == int.class) return Integer.class;
        if (klass == long.class) return Long.class;
        if (klass == boolean.class) return Boolean.class;
        if (klass == char.class) return Character.class;
        if (klass == float.class) return Float.class;
        if (klass == double.class) return Double.class;
        throw new AssertionError();
    }

    /**
     * Looks the converter up by exact class, so int.class finds nothing and throws unless it is
     * first passed through noPrimitiveType; parse failures from the chosen converter propagate,
     * e.g. "x" for Integer.class throws NumberFormatException.
     */
    public static Object convertToType(String inString, Class inTargetType) {
        Converter<String, ?> c = getStringConverters().get(inTargetType);
        if (c != null) return c.convertForward(inString);
        throw new IllegalArgumentException("Cannot convert string \"" + inString + "\" to object of type " + inTargetType.getName());
    }

    /**
     * Reverse conversion uses string concatenation, so any value becomes its toString() and null
     * becomes the text "null".
     */
    private static abstract class AbstractStringConverter<C> extends Converter<String, C> {
        public String convertReverse(C inValue) { return inValue + ""; }
    }

    /**
     * Built on the first call to getStringConverters and reused afterwards.
     */
    private static Map<Class, Converter<String, ?>> sStringConverters = null;

    /**
     * The map is created once and returned as is, so entries a caller adds or removes change what
     * convertToType finds from then on.
     */
    public static Map<Class, Converter<String, ?>> getStringConverters() {
        if (sStringConverters != null) return sStringConverters;

        sStringConverters = new HashMap<Class, Converter<String, ?>>();

        sStringConverters.put(String.class, new AbstractStringConverter<String>() {
            @Override
            public String convertForward(String inString) {
                return inString;
            }
        });

        sStringConverters.put(Byte.class, new AbstractStringConverter<Byte>() {
            @Override
            public Byte convertForward(String inString) {
                return Byte.parseByte(inString);
            }
        });

        sStringConverters.put(Short.class, new AbstractStringConverter<Short>() {
            @Override
            public Short convertForward(String inString) {
                return Short.parseShort(inString);
            }
        });

        sStringConverters.put(Integer.class, new AbstractStringConverter<Integer>() {
            @Override
            public Integer convertForward(String inString) {
                return Integer.parseInt(inString);
            }
        });

        sStringConverters.put(Long.class, new AbstractStringConverter<Long>() {
            @Override
            public Long convertForward(String inString) {
                return Long.parseLong(inString);
            }
        });

        sStringConverters.put(Float.class, new AbstractStringConverter<Float>() {
            @Override
            public Float convertForward(String inString) {
                return Float.parseFloat(inString);
            }
        });

        sStringConverters.put(Double.class, new AbstractStringConverter<Double>() {
            @Override
            public Double convertForward(String inString) {
                return Double.parseDouble(inString);
            }
        });

        sStringConverters.put(Boolean.class, new AbstractStringConverter<Boolean>() {
            @Override
            public Boolean convertForward(String inString) {
                return Boolean.parseBoolean(inString);
            }
        });

        sStringConverters.put(Character.class, new AbstractStringConverter<Character>() {
            @Override
            public Character convertForward(String inString) {
                // Only a string of exactly one character converts; empty text and longer text both
                // fail.
                if (inString.length() != 1) throw new IllegalArgumentException("String does not represent a char");
                return inString.charAt(0);
            }
        });

        sStringConverters.put(BigInteger.class, new AbstractStringConverter<BigInteger>() {
            @Override
            public BigInteger convertForward(String inString) {
                return new BigInteger(inString);
            }
        });

        sStringConverters.put(BigDecimal.class, new AbstractStringConverter<BigDecimal>() {
            @Override
            public BigDecimal convertForward(String inString) {
                return new BigDecimal(inString);
            }
        });

        sStringConverters.put(Date.class, new AbstractStringConverter<Date>() {
            @Override
            public Date convertForward(String inString) {
                try {
                    // Uses the default locale's date-time format, so the accepted text varies with
                    // the locale; failures surface as IllegalArgumentException, the supertype of
                    // the NumberFormatException the numeric parsers throw.
                    Date d = DateFormat.getDateTimeInstance().parse(inString);
                    System.out.println(inString + " -> " + d);
                    return d;
                } catch (ParseException ex) {
                    throw new IllegalArgumentException("Failed to parse date " + inString);
                }
            }
        });

        return sStringConverters;
    }

    /**
     * Adds a table's columns one by one to a JTableBinding whose target object must be a JTable;
     * the binding is handed to the XTable, and column additions come before bind().
     */
    public static class JTableBindingHelper {
        private XTable mXTable;

		public JTableBindingHelper(JTableBinding inBinding) {
			super();
			mXTable = XTable.xtableForTable((JTable)inBinding.getTargetObject());
			mXTable.setTableBinding(inBinding);
			// With automatic column creation off, the table shows only the columns added through
			// bindTableColumn.
			mXTable.getTable().setAutoCreateColumnsFromModel(false);
		}

		/**
		 * Convenience form that leaves the column non-editable.
		 */
		public JTableBinding.ColumnBinding bindTableColumn(Property inProperty,
				int inWidth, int inMinWidth, int inMaxWidth,
				Object inIndentifier,
				TableCellRenderer inRenderer,
				Class inObjectClass) {
			return bindTableColumn(inProperty, inWidth, inMinWidth,
					inMaxWidth,  inIndentifier, inRenderer, inObjectClass, false);
		}

        public JTableBinding.ColumnBinding bindTableColumn(Property inProperty,
				int inWidth, int inMinWidth, int inMaxWidth,
				Object inIndentifier,
				TableCellRenderer inRenderer,
				Class inObjectClass,
				boolean inEditable) {
			// A non-null identifier names a resource key built from the table's name, e.g. table
			// "orders" and identifier "total" give column_orders_total; a null identifier gives an
			// empty header.
			String name = inIndentifier != null ? Application.sharedInstance().getResourceBundle()
					.getString(String.format("column_%s_%s", mXTable.getTable().getName(), inIndentifier)) : "" ;
            // The count is read before the column is added, so the lookup on return uses the count
            // from before the addition, e.g. 3 when three columns existed.
            int index = mXTable.getTable().getColumnCount();
			mXTable.addColumn(-1, XTable.createTableColumn(inWidth, inMinWidth, inMaxWidth,
					inIndentifier, inRenderer, name), inProperty, inObjectClass, inEditable);
			return mXTable.getTableBinding().getColumnBinding(index);
        }

        public void bind() {
			mXTable.getTableBinding().bind();
        }

    }

    /**
     * Gathers bindings between a ListController's properties and Swing components into one
     * BindingGroup and binds them together with the table's drag support.
     */
    public static class JTableSelectionBindingHelper<C> {

        private ListController<C> mListController;
        private JTable mTable;
        private BindingGroup mBindingGroup;

        /**
         * The raw ListController form also creates its own group and adds a two-way binding
         * between the table's selected elements and the controller's selectedObjects, which the
         * three-argument form does not.
         */
        public JTableSelectionBindingHelper(ListController inListController, JTable inTable) {
            this(inListController, inTable, new BindingGroup());
            mBindingGroup.addBinding(Bindings.createAutoBinding(UpdateStrategy.READ_WRITE, 
                                                                mTable, BeanProperty.create(kSelectedElements), 
                                                                mListController, BeanProperty.create("selectedObjects")));
        }

        public JTableSelectionBindingHelper(ListController<C> inListController, JTable inTable, BindingGroup inBindingGroup) {
            mListController = inListController;
            mTable = inTable;
            mBindingGroup = inBindingGroup;
        }

        /**
         * Each add method builds a binding on the controller property named by inPath and puts it
         * into the shared group; none of them binds at once.
         */
        public <TS, TV> JComponentBinding<ListController<C>, SelectionValue, TS, TV> addBinding(UpdateStrategy inUpdateStrategy, String inPath, TS inTarget, Property<TS, TV> inTargetProperty) {
            JComponentBinding<ListController<C>, SelectionValue, TS, TV> b = JComponentBinding.createBinding(inUpdateStrategy, mListController, mListController.getProperty(inPath), inTarget, inTargetProperty);
            mBindingGroup.addBinding(b);
            return b;
        }

		public <TS extends JComboBox> JComponentBinding<ListController<C>, SelectionValue, TS, Object> addBindingConditionallySetEnabled(UpdateStrategy inUpdateStrategy, String inPath, TS inTarget, Property<TS, Object> inTargetProperty) {
            JComponentBinding<ListController<C>, SelectionValue, TS, Object> b = JComponentBinding.createComboBoxBinding(inUpdateStrategy, mListController, mListController.getProperty(inPath), inTarget, inTargetProperty);
			b.setConditionallySetsEnabled(true);
            mBindingGroup.addBinding(b);
            return b;
        }

        public <TS extends AbstractButton>  JComponentBinding<ListController<C>, SelectionValue, TS, Boolean> addBindingConditionallySetEnabled(UpdateStrategy inUpdateStrategy, String inPath, TS inTarget, Property<TS, Boolean> inTargetProperty) {
			return addBindingConditionallySetEnabled(inUpdateStrategy, inPath, inTarget, inTargetProperty, null);
		}

		/**
		 * With inConditionPath, the button's enabled property gets a second binding from that
		 * controller path with the same update strategy; without it, the value binding is flagged
		 * to set enabled instead.
		 */
		public <TS extends AbstractButton>  JComponentBinding<ListController<C>, SelectionValue, TS, Boolean> addBindingConditionallySetEnabled(UpdateStrategy inUpdateStrategy, String inPath, TS inTarget, Property<TS, Boolean> inTargetProperty, String inConditionPath) {
            JComponentBinding<ListController<C>, SelectionValue, TS, Boolean> b = JComponentBinding.createBinding(inUpdateStrategy, mListController, mListController.getProperty(inPath), inTarget, inTargetProperty);
            mBindingGroup.addBinding(b);

			// an explicit condition path drives "enabled"; otherwise the binding decides it
			if (inConditionPath != null) {
				JComponentBinding<ListController<C>, SelectionValue, TS, Boolean> eb = JComponentBinding.createBinding(inUpdateStrategy, mListController, mListController.getProperty(inConditionPath), inTarget, BeanProperty.create(BindingUtilities.kEnabled));
				mBindingGroup.addBinding(eb);
			} else
				b.setConditionallySetsEnabled(true);

			return b;
		}

        public <TS extends JTextComponent> JComponentBinding<ListController<C>, SelectionValue, TS, String> addBinding(UpdateStrategy inUpdateStrategy, String inPath, TS inTarget, Property<TS, String> inTargetProperty) {
            JComponentBinding<ListController<C>, SelectionValue, TS, String> b = JComponentBinding.createTextBinding(inUpdateStrategy, mListController, mListController.getProperty(inPath), inTarget, inTargetProperty);
            mBindingGroup.addBinding(b);
            return b;
        }

        public <TS extends JTextComponent> JComponentBinding<ListController<C>, SelectionValue, TS, String> addBindingConditionallySetEnabled(UpdateStrategy inUpdateStrategy, String inPath, TS inTarget, Property<TS, String> inTargetProperty) {
            // Reuses the text addBinding, so the binding is already in the group before both flags
            // are set.
            JComponentBinding<ListController<C>, SelectionValue, TS, String> b = addBinding(inUpdateStrategy, inPath, inTarget, inTargetProperty);
			b.setConditionallySetsEditable(true);
			b.setConditionallySetsEnabled(true);
			return b;
        }

        /**
         * Binds every binding collected in the group, then turns on dragging and installs the
         * controller's transfer handler on the table.
         */
        public void bind() {
            mBindingGroup.bind();
            mTable.setDragEnabled(true);
            ListTransferHandler lth = mListController.getTransferHandler();
            mTable.setTransferHandler(lth);
        }

        /**
         * Same as bind(), but asks the controller for a transfer handler for the given element
         * class.
         */
        public void bind(Class inElementClass) {
            mBindingGroup.bind();
            mTable.setDragEnabled(true);
            ListTransferHandler lth = mListController.getTransferHandler(inElementClass);
            mTable.setTransferHandler(lth);
        }
    }

}
