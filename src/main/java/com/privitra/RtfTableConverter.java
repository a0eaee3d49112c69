/*
 * Collects table structure from the RTF control words passed in by the RtfParser callbacks and
 * renders it as an HTML table. Row-definition words (trowd, irow, cellx, border and shading
 * values) fill CellFormat objects into a growing list. The cell and row words close cell contents
 * and rows, and at each row end the last cellsInRow formats are attached to that row's cells.
 * Definition values are taken only before the first irow or when irow brings a new row index, so a
 * repeated definition for the same row adds no formats. toHtml turns the collected rows into HTML.
 */
package com.privitra;

import java.util.ArrayList;
import java.util.List;

public final class RtfTableConverter extends RtfParser
{


	/**
	 * Every cell format defined so far, across all rows and in order; a row end pairs the newest
	 * ones with its cell contents.
	 */
	private List<CellFormat> cells = new ArrayList<CellFormat>();
	private String borderSide = "";
	private String tableAlignment = "";	
	private boolean newRow = false;
	private boolean rowSeen = false;
	private CellFormat currentCell = new CellFormat();
	private TableFormat table = new TableFormat();
	private RowFormat currentRow = new RowFormat();
	private CellContent currentCellContent = new CellContent();
	/**
	 * Starts at -1 so that the first irow, even with index 0, counts as a new row.
	 */
	private int currentRowIndex = -1;
	/**
	 * Right edge in twips of the previous cellx in the current row definition; -1 means there is
	 * none yet.
	 */
	private int lastCellX = -1;
	private int cellsInRow = 0;	
	
	public RtfTableConverter()
	{
		super();
		this.destination = "table";
	}
	
	@Override
	public final void onWord(String word)
	{
		onText(word, false, false);
	}
	
	/**
	 * Only character formatting is reset at a group start; paragraph state and alignment carry
	 * over.
	 */
	@Override
	public final void onGroupStart()
	{		
		this.italic = false;
		this.underline = false;
		this.strike = false;
		this.subscript = false;
		this.superscript = false;
		this.listText = false;
		this.charFormat = new CharFormat();
	}
	
	@Override
	public final void onText(String word, boolean literal, boolean decodeAnsi)
	{
		super.onText(word, literal, decodeAnsi);
		final String tag = word;
		if(tag.equals("cell"))
		{
			// The open paragraph closes the cell's paragraph list, which becomes a new cell
			// content using the alignment in effect at that moment.
			paragraph.listLevel = this.listLevel;
			paragraphs.add(paragraph);
			this.currentCellContent.alignment = this.alignment;
			this.currentCellContent.paragraphs = paragraphs;			
			this.currentRow.cells.add(this.currentCellContent);
			this.paragraphs = new ArrayList<Paragraph>();
			this.currentCellContent = new CellContent();
			this.paragraph = new Paragraph();
			++this.cellsInRow;
		}
		else if(tag.equals("row"))
		{
			this.table.alignment = this.tableAlignment;
			this.table.rows.add(this.currentRow);
			// For example, with 5 formats collected and 3 cells in the row, cells 0 to 2 get
			// formats 2, 3 and 4. There must be at least cellsInRow formats, or get throws.
			for(int i = 0; i < this.cellsInRow; i++)
				this.currentRow.cells.get(i).format = this.cells.get(this.cells.size() - this.cellsInRow + i);
			this.currentRow = new RowFormat();
			this.currentCellContent = new CellContent();
			this.paragraph = new Paragraph();
			this.cellsInRow = 0;
		}
		else if(tag.equals("trqc"))
		{
			this.tableAlignment = "center";
		}
		else if(tag.equals("trqj") || tag.equals("trql"))
		{
			this.tableAlignment = "";
		}
		else if(tag.equals("trqr"))
		{
			this.tableAlignment = "right";
		}
		else if(tag.equals("trowd"))
		{
			// a row definition starts its cellx edges anew
			this.borderSide = "";
			this.lastCellX = -1;
		}
		else if(tag.equals("clvertalt") || tag.equals("clvertalc") || tag.equals("clvertalb"))
		{
			// vertical cell alignment is ignored
		}
		else if(tag.equals("clbrdrb"))
		{
			this.borderSide = "bottom";
		}
		else if(tag.equals("clbrdrt"))
		{
			this.borderSide = "top";
		}
		else if(tag.equals("clbrdrl"))
		{
			this.borderSide = "left";
		}
		else if(tag.equals("clbrdrr"))
		{
			this.borderSide = "right";
		}
		else if((tag.equals("brdrtbl") || tag.equals("brdrnone")) && (this.newRow || !this.rowSeen))
		{			
			this.currentCell.setNoBorder(this.borderSide, true);
		}
	}
	
	@Override
	public final void onValue(String element, int param)
	{
		super.onValue(element, param);
		if(element.equals("irow"))
		{
			this.rowSeen = true;					
			// The same index again means the row definition repeats, and the cellx, border and
			// shading handlers then return early.
			if(this.currentRowIndex != param)
			{
				this.newRow = true;
				this.lastCellX = -1;
			} else
			{
				this.newRow = false;
			}
			this.currentRowIndex = param;
		} else
		if(element.equals("clwWidth"))
		{
			// cell width is taken from cellx instead
		} else
		if(element.equals("cellx"))
		{
			int w = param;
			// The width is the distance from the previous edge; for example cellx 1500 then 4500
			// gives 1500 and 3000 twips, which divided by 15 in integer arithmetic are 100 and
			// 200. The first cell's width is its edge.
			if(!this.newRow && this.rowSeen)
				return;
			if(this.lastCellX == -1)
			{
				this.lastCellX = param;
				w = param;
			} else
			{
				w = param - this.lastCellX;
				this.lastCellX += w;
			}
			this.currentCell.width = w / 15;
			this.cells.add(this.currentCell);
			this.currentCell = new CellFormat();
		} else
		if(element.equals("brdrw"))
		{
			if(this.borderSide.equals("") || !this.newRow && this.rowSeen)
				return;
			// width converted from twips to points, at least 0.75
			float width = param / 20.0F;
			if(width < 0.75F)
				width = 0.75F;
			if("bottom".equals(this.borderSide))
				this.currentCell.bottomWidth = width;
			else if("top".equals(this.borderSide))
				this.currentCell.topWidth = width;
			else if("left".equals(this.borderSide))
				this.currentCell.leftWidth = width;
			else if("right".equals(this.borderSide))
				this.currentCell.rightWidth = width;
			// A border width clears any no-border mark set earlier for that side.
			this.currentCell.setNoBorder(this.borderSide, false);
		} else
		if(element.equals("clcbpatraw") || element.equals("clcbpat"))
		{
			if(!this.newRow && this.rowSeen)
				return;			
			// param indexes the parsed color table; an index out of range throws.
			this.currentCell.background = new StringBuilder()
				.append("#")
				.append(toHex(colorTable.colors.get(param)))
				.toString();
		} else
		if(element.equals("brdrcf"))
		{
			if(this.borderSide.equals("") || !this.newRow && this.rowSeen)
				return;
			String color = (new StringBuilder()).append("#").append(toHex(this.colorTable.colors.get(param))).toString();
			if("bottom".equals(this.borderSide))
				this.currentCell.bottomColor = color;
			else if("top".equals(this.borderSide))
				this.currentCell.topColor = color;
			else if("left".equals(this.borderSide))
				this.currentCell.leftColor = color;
			else if("right".equals(this.borderSide))
				this.currentCell.rightColor = color;
		}
	}
	
	@Override
	public final String toHtml(int mode)
	{
		TableFormat tbl = this.table;
		final StringBuilder tableHtml = new StringBuilder();
		// A table with no completed row renders as an empty string.
		if(tbl.rows.size() == 0)
			return "";	        
		tableHtml.append((new StringBuilder())
				.append("<table cellspacing=0 cellpadding=0 style=\" border-collapse:collapse;border:none;\"")
				.append(tbl.alignment != "" ? (new StringBuilder()).append("align=").append(tbl.alignment).toString() : "")
				.append(">\r\n").toString());
		// Each row writes its own markup into the shared builder through appendHtml.
		for(int i = 0; i < tbl.rows.size(); i++)
        {
            RowFormat row = tbl.rows.get(i);
            row.appendHtml(2, tableHtml);
        }
        tableHtml.append("\r\n</table>");        
		return tableHtml.toString();
	}

}
