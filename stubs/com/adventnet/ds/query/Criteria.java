// Stand-in for the outside persistence framework: a WHERE condition (0 =, 1 <>, 2 LIKE, 3 NOT LIKE, 4 >=, 5 >, 6 <=, 7 <, 8 IN, 9 NOT IN; * is the LIKE wildcard).
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.StringJoiner;
import java.util.regex.Pattern;

public class Criteria {
	private static final String[] ORDER = {" >= ", " > ", " <= ", " < "};
	private Column column;
	private Object value;
	private int comparator;
	private boolean caseSensitive = true;
	private String operator;
	private Criteria left;
	private Criteria right;

	public Criteria(Column column, Object value, int comparator) {
		this(column, value, comparator, true);
	}

	public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
		if (comparator < 0 || comparator > 9) {
			throw new IllegalArgumentException("Unsupported comparator " + comparator);
		}
		this.column = column;
		this.value = value;
		this.comparator = comparator;
		this.caseSensitive = caseSensitive;
	}

	private Criteria(String operator, Criteria left, Criteria right) {
		this.operator = operator;
		this.left = left;
		this.right = right;
	}

	public Criteria and(Criteria c) {
		return c == null ? this : new Criteria("AND", this, c);
	}

	public Criteria and(Column column, Object value, int comparator) {
		return and(new Criteria(column, value, comparator));
	}

	public Criteria or(Criteria c) {
		return c == null ? this : new Criteria("OR", this, c);
	}

	public Criteria or(Column column, Object value, int comparator) {
		return or(new Criteria(column, value, comparator));
	}

	/** The column of this condition (of its first part when combined). */
	public Column getColumn() {
		return operator == null ? column : left.getColumn();
	}

	/** SQL text; values go to params as ? (SQL literals when params is null). */
	public String toSQL(List<Object> params) {
		if (operator != null) {
			String l = left.toSQL(params);
			return "(" + l + " " + operator + " " + right.toSQL(params) + ")";
		}
		String col = column.expr();
		if (comparator == 2 || comparator == 3 || !caseSensitive) {
			col = "CAST(" + col + " AS TEXT)";
		}
		if (!caseSensitive) {
			col = "LOWER(" + col + ")";
		}
		switch (comparator) {
		case 0:
		case 1:
			if (value == null) {
				return col + (comparator == 0 ? " IS NULL" : " IS NOT NULL");
			}
			return col + (comparator == 0 ? " = " : " <> ") + value(params, value);
		case 2:
		case 3:
			String like = text(value).replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_").replace('*', '%');
			return col + (comparator == 2 ? " LIKE " : " NOT LIKE ") + value(params, like);
		case 4:
		case 5:
		case 6:
		case 7:
			return col + ORDER[comparator - 4] + value(params, value);
		default:
			String in = comparator == 8 ? " IN (" : " NOT IN (";
			if (value instanceof DerivedColumn) {
				return column.expr() + in + ((SelectQueryImpl) ((DerivedColumn) value).query).toSQL(params, null) + ")";
			}
			List<Object> values = values(value);
			if (values.isEmpty()) {
				return comparator == 8 ? "1=0" : "1=1";
			}
			StringJoiner j = new StringJoiner(", ", col + in, ")");
			for (Object v : values) {
				j.add(value(params, v));
			}
			return j.toString();
		}
	}

	private String value(List<Object> params, Object v) {
		String p = param(params, v);
		return caseSensitive ? p : "LOWER(" + p + ")";
	}

	static String param(List<Object> params, Object v) {
		if (params != null) {
			params.add(v);
			return "?";
		}
		return v == null ? "NULL" : "'" + text(v).replace("'", "''") + "'";
	}

	/** Evaluates this condition against a row in memory (columns matched by name). */
	public boolean matches(Row row) {
		if (operator != null) {
			return "AND".equals(operator) ? left.matches(row) && right.matches(row) : left.matches(row) || right.matches(row);
		}
		Object v = row.get(column.getColumnName());
		switch (comparator) {
		case 0:
			return value == null ? v == null : v != null && same(v, value);
		case 1:
			return value == null ? v != null : v != null && !same(v, value);
		case 2:
		case 3:
			StringJoiner regex = new StringJoiner(".*");
			for (String part : text(value).split("\\*", -1)) {
				regex.add(Pattern.quote(part));
			}
			int flags = Pattern.DOTALL | (caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
			return v != null && Pattern.compile(regex.toString(), flags).matcher(text(v)).matches() == (comparator == 2);
		case 4:
		case 5:
		case 6:
		case 7:
			int c = v == null ? 0 : v instanceof Number ? new BigDecimal(text(v)).compareTo(new BigDecimal(text(value))) : text(v).compareTo(text(value));
			return v != null && (comparator == 4 ? c >= 0 : comparator == 5 ? c > 0 : comparator == 6 ? c <= 0 : c < 0);
		default:
			if (value instanceof DerivedColumn) {
				throw new UnsupportedOperationException("A sub-query criteria cannot be evaluated in memory");
			}
			List<Object> values = values(value);
			if (values.isEmpty() || v == null) {
				return values.isEmpty() && comparator == 9;
			}
			return values.stream().anyMatch(x -> x != null && same(v, x)) == (comparator == 8);
		}
	}

	private boolean same(Object a, Object b) {
		if (a.equals(b)) {
			return true;
		}
		if (a instanceof Number || b instanceof Number) {
			try {
				return new BigDecimal(text(a)).compareTo(new BigDecimal(text(b))) == 0;
			} catch (NumberFormatException e) {
				return false;
			}
		}
		return caseSensitive ? text(a).equals(text(b)) : text(a).equalsIgnoreCase(text(b));
	}

	private static List<Object> values(Object v) {
		List<Object> list = new ArrayList<>();
		if (v instanceof Collection) {
			list.addAll((Collection<?>) v);
		} else if (v != null && v.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(v); i++) {
				list.add(Array.get(v, i));
			}
		} else if (v != null) {
			list.add(v);
		}
		return list;
	}

	static String text(Object v) {
		if (v != null && v.getClass() == java.util.Date.class) {
			return new Timestamp(((java.util.Date) v).getTime()).toString();
		}
		return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : String.valueOf(v);
	}

	@Override
	public String toString() {
		return toSQL(null);
	}
}
