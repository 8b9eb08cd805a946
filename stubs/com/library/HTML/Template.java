// Replaces the maker's com.library.HTML.Template (not served): fills a template text with the
// parameters set by the app, in the tag syntax of HTML::Template:
//   <TMPL_VAR NAME=x>, <TMPL_IF NAME=x>..<TMPL_ELSE>..</TMPL_IF>, <TMPL_UNLESS NAME=x>..</TMPL_UNLESS>,
//   <TMPL_LOOP NAME=x>..</TMPL_LOOP>; also written as <!-- TMPL_VAR NAME=x -->. Tags and names are
// case-insensitive, names may be quoted or given bare (<TMPL_VAR x>). A TMPL_VAR without a value
// gives "". TMPL_IF is true for a set value other than "" and "0", and for a non-empty loop.
// A loop's rows are maps (name -> String or a nested loop); inside a loop a name not in the row
// is looked up outside it.
package com.library.HTML;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Template {

	private static final Pattern TAG = Pattern.compile(
			"<(?:!--\\s*)?(/)?TMPL_(VAR|IF|UNLESS|ELSE|LOOP)\\b\\s*([^>]*?)\\s*(?:--)?>", Pattern.CASE_INSENSITIVE);
	private static final Pattern NAME = Pattern.compile(
			"^(?:NAME\\s*=\\s*)?(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'=]+))", Pattern.CASE_INSENSITIVE);

	private static class Node {
		String type;
		String name;
		List<Object> body = new ArrayList<Object>();
		List<Object> elseBody;
	}

	private final List<Object> root;
	private final Map<String, Object> params = new HashMap<String, Object>();

	/** args: pairs of option name and value; "filecontent" gives the template text. */
	public Template(String[] args) throws IOException {
		String text = null;
		for (int i = 0; i + 1 < args.length; i += 2)
			if ("filecontent".equalsIgnoreCase(args[i]))
				text = args[i + 1];
		if (text == null)
			throw new IOException("Template: no filecontent given");
		Matcher m = TAG.matcher(text);
		List<Node> open = new ArrayList<Node>();
		root = new ArrayList<Object>();
		List<Object> into = root;
		int pos = 0;
		while (m.find()) {
			if (m.start() > pos)
				into.add(text.substring(pos, m.start()));
			pos = m.end();
			String type = m.group(2).toUpperCase(Locale.ROOT);
			Node top = open.isEmpty() ? null : open.get(open.size() - 1);
			if (m.group(1) != null) {
				if (top == null || !top.type.equals(type))
					throw new IllegalStateException("Template: unexpected </TMPL_" + type + ">");
				open.remove(open.size() - 1);
				into = open.isEmpty() ? root : current(open.get(open.size() - 1));
			} else if (type.equals("ELSE")) {
				if (top == null || top.type.equals("LOOP") || top.elseBody != null)
					throw new IllegalStateException("Template: unexpected <TMPL_ELSE>");
				top.elseBody = new ArrayList<Object>();
				into = top.elseBody;
			} else {
				Matcher n = NAME.matcher(m.group(3));
				if (!n.find())
					throw new IllegalStateException("Template: no name in " + m.group());
				Node node = new Node();
				node.type = type;
				node.name = (n.group(1) != null ? n.group(1) : n.group(2) != null ? n.group(2) : n.group(3)).toLowerCase(Locale.ROOT);
				into.add(node);
				if (!type.equals("VAR")) {
					open.add(node);
					into = node.body;
				}
			}
		}
		if (!open.isEmpty())
			throw new IllegalStateException("Template: <TMPL_" + open.get(open.size() - 1).type + "> not closed");
		if (pos < text.length())
			into.add(text.substring(pos));
	}

	private static List<Object> current(Node node) {
		return node.elseBody != null ? node.elseBody : node.body;
	}

	public void setParam(String name, String value) {
		params.put(name.toLowerCase(Locale.ROOT), value);
	}

	public void setParam(String name, int value) {
		setParam(name, String.valueOf(value));
	}

	public void setParam(String name, boolean value) {
		setParam(name, value ? "1" : "0");
	}

	/** A loop: each element is a Map of the row's names to a String or a nested loop (Vector) */
	public void setParam(String name, Vector<?> rows) {
		params.put(name.toLowerCase(Locale.ROOT), rows);
	}

	public String output() {
		StringBuilder out = new StringBuilder();
		List<Map<String, Object>> scopes = new ArrayList<Map<String, Object>>();
		scopes.add(params);
		write(root, scopes, out);
		return out.toString();
	}

	private static Object lookup(List<Map<String, Object>> scopes, String name) {
		for (int i = scopes.size() - 1; i >= 0; i--)
			for (Map.Entry<String, Object> e : scopes.get(i).entrySet())
				if (name.equalsIgnoreCase(String.valueOf(e.getKey())) && e.getValue() != null)
					return e.getValue();
		return null;
	}

	@SuppressWarnings("unchecked")
	private static void write(List<Object> parts, List<Map<String, Object>> scopes, StringBuilder out) {
		for (Object part : parts) {
			if (part instanceof String) {
				out.append((String) part);
				continue;
			}
			Node node = (Node) part;
			Object value = lookup(scopes, node.name);
			if (node.type.equals("VAR")) {
				if (value != null && !(value instanceof List))
					out.append(value);
			} else if (node.type.equals("LOOP")) {
				if (value instanceof List)
					for (Object row : (List<Object>) value) {
						scopes.add(row instanceof Map ? (Map<String, Object>) row : new HashMap<String, Object>());
						write(node.body, scopes, out);
						scopes.remove(scopes.size() - 1);
					}
			} else {
				boolean isTrue = value instanceof List ? !((List<?>) value).isEmpty()
						: value != null && !"".equals(value.toString()) && !"0".equals(value.toString());
				List<Object> branch = isTrue == node.type.equals("IF") ? node.body : node.elseBody;
				if (branch != null)
					write(branch, scopes, out);
			}
		}
	}
}
