/*
 * Tests loading, saving and grouping of frames in a line format. A line of the form "<S> ... </S>"
 * starts a sentence, and each "<S>.path value" line adds a slot to it. The first test runs main on
 * frames.txt with standard output captured, to see that only the invalid frame is printed. The
 * others feed text held in memory.
 */
package edu.bellalia.ict.saso.framebank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.util.List;

import org.junit.Test;

public class FramebankTest {

    private static InputStream stream(String inText) {
        return new ByteArrayInputStream(inText.getBytes());
    }

    @Test
    public void printsOnlyTheInvalidFrame() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Output is redirected to a buffer and restored in finally, so System.out is put back even
        // if main throws.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            Framebank.main(new String[] { 
                new File(getClass().getResource("frames.txt").toURI()).getPath() });
        }
        finally {
            System.setOut(stdout);
        }
        String printed = out.toString("UTF-8");
        assertTrue(printed, printed.contains("'color'"));
        assertTrue(printed, printed.contains("<S> hello there </S>"));
        assertTrue(printed, printed.contains("<color>red</color>"));
        // The valid frame, which contains take, is not printed.
        assertFalse(printed, printed.contains("take"));
    }

    @Test
    public void savedFramesLoadEqual() throws Exception {
        List<SentenceFrame> frames = Framebank.loadNLUFrames(getClass().getResourceAsStream("frames.txt"));
        StringWriter saved = new StringWriter();
        Framebank.saveFrames(frames, saved);
        List<SentenceFrame> loaded = Framebank.loadNLUFrames(stream(saved.toString()));

        assertEquals(2, frames.size());
        assertEquals(frames, loaded);
        for (int i = 0; i < frames.size(); i++)
            assertEquals(frames.get(i).getSentence().toString(), loaded.get(i).getSentence().toString());
        // The sem.theme slot holds a nested SentenceFrame, whose sentence text red box survives
        // saving and loading.
        SentenceFrame theme = (SentenceFrame) loaded.get(0).slots("sem.theme").iterator().next().getValue();
        assertEquals("red box", theme.getSentence().getTextString());
    }

    @Test
    public void badLineIsAnErrorUnlessAWarning() throws Exception {
        // One sentence followed by slot lines, including a .mood line with no value.
        String text = "<S> a </S>\n<S>.mood\n<S>.sem.theme <X>\n<S>.sem.type event\n";
        try {
            Framebank.loadNLUFrames(stream(text));
            fail("no IOException");
        }
        catch (IOException expected) {
        }
        // The extra true argument makes bad lines warnings: they are skipped and the frame keeps
        // one slot.
        List<SentenceFrame> frames = Framebank.loadNLUFrames(stream(text), true);
        assertEquals(1, frames.size());
        assertEquals(1, frames.get(0).size());
    }

    @Test
    public void nlgFramesComeBackFixed() throws Exception {
        List<SentenceFrame> frames = Framebank.loadNLGFrames(stream(
            "<S> ok </S>\n<S>.meta.source d\n<S>.sem.previous x\n"));
        // NLG loading drops the meta.source slot and gives sem.previous the value previous-dummy1
        // in place of x.
        assertEquals("[sem.previous previous-dummy1]", frames.get(0).slots().toString());
    }

    @Test
    public void linesGroupBySourceAndLine() throws Exception {
        List<SentenceFrame> frames = Framebank.loadNLUFrames(stream(
            "<S> a </S>\n<S>.meta.source d\n<S>.meta.line 3.2\n<S> b </S>\n<S>.meta.line 3.1\n<S>.meta.source d\n"));
        assertEquals("{d.3=[" + frames.get(1) + ", " + frames.get(0) + "]}",
                     Framebank.reconstructFramebankLines(frames).toString());
    }
}
