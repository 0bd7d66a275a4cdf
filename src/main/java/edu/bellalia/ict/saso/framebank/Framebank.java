/*
 * Reads framebank files into SentenceFrame lists by running a generated NLU or NLG parser that
 * reports into a BasicParserHandler, and offers static helpers around those lists.
 * reconstructFramebankLines groups frames by the source and line values in their meta slots,
 * reconstructMetaFrames turns those groups into a jagged array, and saveFrames writes frames back
 * out as text. The NLG path drops meta slots and replaces previous and response-to values with
 * numbered placeholders. main loads an NLU file, converts each frame to a DOM element, validates
 * it, and prints the errors, the frame and its XML for every frame that fails.
 */
package edu.bellalia.ict.saso.framebank;

import com.cyvevia.af.Application;

import edu.bellalia.ict.saso.framebank.parser.FramebankParser;
import edu.bellalia.ict.saso.framebank.parser.generated.NLGFramebankParser;
import edu.bellalia.ict.saso.framebank.parser.generated.NLUFramebankParser;
import edu.bellalia.ict.saso.framebank.parser.generated.ParseException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.xml.sax.SAXParseException;

public class Framebank {
    
    /**
     * Strict form: any error the handler records makes the call throw IOException instead of
     * returning frames.
     */
    public static List<SentenceFrame> loadNLUFrames(
        InputStream inInputStream) throws IOException, ParseException
    {
        return loadNLUFrames(inInputStream, false);
    }

    public static List<SentenceFrame> loadNLGFrames(
        InputStream inInputStream) throws IOException, ParseException
    {
        return loadNLGFrames(inInputStream, false);
    }

    public static List<SentenceFrame> loadNLUFrames(
        InputStream inInputStream,
        boolean inTreatErrorsAsWarnings) throws IOException, ParseException
    {
        // The handler is filled while parse runs, so hasErrors and getFrames are only meaningful
        // after parse returns. With inTreatErrorsAsWarnings true, frames are returned even when
        // errors were recorded; a ParseException thrown by the parser itself is not caught here.
        BasicParserHandler handler = new BasicParserHandler();
        FramebankParser parser = new NLUFramebankParser(inInputStream);

        parser.setHandler(handler);
        parser.parse();

        if (! inTreatErrorsAsWarnings && handler.hasErrors())
            throw new IOException("Encountered errors while reading the framebank");

        return handler.getFrames();
    }

    /**
     * Same contract as loadNLUFrames, but uses the NLG parser and returns each loaded frame as
     * fixSASONLGFrame gives it back.
     */
    public static List<SentenceFrame> loadNLGFrames(
        InputStream inInputStream,
        boolean inTreatErrorsAsWarnings) throws IOException, ParseException
    {
        BasicParserHandler handler = new BasicParserHandler();
        FramebankParser parser = new NLGFramebankParser(inInputStream);

        parser.setHandler(handler);
        parser.parse();

        if (! inTreatErrorsAsWarnings && handler.hasErrors())
            throw new IOException("Encountered errors while reading the framebank");

        List<SentenceFrame> frames = handler.getFrames();
        for (int i = 0; i < frames.size(); i++) {
            // Each frame is replaced in place, so the list from getFrames must support set. The
            // cast holds because the SentenceFrame overload of fixSASONLGFrame always builds a
            // SentenceFrame.
            frames.set(i, (SentenceFrame) fixSASONLGFrame(frames.get(i)));
        }
        return frames;
    }

    /**
     * Lines are trimmed; blank lines and lines starting with # are skipped, a line starting with
     * id: opens a new list under the trimmed text after it, and any other line joins the current
     * list. Lines before the first id line are dropped, and a repeated id replaces the earlier
     * list. Example: lines "id: a", "hello", "# note", "bye" give {a=[hello, bye]}. The reader is
     * read to the end but not closed.
     */
    public static Map<String,Collection<String>> loadExtraSentences(
        Reader inExtraSentences) throws IOException
    {
        BufferedReader inp = new BufferedReader(inExtraSentences);
        String line;

        Map<String,Collection<String>> extra = new HashMap<String, Collection<String>>();
        List<String> list = null;

        while ((line = inp.readLine()) != null) {
            line = line.trim();
            if (line.length() == 0 || line.startsWith("#"))
                // empty line or comment
                continue;
            if (line.startsWith("id:")) {
                String lastID = line.substring(3).trim();
                list = new ArrayList<String>();
                extra.put(lastID, list);
            }
            else if (list != null) {
                list.add(line.trim());
            }
        }

        return extra;
    }

    /**
     * Each valid text slot is rendered by Slot.toString, giving "path value", or "path <head>"
     * when the value is a nested Frame.
     */
    public static String[] slotsAsText(Frame inFrame) {
        List<String> r = new ArrayList<String>();
        for (Slot s : inFrame.validTextSlots()) {
            r.add(s.toString());
        }
        return r.toArray(new String[r.size()]);
    }

    /** turn a flat collection of sentence frames into a two-dimensional array. 
     * The first dimension of the array corresponds to the input lines, the second
     * to sentences. 
     */ 
    public static SentenceFrame[][] reconstructMetaFrames(List<SentenceFrame> inFrames) {
        Map<String,List<SentenceFrame>> result = reconstructFramebankLines(inFrames);
        return reconstructMetaFrames(result);
    }

    /**
     * Row order is the iteration order of the map's values, which is unspecified for the HashMap
     * built by reconstructFramebankLines; within a row, frames keep their list positions. Lists
     * are copied element by element, so changing a row leaves the map untouched.
     */
    public static SentenceFrame[][] reconstructMetaFrames(Map<String,List<SentenceFrame>> result) {
        // copy result 
        SentenceFrame[][] res = new SentenceFrame[result.values().size()][];
        int i = 0;
        for (List<SentenceFrame> l : result.values()) {
            res[i] = new SentenceFrame[l.size()];
            for (int j = 0; j < l.size(); j++) {
                res[i][j] = l.get(j);
            }
            i++;
        }
        return res;
    }
    
    /**
     * Groups frames by the key "source.line" built from their meta slots. Example: source "a" and
     * line "3.2" give key "a.3" and position 1, since the part after the dot is 1-based. A line
     * value without a dot gives position 0. A later frame at the same key and position replaces the
     * earlier one. Non-numeric parts throw NumberFormatException.
     */
    public static Map<String,List<SentenceFrame>> reconstructFramebankLines(List<SentenceFrame> inFrames) {
        Map<String,List<SentenceFrame>> result = new HashMap<String,List<SentenceFrame>>();

        // Meta slots are sorted on a copy, so the frame's own slot collection keeps its order.
        for (SentenceFrame f : inFrames) {
            int i = 0;
            int count = 0;
            String source = "";
            List<Slot> metaSlots = new ArrayList<Slot>(f.metaSlots());
            // descending path order reads source before line
            Collections.sort(metaSlots, Slot.kOrderPathDescending);
            for (Slot s : metaSlots) {
                String name = s.getPath().getLastToken();
                String value = s.getValue().toString();
                if (name.equalsIgnoreCase("count")) {
                    count = Integer.parseInt(value);
                }
                else if (name.equalsIgnoreCase("source")) {
                    source = value;
                }
                else if (name.equalsIgnoreCase("line")) {
                    String[] parts = value.split("\\.");
                    if (parts.length > 0) {
                        int index = 0;
                        // With no source slot read first, the key starts with a bare dot, so line
                        // "3" alone gives key ".3". A value with more than two dot-separated parts
                        // keeps position 0, like one without a dot.
                        source = source + "." + parts[0];
                        if (parts.length == 2) {
                            index = Integer.parseInt(parts[1]) - 1; // indexes are 1-based
                        }

                        List<SentenceFrame> list = result.get(source);
                        if (list == null) {
                            list = new ArrayList<SentenceFrame>();
                            result.put(source, list);
                        }

                        // Pad with nulls so set can reach the target position; positions no frame
                        // fills stay null and cause the whole group to be dropped below.
                        while (list.size() <= index)
                            list.add(null);
                        
                        list.set(index, f);
                        i++;
                    }
                    else 
                        Application.getLogger().severe("no parts??? " + s.getValue().toString());
                }
            }
        }

        // Each group with a null gap is logged per missing position, dumped to standard error and
        // removed through the iterator, which avoids a ConcurrentModificationException from
        // removing while iterating the key set. Only complete groups are returned.
        Iterator<String> key = result.keySet().iterator();
        while (key.hasNext()) {
            boolean missing = false;
            List<SentenceFrame> l = result.get(key.next());
            for (int j = 0; j < l.size(); j++) {
                if (l.get(j) == null) {
                    Application.getLogger().warning("subframe " + j + " is missing");
                    missing = true;
                }
            }
            if (missing) {
                System.err.println("----------");
                for (SentenceFrame aL : l) {
                    System.err.println(aL);
                    System.err.println();
                }
                System.err.println("----------");
                key.remove();
            }
        }

        return result;
    }

    public static void saveFrames(
        Collection<SentenceFrame> inFrames,
        Writer outWriter) 
    {
        // Each frame is written by its toString plus a line separator; the writer is flushed but
        // not closed, so the caller keeps ownership of it.
        PrintWriter out = new PrintWriter(outWriter);
        for (SentenceFrame f : inFrames) {
            out.println(f);
        }
        out.flush();
    }

    public static void saveFrames(
        SentenceFrame[][] inFrames,
        Writer outWriter) 
    {
        // Frames are gathered into a HashSet first, so a frame present in several rows is written
        // once, and output follows hash order rather than array order.
        Set<SentenceFrame> frames = new HashSet<SentenceFrame>();
        for (SentenceFrame[] inFrame : inFrames) {
            frames.addAll(Arrays.asList(inFrame));
        }
        saveFrames(frames, outWriter);
    }

    /**
     * The reluctant .*? stops at the first closing bracket, so "<a>x<b>" loses both tags but keeps
     * x; a greedy pattern would remove everything from the first < to the last >.
     */
    public final static Pattern kTagPattern = Pattern.compile("<.*?>");
    
    /**
     * Drops lines whose path starts with "meta" (".meta" once the tag is stripped) and replaces the values of ".previous" and ".response-to"
     * slots with numbered placeholders. Each kind is counted separately in line order, so the
     * first previous slot gets "previous-dummy1". Every kept line is rewritten as path, one space,
     * then the value. A line with no value keeps an empty value.
     */
    public static String fixSASONLGFrame(String inFrame) {
        StringBuffer sb = new StringBuffer();
        
        int previousCount = 0;
        int refersToCount = 0;
        
        // Tags are stripped before the per-line tests, so a line that begins with a tag followed
        // by .meta is dropped as well.
        inFrame = kTagPattern.matcher(inFrame).replaceAll("");

        // Trailing empty lines vanish in split; an empty line in the middle comes out as a line
        // holding a single space.
        for (String l : inFrame.split("\n")) {
            if (!l.startsWith(".meta")) {
                // Splits once at the first whitespace run: "a.previous  x y" gives path
                // "a.previous" and value "x y", which the placeholder then replaces.
                String[] slotValue = l.split("\\s+",2);
                String value = (slotValue.length > 1) ? slotValue[1] : "";

                if (slotValue[0].endsWith(".previous")) {
                    value = "previous-dummy" + (++previousCount);
                }
                else if (slotValue[0].endsWith(".response-to")) {
                    value = "response-to-dummy" + (++refersToCount);
                }
                sb.append(slotValue[0]).append(" ").append(value).append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * Slots whose first path token is meta are dropped, slots whose last token is previous or
     * response-to get new slots with numbered placeholders counted separately in slot order, and
     * all others are reused as they are. The result is a SentenceFrame built from the argument and
     * the new slot list, and it shares the argument's sentence.
     */
    public static Frame fixSASONLGFrame(SentenceFrame ioFrame) {
        int previousCount = 0;
        int refersToCount = 0;

        List<Slot> newSlots = new ArrayList<Slot>();
        for (Slot s : ioFrame.slots()) {
            if (s.getPath().getToken(0).equals("meta")) {
                // skipping meta
            }
            else if (s.getPath().getLastToken().equals("previous")) {
                newSlots.add(new Slot(s.getPath(), "previous-dummy" + (++previousCount)));
            }
            else if (s.getPath().getLastToken().equals("response-to")) {
                newSlots.add(new Slot(s.getPath(), "response-to-dummy" + (++refersToCount)));
            }
            else {
                newSlots.add(s);
            }
        }

        return new SentenceFrame(ioFrame, newSlots);
    }
    
    /**
     * Writes the source as UTF-8 with an XML declaration and indentation. The indent-number
     * attribute asks for four-space indents; TransformerFactory.setAttribute throws
     * IllegalArgumentException on implementations that do not recognise it.
     */
    public static void writeXML( Source inSource, Result inResult )
      throws TransformerException
    {
        TransformerFactory transfac = TransformerFactory.newInstance();
        transfac.setAttribute("indent-number", 4);
        Transformer trans = transfac.newTransformer();
        trans.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        trans.setOutputProperty(
            OutputKeys.OMIT_XML_DECLARATION, "no");
        trans.setOutputProperty(
            OutputKeys.INDENT, "yes");
        trans.transform(inSource, inResult);
    }

    /**
     * Expects a framebank path as args[0]. Loading is strict, so any parse error ends the run
     * before validation; every Throwable, including a missing argument, is printed as a stack
     * trace rather than rethrown.
     */
    public static void main(String[] args) {
        try {
            FrameValidator validator = new FrameValidator();
            FrameToDOMConverter converter = new FrameToDOMConverter();
            
            List<SentenceFrame> l = Framebank.loadNLUFrames(new FileInputStream(args[0]));
            for (SentenceFrame sf : l) {
                // Each frame is converted and validated on its own; only frames with at least one
                // validation error are printed.
                Element domFrame = converter.convertForward(sf);
                Collection<SAXParseException> errors = validator.validate(domFrame);
                if (!errors.isEmpty()) {
                    System.out.println("================================");
                    System.out.println(errors);
                    System.out.println("-- Original frame --");
                    System.out.println(sf);
                    System.out.println("-- XML version --");
                    writeXML(new DOMSource(domFrame), new StreamResult(new BufferedWriter(new OutputStreamWriter(System.out, "UTF-8"))));
                }
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
