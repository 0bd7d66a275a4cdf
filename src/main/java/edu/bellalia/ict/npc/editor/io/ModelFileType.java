package edu.bellalia.ict.npc.editor.io;

import com.cyvevia.af.FileType;

import edu.bellalia.ict.npc.editor.model.EditorModel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file type the editor keeps a character in, with the reader and the writer of its format.
 */
public abstract class ModelFileType extends FileType {

    public interface ModelReader {
        /**
         * Fills a new model, made with its context, from the stream.
         */
        void readModel(InputStream inStream, EditorModel ioModel) throws IOException;
    }

    public interface ModelWriter {
        void writeModel(OutputStream inStream, EditorModel inModel) throws IOException;
    }

    protected ModelFileType(String inExtension) {
        super(Role.EDITOR, inExtension);
    }

    public abstract ModelReader getReader();

    public abstract ModelWriter getWriter();
}
