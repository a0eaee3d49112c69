/*
 * Collects RTF text for the "text" destination: each word becomes plain text with both onText
 * flags off, and each group start resets character formatting to defaults. toHtml joins all
 * paragraphs, always rendering each with mode 2 whatever mode is passed.
 */
package com.privitra;

public final
class TextNode extends RtfParser {
    public TextNode() {
        this.destination = "text";
    }

    @Override
    public final
    void onWord(String word) {
        this.onText(word, false, false);
    }

    @Override
    public final
    void onGroupStart() {
        // Clears every toggle and starts a fresh CharFormat, so formatting from an earlier group
        // never carries into the new one.
        this.italic = false;
        this.underline = false;
        this.strike = false;
        this.subscript = false;
        this.superscript = false;
        this.listText = false;
        this.borderPending = false;
        this.borderWidth = 0;
        this.charFormat = new CharFormat();
    }

    @Override
    public final
    String toHtml(int mode) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < this.paragraphs.size(); i++) {
            this.paragraphs.get(i).appendTo(2, builder);
        }
        return builder.toString();
    }
}
