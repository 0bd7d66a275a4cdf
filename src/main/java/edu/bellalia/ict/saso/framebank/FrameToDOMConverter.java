/*
 * Converts a frame's slots into a DOM element tree in the converter's document. Each slot path
 * becomes a chain of nested elements with the value as text. fixTypes then restructures the tree:
 * a child "type" element renames its siblings' new wrapper element, and some elements are moved up
 * a level. Sentence frames also get a leading "sentence" element holding the tokens tagged with
 * the frame's head. Reverse conversion returns null.
 */
package edu.bellalia.ict.saso.framebank;

import com.cyvevia.util.Misc;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jdesktop.beansbinding.Converter;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class FrameToDOMConverter extends Converter<Frame, Element> {

    private Document mDocument;

    public FrameToDOMConverter(Document inDocument) { mDocument = inDocument; }
    public FrameToDOMConverter() throws SAXException, ParserConfigurationException {
        this(DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument());
    }
    
    public Document getDocument() {
	return mDocument;
    }

    public void setDocument(Document inDocument) {
	mDocument = inDocument;
    }

    /**
     * The elements are created in the stored document but are not attached to it. The caller
     * decides where the returned "frame" element goes.
     */
    public Element convertForward(Collection<Slot> inSlots) {
        Document doc = getDocument();
        Element frame = doc.createElement("frame");
        fillFrameElement(frame, inSlots);
	fixTypes(doc, frame);
        return frame;
    }

    public Element convertForward(final Frame inFrame) {
	Element frame = convertForward(inFrame.slots());
	
	if (inFrame instanceof SentenceFrame) {
	    Document doc = getDocument();
	    Element sentence = doc.createElement("sentence");
	    sentence.appendChild(doc.createTextNode(Misc.joinString(((SentenceFrame)inFrame)
							       .getSentence().tokensForTag(inFrame.getHead()), " ")));
	    // The sentence is inserted before everything else, after the slot conversion and type
	    // fixing are done.
	    frame.insertBefore(sentence, frame.getFirstChild());
	}
	return frame;
    }

    /**
     * Slots are sorted with Slot.kOrderPathAscending first, so the order of the elements follows
     * that comparator rather than the order of the collection.
     */
    protected void fillFrameElement(Element inFrame, Collection<Slot> inSlots) {
	Document doc = inFrame.getOwnerDocument();

	Slot[] slots = inSlots.toArray(new Slot[inSlots.size()]);
	Arrays.sort(slots, Slot.kOrderPathAscending);

	for (Slot s : slots) {
	    Element parent = inFrame;
	    // Each path token reuses the first existing child element with that name, or creates one,
	    // so slots that share a path prefix share those elements.
	    for (String token : s.getPath()) {
		Element newParent = getChildElement(parent, token);
		if (newParent == null) {
		    newParent = doc.createElement(token);
		    parent.appendChild(newParent);
		}
		parent = newParent;
	    }
	    // A leaf that already holds content gets a sibling element with the same name. For
	    // example, a.b=1 and a.b=2 give <a><b>1</b><b>2</b></a>.
	    if (parent.hasChildNodes()) {
		Element newParent = doc.createElement(parent.getTagName());
		parent.getParentNode().appendChild(newParent);
		parent = newParent;
	    }
	    parent.appendChild(doc.createTextNode(s.getValue().toString()));
	}

    }

    public Frame convertReverse(Element value) {
	return null;
    }

    private static Element getChildElement(Node inNode, String inName) {
	NodeList nodes = inNode.getChildNodes();
	for (int i = 0; i < nodes.getLength(); i++) {
	    if (nodes.item(i).getNodeName().equals(inName)) {
		return (Element)nodes.item(i);
	    }
	}
	return null;
    }


    /**
     * Copies the live NodeList into an array, because fixTypes moves children while it iterates
     * over them.
     */
    private static Node[] nodeList2NodeArray(NodeList inNodeList) {
	Node[] nodes = new Node[inNodeList.getLength()];
	for (int i = 0; i < inNodeList.getLength(); i++) nodes[i] = inNodeList.item(i);
	return nodes;
    }

    static Set<String> kNonMoveableSlots = null;
    static Set<String> kMoveableSlots = null;
    /**
     * Children whose names are in this set stay in place when fixTypes moves their siblings into
     * the type element. The set is built on the first call.
     */
    public static Set<String> getNonMoveableSlots() {
	if (kNonMoveableSlots == null) {
	    kNonMoveableSlots = new HashSet<String>();
	    kNonMoveableSlots.add("modal");
	    kNonMoveableSlots.add("polarity");
	    kNonMoveableSlots.add("time");
	    kNonMoveableSlots.add("speechact");
	}
	return kNonMoveableSlots;
    }

    public static Set<String> getMoveableSlots() {
	if (kMoveableSlots == null) {
	    kMoveableSlots = new HashSet<String>();
	    kMoveableSlots.add("speechact");
	    kMoveableSlots.add("garbage");
	}
	return kMoveableSlots;
    }

    /**
     * appendChild detaches the node from its parent before appending it. The parent is removed
     * when this leaves it with no children.
     */
    private void moveNodeToGrandparent(Node inNode) {
	Node parent = inNode.getParentNode();
	Node grandparent = parent.getParentNode();
	grandparent.appendChild(inNode);
	if (! parent.hasChildNodes()) {
	    grandparent.removeChild(parent);
	}
    }

    /**
     * Works depth-first: a "speechact" element is moved up to its grandparent, and otherwise all
     * non-type child elements are fixed before this node. For example,
     * <x><type>t</type><a>1</a><time>2</time></x> becomes <x><time>2</time><t><a>1</a></t></x>.
     */
    private void fixTypes(Document inDocument, Node inRoot) {

	if ("speechact".equals(inRoot.getNodeName())) {
	    moveNodeToGrandparent(inRoot);
	    return;
	}

	Node typeNode = null;
	for (Node n : nodeList2NodeArray(inRoot.getChildNodes())) {
	    if (n.getNodeType() != Node.ELEMENT_NODE) continue;
	    String nName = n.getNodeName();
	    // If there are several "type" children, the last one wins; the earlier ones are moved into
	    // the new element in the second loop.
	    if (nName.equals("type")) {
		// remember the type node; the remaining children are still processed
		typeNode = n;
	    } else {
		// not the type node, process the child
		fixTypes(inDocument, n);
	    }
	}

	if (typeNode == null) {
	    // we have no type children
	    return;
	}

	// The new element is named after the type's text, so that text must be a legal element name.
	Element typeElement = inDocument.createElement(typeNode.getTextContent());

	Set<String> nonmovable = getNonMoveableSlots();

	for (Node n : nodeList2NodeArray(inRoot.getChildNodes())) {
	    String nName = n.getNodeName();
	    if (n == typeNode) {
		inRoot.removeChild(n);
	    } else {
		if ( !nonmovable.contains(nName) ) {
		    typeElement.appendChild(n);
		}
	    }
	}

	inRoot.appendChild(typeElement);

	// A type of "garbage" lifts the whole new element up to the root's parent.
	if ("garbage".equals(typeElement.getNodeName())) {
	    moveNodeToGrandparent(typeElement);
	}

    }

}
