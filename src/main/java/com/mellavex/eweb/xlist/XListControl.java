/*
 * Writes an HTML list view straight to a PrintWriter. open prints an outer div sized by width and
 * height, a header table of column titles, and the start of a scrollable body table. XListItem
 * objects then print the rows, and close prints the matching end tags. The calls must come in that
 * order, and sizing must be set before open. Each column is a {title, width in px} pair.
 * additionalCols may hold "img" or "ck" to put an image or checkbox cell before every row's data.
 * Values go through SecurityFunc.checkXSSParam before they are printed.
 */
package com.mellavex.eweb.xlist;

import com.mellavex.util.StrFunc;
import com.mellavex.util.security.SecurityFunc;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * 此对象用于创建一个列表视图，采用纯HTML的形式来实现。
 */
public class XListControl {
	/**
	 * Additional column type names, matched case-insensitively. Their fixed pixel widths follow.
	 */
	private final String xListimgCol="img";
	private final String xListckCol="ck";
	private final int xListCkColWidth=20;
	private final int xListImgColWidth=16;
	/**
	 * These fields have package access so XListItem can write rows to the same writer and read
	 * columns, additionalCols, rowcount and colorEvenRows.
	 */
	PrintWriter out;
	String[][] columns;
	String[] additionalCols;
	String id;
	/**
	 * Number of finished rows, incremented by XListItem when a row's last cell is written. Its
	 * parity picks the row's odd/even class.
	 */
	int rowcount=0;
	boolean colorEvenRows=false;
	/**
	 * A width or height of zero or less makes open print 100% for that dimension.
	 */
	private int width;
	private int height;
	
	public XListControl(PrintWriter out,String[][] columns)throws IOException{
		this(out,null,columns, null);
	}
	
	public XListControl(PrintWriter out,String id,String[][] columns) throws IOException{
		this(out,id,columns, null);
	}
	
	public XListControl(PrintWriter out,String[][] columns,String[] additionalCols)throws IOException{
		this(out,null,columns, additionalCols);
	}

	public XListControl(PrintWriter out,String id,String[][] columns,String[] additionalCols) throws IOException{
		this.out=out;
		this.id = id;
		this.columns=columns;
		this.additionalCols=additionalCols;
	}

	public void resize(int width,int height){
		setWidth(width);
		setHeight(height);
	}
	
	public void setWidth(int width){
		this.width = width;
	}
	
	public void setHeight(int height){
		this.height = height;
	}
	
	public XListItem addItem()throws IOException{
		return new XListItem(this);
	}

	public void addItems(String[][] rows) throws IOException{
		addItems( rows, null);
	}
	
	/**
	 * When additionalImgs is non-empty, it is indexed by row number, so it must be at least as
	 * long as rows. A null or empty array gives empty image cells.
	 */
	public void addItems(String[][] rows, String[] additionalImgs) throws IOException{
		int n=rows.length;
		for(int i=0;i<n;i++){
			addItem(rows[i], (additionalImgs!=null && additionalImgs.length>0)?additionalImgs[i]:null);			
		}
	}
	
	public void addItem(String[] cells) throws IOException{
		addItem( cells , null);
	}

	
	/**
	 * Each call creates a fresh XListItem whose column counter starts at 0, so the cells begin a
	 * new row.
	 */
	public void addItem(String[] cells,String additionalImg) throws IOException{
		addItem().addCells(cells,additionalImg);
	}
	
	/**
	 * Leaves three divs, the body table and tbody open, so close must follow the rows.
	 */
	public void open() throws IOException{
		out.print("<div style=\"position: relative; width: ");
		// For example, width 300 prints "width: 300px" and width 0 prints "width: 100%".
		if(width>0){
			out.print(width);
			out.print("px");
		}else{
			out.print("100%");
		}
		out.print("; height: ");
		if(height>0){
			out.print(height);
			out.print("px");
		}else{
			out.print("100%");
		}
		out.print("\" class=\"xlistview\"");
		if (id != null && id.length() > 0) {
			out.print(" id=\"");
			out.print(SecurityFunc.checkXSSParam(id));
			out.print("\"");
		}
		out.print(">");
		buildHeader();
		buildBody();
	}	
	
	/**
	 * Closes tbody and table from buildBody, then the scroll container, body and outer divs, in
	 * reverse order of opening.
	 */
	public void close() throws IOException{
		out.print("</tbody>");
		out.print("</table>");
		out.print("</div></div></div>");
	}

	private void buildHeader() throws IOException {
		out
				.print("<div style=\"z-index: 101; width: 844px; cursor: default\" id=\"xlist-head\" class=\"xlistview-head\">");
		out
				.print("<table style=\"width: 10px; table-layout: fixed\" cellspacing=\"0\" cellpadding=\"0\"><tbody>");
		out.print("<tr>");
		buildHeadColumns(columns);
		out.print("</tr>");
		out.print("</tbody></table>");
		out.print("</div>");
	}

	private void buildBody() throws IOException {
		out
				.print("<div style=\"z-index: 100; cursor: default\" class=\"xlistview-body scrollcomponent\">");
		out.print("<div class=\"scrollcontainer\">");
		out
				.print("<table style=\"width: 10px; table-layout: fixed\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">");
		// The body's thead holds only empty th cells that fix the column widths; the titles sit in
		// the separate header table.
		out.print("<thead><tr style=\"height: 22px\">");
		buildAdditionalCols(columns,additionalCols);
		out.print("</tr></thead>");
		out.print("<tbody>");
	}
	
	private void buildAdditionalCols(String[][] list,String[] additionalCols) throws IOException {
		// Total width of the additional columns. It is taken off the first normal column because
		// the header table has no additional columns, which keeps the body aligned with it.
		int addWidth=0;
		//构造附加列
		if(additionalCols!=null && additionalCols.length>0){
			int colWidth=0;
			for(int i=0;i<additionalCols.length;i++){
				String type=additionalCols[i];
				colWidth=getAdditionalColWidth(type);
				out.print("<th style=\"width: ");
				out.print(colWidth);
				out.print("px\" xcoltype=\"");
				out.print(SecurityFunc.checkXSSParam(type));
				out.print("\"></th>");
				addWidth+=colWidth;
			}
		}
	
		//构造正常列
		int n=list.length;
		String[] cell;
		String width;
		for(int i=0;i<n;i++){
			cell= list[i];
			width = cell[1];
			out.print("<th style=\"width: ");
			// For example, columns {{"Name","200"},{"Age","80"}} with additionalCols {"img","ck"}
			// give addWidth 16+20=36, so the widths print as 164 and 80.
			out.print(i==0?String.valueOf(StrFunc.str2int(width,0)-addWidth):SecurityFunc.checkXSSParam(width));
			out.print("px\"></th>");
		}
	}	
	
	private void buildHeadColumns(String[][] list) throws IOException {
		int n = list.length;
		String[] cell;
		String widthValue;
		String titleText;
		for (int i = 0; i < n; i++) {
			cell = list[i];
			// Index 0 is the title and index 1 is the width, so each column array needs at least
			// two entries.
			widthValue = SecurityFunc.checkXSSParam(cell[1]);
			titleText = SecurityFunc.checkXSSParam(cell[0]);
			out.print("<td style=\"width: ");
			out.print(widthValue);
			out
					.print("px\" id=\"listheadertd\"><div style=\"width: 100%; white-space: nowrap; height: 100%;-moz-user-select:none;\" UNSELECTABLE=\"on\">");
			out.print(titleText);
			out.print("</div></td>");
		}
	}

	
	/**
	 * Any other type gets width 0 here, and XListItem writes no cell for it.
	 */
	private int getAdditionalColWidth(String type) {
		if(xListimgCol.equalsIgnoreCase(type)){
			return xListImgColWidth;
		}else if(xListckCol.equalsIgnoreCase(type)){
			return xListCkColWidth;
		}else{
			return 0;
		}
	}

	public boolean isColorEvenRows() {
		return colorEvenRows;
	}

	/**
	 * 设置是否对相间的行做颜色显示调整.<br>
	 * 比如班级列表中一间隔两个颜色显示,这里就可以通过该方法设置为true来实现.<br>
	 */
	public void setColorEvenRows(boolean colorEvenRows) {
		// Each XListItem reads this when it starts a row, so a change applies only to rows begun
		// afterwards.
		this.colorEvenRows = colorEvenRows;
	}
}
