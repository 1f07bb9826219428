/*
 * Builds the source text of Java expressions over a report column for a report engine to evaluate;
 * the class does not format values itself, and each result embeds the column name as given. Each
 * format method turns a null or blank cell into a default or zero and converts the value for
 * display. The String and text variants strip HTML markup through a chain of replaceAll calls. The
 * remaining getters return fixed widths, colors, paddings and borders for cell styling, and a
 * subclass can override any public instance method to change a single piece. The stored
 * ResultSetMetaData is only kept and returned here.
 */
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.awt.Color;
import java.sql.ResultSetMetaData;

public class DefaultReportCustomizer {
    
    /**
     * Set only through the protected setter and returned by the getter; no other method here reads
     * it.
     */
    private ResultSetMetaData metaData = null;
    /**
     * Minimum number of decimal places; it is passed as the last argument of every DoubleFormat
     * expression.
     */
    private static final int MIN_PRECISION = 2;
    
    
    public static int getMinPrecision(){
        return MIN_PRECISION;
    }

    protected void setResultSetMetaData(ResultSetMetaData metaData) throws Exception {
        this.metaData = metaData;
    }

    public ResultSetMetaData getResultSetMetaData() throws Exception {
        return metaData;
    }

    /**
     * Delegates to ReportUtil, which applies the time zone; columnIndex is not used.
     */
    public String formatDateCell(String columnName, String defaultNullValue, String dateFormat, int columnIndex)  throws Exception{
        return ( ReportUtil.getInstance().getExpressionTextTimeZoneBased(columnName, defaultNullValue, dateFormat) );
    }

    /**
     * For a column named "amount" this returns "amount == null ? new Integer(0) : amount".
     */
    public String formatIntegerCell(String columnName, int columnIndex)  throws Exception{
        return ( columnName + " == null ? new Integer(0) : " + columnName );
    }

    /**
     * A null BigDecimal becomes "0"; any other value becomes its toString text.
     */
    public String formatBigDecimalCell(String columnName, int columnIndex) throws Exception{
        return ( columnName + " == null ? \"0\" : (" + columnName + ".toString() + \"\")" );
    }

    public String formatLongCell(String columnName, int columnIndex) throws Exception{
        return ( columnName + " == null ? \"0\" : " + columnName + ".toString()" );
    }

    /**
     * Blank or null cells give defaultNullValue, which is put between quotes verbatim, so it must
     * not contain a double quote or backslash. Otherwise the expression removes style blocks and
     * conditional comments, where the greedy "(.*)" with DOTALL spans to the last "[endif]-->". It
     * then removes escaped comments and every tag, turns &quot; into a quote and deletes &nbsp;.
     */
    public String formatStringCell(String columnName, String defaultNullValue, int columnIndex)  throws Exception{
        return ( columnName + " == null || " + columnName + ".trim().equals(\"\") ? \"" + defaultNullValue + "\" : "+ columnName + ".replaceAll(\"(?ims)(<style(.*?)\\\\</style>)\",\" \")" + ".replaceAll(\"((?ims)<!--\\\\[if !mso)(.*)\\\\[endif\\\\]-->\", \" \")" + ".replaceAll(\"(?ims)(<!--\\\\[if gte mso)(.*)\\\\[endif\\\\]-->\", \" \")" + ".replaceAll(\"(?ims)\\\\&lt;!--(.*)--\\\\&gt;\" ,\"\")" + ".replaceAll(\"\\\\<.*?\\\\>\",\"\")" + ".replaceAll(\"&quot;\",\"\\\"\")" + ".replaceAll(\"&nbsp;\",\"\")" );
    }

    /**
     * Unlike the one-argument overload, a non-null value is used as it is, with no toString call.
     */
    public String formatLongCell(String columnName, String defaultNullValue) {
        return ( columnName + " == null ? \"" + defaultNullValue + "\" : " + columnName );
    }

    /**
     * A null cell shows the default followed by " b"; otherwise the value is passed to
     * ReportUtil.convert as a long.
     */
    public String formatMemoryCell(String columnName, String defaultNullValue) {
        return ( columnName + " == null ? \"" + defaultNullValue + "\" + \" b\": com.adventnet.servicedesk.reports.utils.ReportUtil.convert(" + columnName + ".longValue())" );
    }

    /**
     * With 3 decimal places allowed and the column "amount", this yields
     * "com.adventnet.servicedesk.reports.utils.DoubleFormat.format(amount,3, 2)".
     */
    public static String formatDoubleCell(String columnName, int columnIndex) throws Exception{
        return getDoubleFormatString("format", columnName);
    }

    /**
     * Same argument list as the indexed overload, but it calls DoubleFormat.formatD instead of
     * format.
     */
    public static String formatDoubleCell(String columnName) throws Exception{
        return getDoubleFormatString("formatD", columnName);
    }

    /**
     * The allowed decimal count is read from ServiceDeskUtil each time an expression is built, so
     * the expression fixes the setting in place when it is built, not when the report runs.
     */
    private static String getDoubleFormatString(String methodName, String columnName) throws Exception {
        return new StringBuilder()
            .append("com.adventnet.servicedesk.reports.utils.DoubleFormat.")
            .append(methodName)
            .append("(")
            .append(columnName)
            .append(",")
            .append(ServiceDeskUtil.getInstance().getNumberOfDecimalPointsAllowed())
            .append(", ")
            .append(DefaultReportCustomizer.getMinPrecision())
            .append(")")
            .toString();
    }

    /**
     * The expression passes the column to TimeFormat.format, which turns null into an all-zero
     * time.
     */
    public String formatTimeCell(String columnName, int columnIndex)  throws Exception{
        return ( "com.adventnet.servicedesk.reports.utils.TimeFormat.format(" + columnName + ")" );
    }
    
    public String formatOtherCell(String columnName, int columnIndex)  throws Exception{
        return ( columnName + ".toString()" );
    }
    
    public String formatBooleanCell(String columnName, int columnIndex)  throws Exception{
        return ( columnName );
    }
    
    /**
     * Unlike formatStringCell, this does not remove style blocks. <div> becomes a space and <br />
     * a newline before tags are stripped, and then &gt;, &lt; and &amp; are decoded. &amp; comes
     * last so "&amp;lt;" ends as "&lt;", not "<".
     */
    public String formatTextCell(String columnName, String defaultNullValue, int columnIndex)  throws Exception{
        return ( columnName + " == null || " + columnName + ".trim().equals(\"\") ? \"" + defaultNullValue + "\" : "+ columnName + ".replaceAll(\"((?ims)<!--\\\\[if !mso)(.*)\\\\[endif\\\\]-->\", \" \")" + ".replaceAll(\"(?ims)(<!--\\\\[if gte mso)(.*)\\\\[endif\\\\]-->\", \" \")" + ".replaceAll(\"<div>\", \" \")" + ".replaceAll(\"<br />\", \"\\n\")" + ".replaceAll(\"(?ims)\\\\&lt;!--(.*)--\\\\&gt;\" ,\"\")" + ".replaceAll(\"\\\\<.*?\\\\>\",\"\")" + ".replaceAll(\"&quot;\",\"\\\"\")"+ ".replaceAll(\"&nbsp;\",\"\")"+ ".replaceAll(\"&gt;\",\">\")"+".replaceAll(\"&lt;\",\"<\")"+".replaceAll(\"&amp;\",\"&\")");
    }
	/**
	 * A width configured for the column in ReportUtil takes precedence; when it gives null,
	 * defaultWidth is returned unchanged.
	 */
	public int getWidth(String columnName, int defaultWidth) throws Exception{
        Integer customWidth = ReportUtil.getInstance().getCustomSQLColumnWidth(columnName);
        if(customWidth != null){
            defaultWidth = customWidth;
        }
        return defaultWidth;
    }
	
	/**
	 * Light grey cell background; the bottom border color uses the same value.
	 */
	public Color getCellBackgroundColor() throws Exception{
    	return new Color(238,238,238);
	}
	
	public Color getColumnBackgroundColor() throws Exception{
    	return new Color(213,222,238);
	}
	
	/**
	 * The top, bottom, left and right paddings are each 2.
	 */
	public int getTopPadding() throws Exception{
	    return 2;
	}
	
	public int getBottomPadding() throws Exception{
	    return 2;
	}
	
	public int getLeftPadding() throws Exception{
	    return 2;
	}
	
	public int getRightPadding() throws Exception{
	    return 2;
	}
	
	/**
	 * A border value of 0 is returned for every cell.
	 */
	public byte getCellBorder() throws Exception
			{
			    return 0;
			}

	/**
	 * The left, right and top borders are white, while the bottom border uses the cell background
	 * grey, so the bottom edge merges into the cell.
	 */
	public Color getCellRightBorderColor() throws Exception{
	    return new Color(255,255,255);
	}
	
	public Color getCellLeftBorderColor() throws Exception{
	    return new Color(255,255,255);
	}
	
	public Color getCellTopBorderColor() throws Exception{
	    return new Color(255,255,255);
	}
	
	public Color getCellBottomBorderColor() throws Exception{
	    return new Color(238,238,238);
	}
}
