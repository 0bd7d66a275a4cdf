package edu.bellalia.ict.dialog.model;

/**
 * Someone who says utterances in a dialog.
 */
public interface Speaker {

    String getID();

    String getName();
}
