package com.adventnet.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.calvodex.servicedesk.utils.RowMap;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import net.sf.jasperreports.charts.design.JRDesignCategoryDataset;
import net.sf.jasperreports.charts.design.JRDesignCategorySeries;
import net.sf.jasperreports.charts.design.JRDesignPieDataset;
import net.sf.jasperreports.engine.JRChart;
import net.sf.jasperreports.engine.JRLineBox;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignChart;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JRDesignQuery;
import net.sf.jasperreports.engine.design.JRDesignSection;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.export.HtmlExporter;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRXmlExporter;
import net.sf.jasperreports.engine.export.ooxml.JRXlsxExporter;
import net.sf.jasperreports.engine.type.ModeEnum;
import net.sf.jasperreports.engine.type.TextAdjustEnum;
import net.sf.jasperreports.engine.type.WhenNoDataTypeEnum;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.engine.util.JRSaver;
import net.sf.jasperreports.export.Exporter;
import net.sf.jasperreports.export.ExporterOutput;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleHtmlExporterOutput;
import net.sf.jasperreports.export.SimpleHtmlReportConfiguration;
import net.sf.jasperreports.export.SimpleOutputStreamExporterOutput;
import net.sf.jasperreports.export.SimpleWriterExporterOutput;
import net.sf.jasperreports.export.SimpleXmlExporterOutput;

/**
 * Builds, runs and pages a user's reports with JasperReports: a report design of the SQL's
 * columns, whose cells are DefaultReportCustomizer's expression text, is compiled (a saved
 * report's is kept as reports/<userId>/<reportId>.jasper under the server home), filled from the
 * SQL on a read-only connection and kept for paging, export and charts.
 */
public class CoreReportDesigner {

	/** Export formats and their content types. */
	public static final Map<String, String> EXPORT_TYPES = Map.of("PDF", "application/pdf", "CSV", "text/csv", "HTML", "text/html", "XML", "text/xml",
			"XLSX", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
	private static final Set<String> FIELD_CLASSES = Set.of("java.lang.Integer", "java.lang.Short", "java.lang.Long", "java.math.BigDecimal", "java.lang.Double",
			"java.lang.Float", "java.lang.Boolean", "java.sql.Timestamp", "java.sql.Date", "java.sql.Time");
	private static final Pattern TIME_SPENT = Pattern.compile("(?i)time.?(spent|taken)"), SIZE = Pattern.compile("(?i)size|memory");
	private static final ThreadLocal<Integer> PAGES = new ThreadLocal<>();

	protected Long userId, reportId, moduleId;
	protected String reportType, reportTitle, query;
	protected boolean retainDateFormat;
	private String filledSql;
	private JasperPrint print;

	public CoreReportDesigner() {
	}

	public CoreReportDesigner(Long userId) {
		this.userId = userId;
	}

	public void setUserID(Long userId) {
		this.userId = userId;
	}

	public String getReportType() {
		return reportType;
	}

	public void setReportType(String reportType) {
		this.reportType = reportType;
	}

	public String getReportTitle() {
		return reportTitle;
	}

	public Long getModuleID() {
		return moduleId;
	}

	public void setRetainDateFormat(boolean retain) {
		retainDateFormat = retain;
	}

	/**
	 * Pages of the report last generated in this thread.
	 */
	public static Object getQNumberOfPages() {
		return PAGES.get();
	}

	/**
	 * Loads a saved SQL query report (CustomReport_SQLQuery); its query becomes the editor's
	 * (property "<userId>_qreport_query").
	 */
	public void editQReport(Long reportId, Locale locale) throws Exception {
		RowMap<String, Object> report = ReportDataUtil.getInstance().getReports().get(reportId);
		Object sql = DBUtilities.getInstance().getResultObject("CustomReport_SQLQuery", new Criteria(Column.getColumn("CustomReport_SQLQuery", "REPORTID"), reportId, 0), "QUERYTEXT");
		if (report == null || sql == null) {
			throw new ReportException("There is no SQL query report " + reportId, null);
		}
		this.reportId = reportId;
		reportTitle = report.getString("REPORT_NAME");
		moduleId = report.getLong("MODULE_ID");
		query = (String) sql;
		ReportUtil.getInstance().setUserReportProperties(userId + "_qreport_query", query);
	}

	public void fetchAllData(Long reportId, Locale locale, HttpServletRequest req) throws Exception {
		if (reportId != null) {
			editQReport(reportId, locale);
		}
	}

	/**
	 * "report_query": the SQL of the report.
	 */
	public Map getQuery(Locale locale, boolean a, boolean b, boolean c, boolean d, boolean e) throws Exception {
		return Map.of("report_query", query);
	}

	/**
	 * Runs the query of the request (an unsaved report), else the loaded report's, with its date
	 * placeholders replaced (ReportUtil.replaceDate); the query as given is kept as
	 * "<userId>showQuerySQL_query". Returns the first page.
	 */
	public Object generateSQLReport(HttpServletRequest req, String title, boolean useCompiled, Properties prop) throws Exception {
		if (req.getParameter("query") != null) {
			query = req.getParameter("query");
			reportId = null;
			moduleId = null;
		}
		reportTitle = title;
		ReportUtil rutil = ReportUtil.getInstance();
		rutil.setUserReportProperties(userId + "showQuerySQL_query", query);
		return generateReport(title, rutil.replaceDate(query, rutil, userId), useCompiled, prop);
	}

	/**
	 * Fills the report of the SQL and returns its first page (all pages with EXPORT_ALL_PAGES).
	 * useCompiled: take the kept compiled report of the saved report when there is one. prop: the
	 * report settings (ReportUtil.getProperties).
	 */
	public Object generateReport(String title, String sql, boolean useCompiled, Properties prop) throws Exception {
		File kept = reportId == null ? null : new File(SDDataManager.getInstance().getRootDir() + "reports" + File.separator + userId + File.separator + reportId + ".jasper");
		try (Connection connection = openConnection()) {
			JasperReport report;
			if (useCompiled && kept != null && kept.exists()) {
				report = (JasperReport) JRLoader.loadObject(kept);
			} else {
				report = JasperCompileManager.compileReport(getDesign(title, describe(connection, sql), prop));
				if (kept != null) {
					kept.getParentFile().mkdirs();
					JRSaver.saveObject(report, kept);
				}
			}
			print = JasperFillManager.fillReport(report, new HashMap<>(Map.of("REPORT_SQL", sql)), connection);
		}
		filledSql = sql;
		PAGES.set(print.getPages().size());
		return getPage(null, prop);
	}

	/**
	 * The page PAGE_INDEX (default 0) of the report last generated, or all pages with
	 * EXPORT_ALL_PAGES "true", as HTML.
	 */
	public Object getPage(HttpServletRequest req, Properties prop) throws Exception {
		return html(getJasperPrint(), "true".equals(prop.getProperty("EXPORT_ALL_PAGES")) ? null : Integer.valueOf(prop.getProperty("PAGE_INDEX", "0")));
	}

	/**
	 * Saves the report being designed: returns its rows, CustomReport_Details with the new REPORTID.
	 */
	public DataObject saveReport(HttpServletRequest req) throws Exception {
		throw new UnsupportedOperationException("issue 6");
	}

	public JasperPrint getJasperPrint() throws Exception {
		if (print == null) {
			throw new ReportException("No report has been generated", null);
		}
		return print;
	}

	/**
	 * The report last generated as a file of the format (a key of EXPORT_TYPES).
	 */
	public byte[] export(String format) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Exporter exporter;
		ExporterOutput output = new SimpleOutputStreamExporterOutput(out);
		switch (format) {
		case "PDF" -> exporter = new JRPdfExporter();
		case "XLSX" -> exporter = new JRXlsxExporter();
		case "CSV" -> {
			exporter = new JRCsvExporter();
			output = new SimpleWriterExporterOutput(out);
		}
		case "HTML" -> {
			exporter = new HtmlExporter();
			output = new SimpleHtmlExporterOutput(out);
		}
		case "XML" -> {
			exporter = new JRXmlExporter();
			output = new SimpleXmlExporterOutput(out);
		}
		default -> throw new ReportException("Export not supported: " + format, null);
		}
		exporter.setExporterInput(new SimpleExporterInput(getJasperPrint()));
		exporter.setExporterOutput(output);
		exporter.exportReport();
		return out.toByteArray();
	}

	/**
	 * A chart ("pie", else bar) of the report last generated, as HTML: the first column's values
	 * against the first column of numbers after it.
	 */
	public Object generateChart(String chartType) throws Exception {
		getJasperPrint();
		try (Connection connection = openConnection()) {
			ResultSetMetaData md = describe(connection, filledSql);
			JasperDesign design = newDesign(reportTitle, md, new Properties());
			int value = 2;
			while (value <= md.getColumnCount() && !Number.class.isAssignableFrom(Class.forName(md.getColumnClassName(value)))) {
				value++;
			}
			if (value > md.getColumnCount()) {
				throw new ReportException("A chart needs a column of numbers after the first column", null);
			}
			JRDesignChart chart = new JRDesignChart(design, "pie".equals(chartType) ? JRChart.CHART_TYPE_PIE : JRChart.CHART_TYPE_BAR);
			chart.setWidth(design.getColumnWidth());
			chart.setHeight(300);
			JRDesignExpression key = new JRDesignExpression("String.valueOf($F{COLUMN_1})"), number = new JRDesignExpression("$F{COLUMN_" + value + "}");
			if (chart.getDataset() instanceof JRDesignPieDataset) {
				((JRDesignPieDataset) chart.getDataset()).setKeyExpression(key);
				((JRDesignPieDataset) chart.getDataset()).setValueExpression(number);
			} else {
				JRDesignCategorySeries series = new JRDesignCategorySeries();
				series.setSeriesExpression(new JRDesignExpression("\"" + md.getColumnLabel(value).replaceAll("[\"\\\\]", "") + "\""));
				series.setCategoryExpression(key);
				series.setValueExpression(number);
				((JRDesignCategoryDataset) chart.getDataset()).addCategorySeries(series);
			}
			JRDesignBand summary = new JRDesignBand();
			summary.setHeight(300);
			summary.addElement(chart);
			design.setSummary(summary);
			return html(JasperFillManager.fillReport(JasperCompileManager.compileReport(design), new HashMap<>(Map.of("REPORT_SQL", filledSql)), connection), null);
		}
	}

	/**
	 * The table of the SQL's columns: a header cell with each column's label and a detail cell
	 * with DefaultReportCustomizer's expression for its type (getCellExpression).
	 */
	protected JasperDesign getDesign(String title, ResultSetMetaData md, Properties prop) throws Exception {
		JasperDesign design = newDesign(title, md, prop);
		DefaultReportCustomizer customizer = getCustomizer();
		int height = Integer.parseInt(prop.getProperty("CELLHEIGHT", "20")), x = 0;
		JRDesignBand header = new JRDesignBand(), detail = new JRDesignBand();
		header.setHeight(height);
		detail.setHeight(height);
		for (int i = 1; i <= md.getColumnCount(); i++) {
			String label = md.getColumnLabel(i);
			int width = customizer.getWidth(label, Integer.parseInt(prop.getProperty("CELLWIDTH", "100")));
			JRDesignTextField head = cell(design, x, width, height, customizer.getColumnBackgroundColor(), customizer, "\"" + label.replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
			head.setBold(true);
			header.addElement(head);
			detail.addElement(cell(design, x, width, height, customizer.getCellBackgroundColor(), customizer,
					getCellExpression(customizer, "$F{COLUMN_" + i + "}", label, md.getColumnClassName(i), md.getColumnTypeName(i), i, prop)));
			x += width;
		}
		design.setPageWidth(Math.max(design.getPageWidth(), x + 40));
		design.setColumnWidth(design.getPageWidth() - 40);
		design.setColumnHeader(header);
		((JRDesignSection) design.getDetailSection()).addBand(detail);
		return design;
	}

	/**
	 * A cell by the column's class (date, number, time spent or size by its label, text).
	 */
	protected String getCellExpression(DefaultReportCustomizer customizer, String field, String label, String className, String typeName, int index, Properties prop) throws Exception {
		String nullValue = prop.getProperty("REPLACENULLAS", "");
		switch (className) {
		case "java.sql.Timestamp", "java.sql.Date", "java.sql.Time":
			String format = prop.getProperty("DATEFORMAT", "MMM d, yyyy") + ("java.sql.Date".equals(className) ? "" : " " + ServiceDeskUtil.getDefaultTimeFormat());
			return customizer.formatDateCell("(" + field + " == null ? null : " + field + ".getTime())", nullValue, format, index);
		case "java.lang.Integer", "java.lang.Short":
			return customizer.formatIntegerCell(field, index);
		case "java.math.BigDecimal":
			return customizer.formatBigDecimalCell(field, index);
		case "java.lang.Double", "java.lang.Float":
			return DefaultReportCustomizer.formatDoubleCell(field, index);
		case "java.lang.Boolean":
			return customizer.formatBooleanCell(field, index);
		case "java.lang.Long":
			return TIME_SPENT.matcher(label).find() ? customizer.formatTimeCell(field, index)
					: SIZE.matcher(label).find() ? customizer.formatMemoryCell(field, nullValue) : customizer.formatLongCell(field, index);
		default:
			return "text".equals(typeName) ? customizer.formatTextCell(field, nullValue, index) : customizer.formatStringCell(field, nullValue, index);
		}
	}

	protected DefaultReportCustomizer getCustomizer() {
		return new DefaultReportCustomizer();
	}

	/**
	 * A connection on which nothing can be written, for the reports' SQL.
	 */
	public static Connection openConnection() throws Exception {
		Connection connection = DBUtilities.getInstance().getConnection("Reports");
		connection.setAutoCommit(false);
		connection.setReadOnly(true);
		return connection;
	}

	/**
	 * The columns the SQL selects, without running it.
	 */
	public static ResultSetMetaData describe(Connection connection, String sql) throws Exception {
		ResultSetMetaData md = connection.prepareStatement(sql).getMetaData();
		if (md == null || md.getColumnCount() == 0) {
			throw new SQLException("The query selects no columns");
		}
		return md;
	}

	/**
	 * An A4 report (555 wide inside the margins) of the SQL (parameter REPORT_SQL) with a field
	 * COLUMN_<i> per column and the title, unless the settings remove it.
	 */
	private static JasperDesign newDesign(String title, ResultSetMetaData md, Properties prop) throws Exception {
		JasperDesign design = new JasperDesign();
		design.setName("report");
		design.setWhenNoDataType(WhenNoDataTypeEnum.ALL_SECTIONS_NO_DETAIL);
		JRDesignParameter parameter = new JRDesignParameter();
		parameter.setName("REPORT_SQL");
		parameter.setValueClass(String.class);
		design.addParameter(parameter);
		JRDesignQuery query = new JRDesignQuery();
		query.setText("$P!{REPORT_SQL}");
		design.setQuery(query);
		for (int i = 1; i <= md.getColumnCount(); i++) {
			JRDesignField field = new JRDesignField();
			field.setName("COLUMN_" + i);
			field.setValueClassName(FIELD_CLASSES.contains(md.getColumnClassName(i)) ? md.getColumnClassName(i) : "java.lang.String");
			design.addField(field);
		}
		if (title != null && !"true".equals(prop.getProperty("REMOVETITLE"))) {
			JRDesignBand band = new JRDesignBand();
			band.setHeight(30);
			JRDesignStaticText text = new JRDesignStaticText(design);
			text.setWidth(555);
			text.setHeight(24);
			text.setText(title);
			text.setBold(true);
			text.setFontSize(14f);
			band.addElement(text);
			design.setTitle(band);
		}
		return design;
	}

	private static JRDesignTextField cell(JasperDesign design, int x, int width, int height, Color background, DefaultReportCustomizer customizer, String expression) throws Exception {
		JRDesignTextField cell = new JRDesignTextField(design);
		cell.setX(x);
		cell.setWidth(width);
		cell.setHeight(height);
		cell.setMode(ModeEnum.OPAQUE);
		cell.setBackcolor(background);
		cell.setExpression(new JRDesignExpression(expression));
		cell.setBlankWhenNull(true);
		cell.setTextAdjust(TextAdjustEnum.STRETCH_HEIGHT);
		JRLineBox box = cell.getLineBox();
		box.setTopPadding(customizer.getTopPadding());
		box.setBottomPadding(customizer.getBottomPadding());
		box.setLeftPadding(customizer.getLeftPadding());
		box.setRightPadding(customizer.getRightPadding());
		return cell;
	}

	private static String html(JasperPrint print, Integer pageIndex) throws Exception {
		StringWriter out = new StringWriter();
		HtmlExporter exporter = new HtmlExporter();
		SimpleHtmlReportConfiguration configuration = new SimpleHtmlReportConfiguration();
		configuration.setPageIndex(pageIndex);
		configuration.setEmbedImage(true);
		exporter.setConfiguration(configuration);
		exporter.setExporterInput(new SimpleExporterInput(print));
		exporter.setExporterOutput(new SimpleHtmlExporterOutput(out));
		exporter.exportReport();
		return out.toString();
	}
}
