package com.privitra;

import java.util.ArrayList;
import java.util.List;

/**
 * A table: its alignment and rows.
 */
public final class TableFormat {
	public String alignment = "";
	public List<RowFormat> rows = new ArrayList<RowFormat>();
}
