/*
 * Pairs an editor with its channel list for the category page and adds a mutable expanded flag the
 * page can toggle; the novelty flag is read through to the editor.
 */
package com.torlano.library.model;

import java.util.ArrayList;

/**
 * An editor with its channels of one category, as the category page groups them.
 */
public class PressEditorWithChannels {
    private final PressEditor editor;
    private final ArrayList<PressChannel> listChannel;
    /**
     * Starts collapsed; only setExpanded changes it.
     */
    private boolean expanded = false;

    PressEditorWithChannels(PressEditor editor, ArrayList<PressChannel> listChannel) {
        this.editor = editor;
        this.listChannel = listChannel;
    }

    public PressEditor getEditor() { return editor; }
    public ArrayList<PressChannel> getListChannel() { return listChannel; }
    public boolean isNouveau() { return editor.isNouveau(); }
    public boolean isExpanded() { return expanded; }
    public void setExpanded(boolean expanded) { this.expanded = expanded; }
}
