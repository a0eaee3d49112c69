package com.privitra;

/**
 * A piece of converted RTF that writes itself out. The parsers ask for mode 2, HTML, the only
 * form the clipboard sends to the browser.
 */
public abstract class AbstractChunk {

	public abstract void appendTo(int mode, StringBuilder sb);
}
