/*
 * Prints table rows into an XListControl's body one cell at a time, counting the cells against the
 * owner's column count. The first cell of a row opens the tr, adds an odd/even class when the
 * owner colors rows, and writes the additional image or checkbox cells. The cell for the last
 * column closes the tr and increments the owner's rowcount. It must be used between the owner's
 * open and close.
 */
package com.mellavex.eweb.xlist;

import com.mellavex.util.security.SecurityFunc;

import java.io.IOException;
import java.io.PrintWriter;

public class XListItem {
	private XListControl owner;
	private PrintWriter out;
	// 列数
	private int clms = 0;
	// 列计数器
	private int count = 0;

	public XListItem(XListControl owner) throws IOException {
		this.owner = owner;

		// The column count is fixed at construction from the owner's columns array.
		clms = owner.columns.length;
		this.out = this.owner.out;
	}

	public void addCell(String text) throws IOException {
		addCell(text, null);
	}

	public void addCell(String text, String additionalImg) throws IOException {
		// A zero counter means this cell starts a row, so additionalImg only takes effect on a
		// row's first cell.
		if (count == 0) {
			out.print("<tr");

			if (owner.colorEvenRows) {
				out.print(" class=\"");
				// rowcount counts finished rows, so the first row (0) gets "even" and the second
				// gets "odd".
				out.print(owner.rowcount % 2 == 1 ? "odd" : "even");
				out.print("\"");
			}

			out.print(">");
			buildAdditionalCells(additionalImg);
		}

		out.print("<td style=\"padding-left: 4px\">");
		text = SecurityFunc.checkXSSParam(text);
		out.print(text);
		out.print("</td>");

		// With 3 columns, cells 0 and 1 increment count and cell 2 closes the row and resets it,
		// so further calls on the same item start another row.
		if (count == clms - 1) {// 最后一列
			// 添加行结束标记
			out.print("</tr>");
			owner.rowcount++;
			// 重置列计数器
			count = 0;
		} else {
			// 递增列计数器
			count++;
		}
	}

	public void addCells(String[] cells,String additionalImg) throws IOException {
		int n = cells.length;
		// Cells beyond the column count are dropped; for example, 5 cells with 3 columns print 3.
		for (int i = 0; i < n && i <= clms - 1; i++)
			addCell(cells[i],additionalImg);
	}

	public void addCells(String[] cells) throws IOException {
		addCells(cells,null);
	}
	
	private void buildAdditionalCells(String additionalImg) throws IOException {
		if (owner.additionalCols != null && owner.additionalCols.length > 0) {
			int n = owner.additionalCols.length;
			String type;
			for (int i = 0; i < n; i++) {
				type = owner.additionalCols[i];
				// Matches the same names as the owner's constants, case-insensitively. Any other
				// type prints no cell.
				if ("img".equalsIgnoreCase(type)) {
					out.print("<td>");
					if (additionalImg != null && additionalImg.length() > 0) {
						out.print("<img src=\"");
						out.print(SecurityFunc.checkXSSParam(additionalImg));
						out.print("\"/>");
					}
					out.print("</td>");
				} else if ("ck".equalsIgnoreCase(type)) {
					out
							.print("<td><input type=\"checkbox\" value=\"on\"/></td>");
				}
			}
		}
	}
}
