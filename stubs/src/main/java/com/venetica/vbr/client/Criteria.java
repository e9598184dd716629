/*
 * Stand-in for the content integrator client (com.venetica.vbr), which no public registry serves:
 * the selection criteria of a query, read from expressions such as
 * "(Author = 'Ann' OR Pages >= '3') AND NOT Title LIKE 'Re*'" (operators = != <> < > <= >= LIKE,
 * LIKE with * or % for any text and ? or _ for one character; ITEMID is the item's path).
 * A property with several values matches when one of them does.
 */
package com.venetica.vbr.client;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

abstract class Criteria {

	private static final Pattern TOKEN = Pattern.compile("\\s*('(?:[^']|'')*'|<=|>=|<>|!=|[()=<>]|[^\\s()=<>!']+)"); //$NON-NLS-1$

	abstract boolean matches(Content content);

	/** @return null for no criteria (null, blank or "()") */
	static Criteria parse(String text) throws QueryExpressionException {
		if (text == null || text.replaceAll("[\\s()]", "").length() == 0) { //$NON-NLS-1$ //$NON-NLS-2$
			return null;
		}
		List<String> tokens = new ArrayList<String>();
		Matcher m = TOKEN.matcher(text);
		int end = 0;
		while (m.find() && m.start() == end) {
			tokens.add(m.group(1));
			end = m.end();
		}
		if (text.substring(end).trim().length() > 0) {
			throw new QueryExpressionException("Cannot read the criteria at: " + text.substring(end)); //$NON-NLS-1$
		}
		int[] pos = { 0 };
		Criteria c = or(tokens, pos, text);
		if (pos[0] != tokens.size()) {
			throw new QueryExpressionException("Unexpected " + tokens.get(pos[0]) + " in the criteria: " + text); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return c;
	}

	private static Criteria or(List<String> t, int[] pos, String text) throws QueryExpressionException {
		Criteria left = and(t, pos, text);
		while (pos[0] < t.size() && "OR".equalsIgnoreCase(t.get(pos[0]))) { //$NON-NLS-1$
			pos[0]++;
			final Criteria a = left, b = and(t, pos, text);
			left = new Criteria() {
				boolean matches(Content c) {
					return a.matches(c) || b.matches(c);
				}
			};
		}
		return left;
	}

	private static Criteria and(List<String> t, int[] pos, String text) throws QueryExpressionException {
		Criteria left = not(t, pos, text);
		while (pos[0] < t.size() && "AND".equalsIgnoreCase(t.get(pos[0]))) { //$NON-NLS-1$
			pos[0]++;
			final Criteria a = left, b = not(t, pos, text);
			left = new Criteria() {
				boolean matches(Content c) {
					return a.matches(c) && b.matches(c);
				}
			};
		}
		return left;
	}

	private static Criteria not(List<String> t, int[] pos, String text) throws QueryExpressionException {
		if (pos[0] < t.size() && "NOT".equalsIgnoreCase(t.get(pos[0]))) { //$NON-NLS-1$
			pos[0]++;
			final Criteria a = not(t, pos, text);
			return new Criteria() {
				boolean matches(Content c) {
					return !a.matches(c);
				}
			};
		}
		if (pos[0] < t.size() && "(".equals(t.get(pos[0]))) { //$NON-NLS-1$
			pos[0]++;
			Criteria a = or(t, pos, text);
			expect(t, pos, ")", text); //$NON-NLS-1$
			return a;
		}
		if (pos[0] + 3 > t.size()) {
			throw new QueryExpressionException("The criteria end too soon: " + text); //$NON-NLS-1$
		}
		final String name = t.get(pos[0]++), op = t.get(pos[0]++).toUpperCase(), raw = t.get(pos[0]++);
		if (!op.matches("=|!=|<>|<|>|<=|>=|LIKE")) { //$NON-NLS-1$
			throw new QueryExpressionException("Unknown operator " + op + " in the criteria: " + text); //$NON-NLS-1$ //$NON-NLS-2$
		}
		final String value = raw.startsWith("'") ? raw.substring(1, raw.length() - 1).replace("''", "'") : raw; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		final Pattern like = Pattern.compile(Pattern.quote(value).replaceAll("[*%]", "\\\\E.*\\\\Q").replaceAll("[?_]", "\\\\E.\\\\Q"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				Pattern.DOTALL);
		return new Criteria() {
			boolean matches(Content c) {
				Property p = c.getPropertyByName(name);
				String[] values = "ITEMID".equalsIgnoreCase(name) ? new String[] { c.getContentID() } //$NON-NLS-1$
						: p != null ? p.getValues() : new String[0];
				for (String v : values) {
					int cmp = compare(v, value);
					if ("LIKE".equals(op) ? like.matcher(v).matches() //$NON-NLS-1$
							: "=".equals(op) ? cmp == 0 : "<".equals(op) ? cmp < 0 : ">".equals(op) ? cmp > 0 //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
									: "<=".equals(op) ? cmp <= 0 : ">=".equals(op) ? cmp >= 0 : cmp != 0) { //$NON-NLS-1$ //$NON-NLS-2$
						return true;
					}
				}
				return false;
			}
		};
	}

	private static void expect(List<String> t, int[] pos, String token, String text) throws QueryExpressionException {
		if (pos[0] >= t.size() || !token.equals(t.get(pos[0]))) {
			throw new QueryExpressionException("Missing " + token + " in the criteria: " + text); //$NON-NLS-1$ //$NON-NLS-2$
		}
		pos[0]++;
	}

	/** Numbers by value, other text as text. */
	static int compare(String a, String b) {
		try {
			return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
		} catch (NumberFormatException e) {
			return a.compareTo(b);
		}
	}
}
