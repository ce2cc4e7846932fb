package com.talnora.android.followme.Template;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Block template: blocks are marked <!-- BEGIN: name --> ... <!-- END: name -->, variables
 * {NAME}. parse("main.a.b") renders block b with the current variables and appends the result to
 * b's output; rendering a block puts each child block's output at the child's place and empties
 * the child. So inner blocks are parsed before their parents. out() gives the page: main's output
 * together with any text around it (e.g. a theme header and footer).
 */
public class Template {
	private static final Pattern TAG = Pattern.compile("<!--\\s*(BEGIN|END)\\s*:\\s*([\\w-]+)\\s*-->");
	private static final Pattern VARIABLE = Pattern.compile("\\{([A-Z_][A-Z0-9_]*)\\}");

	private static class Block {
		final List<Object> parts = new ArrayList<Object>();
		final StringBuilder output = new StringBuilder();
	}

	private final Block root = new Block();
	private final Map<String, Block> blocks = new HashMap<String, Block>();
	private final Map<String, String> variables = new HashMap<String, String>();

	public Template(String source) {
		Deque<Block> openBlocks = new ArrayDeque<Block>();
		Deque<String> openPaths = new ArrayDeque<String>();
		Block current = root;
		String path = "";
		Matcher m = TAG.matcher(source);
		int pos = 0;
		while (m.find()) {
			current.parts.add(source.substring(pos, m.start()));
			pos = m.end();
			if ("BEGIN".equals(m.group(1))) {
				Block child = new Block();
				current.parts.add(child);
				openBlocks.push(current);
				openPaths.push(path);
				path = path.length() == 0 ? m.group(2) : path + "." + m.group(2);
				blocks.put(path, child);
				current = child;
			} else if (!openBlocks.isEmpty()) {
				current = openBlocks.pop();
				path = openPaths.pop();
			}
		}
		current.parts.add(source.substring(pos));
	}

	public void assign(String name, String value) {
		variables.put(name, value);
	}

	/** Renders the block at the dotted path (e.g. "main.content"); an unknown path does nothing. */
	public void parse(String blockPath) {
		Block block = blocks.get(blockPath);
		if (block != null) {
			block.output.append(render(block, true));
		}
	}

	public String out() {
		return render(root, false);
	}

	private String render(Block block, boolean resetChildren) {
		StringBuffer sb = new StringBuffer();
		for (Object part : block.parts) {
			if (part instanceof Block) {
				Block child = (Block) part;
				sb.append(child.output);
				if (resetChildren) {
					child.output.setLength(0);
				}
			} else {
				Matcher m = VARIABLE.matcher((String) part);
				while (m.find()) {
					String value = variables.get(m.group(1));
					m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? "" : value));
				}
				m.appendTail(sb);
			}
		}
		return sb.toString();
	}
}
