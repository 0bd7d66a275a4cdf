/*
 * Starts the character editor: main runs an application that offers one file type, the
 * property-list model format, and makes every new document an EditorDocument.
 */
package edu.bellalia.ict.npc.editor;

import com.cyvevia.af.Application;
import com.cyvevia.af.Document;
import com.cyvevia.af.FileType;

import edu.bellalia.ict.npc.editor.io.PlistModelFileType;

/**
 * The character editor: each document is a character, kept in a property list.
 */
public class EditorApplication extends Application {

    private static final FileType[] kFileTypes = { new PlistModelFileType() };

    public EditorApplication(String[] inArgs) {
        super(inArgs);
    }

    @Override
    public FileType[] getFileTypes() {
        return kFileTypes;
    }

    @Override
    protected Document newDocumentInstanceOfType(FileType inType) {
        // The type is ignored because there is only one kind of document.
        return new EditorDocument();
    }

    public static void main(String[] inArgs) {
        new EditorApplication(inArgs).run();
    }
}
