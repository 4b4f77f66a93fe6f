/*
 * Part of a small working replacement for the app's HTTP server, which can't be had.
 * The in-memory store: users and their cards, passwords, sessions, auth codes, contact edges,
 * pending exchange requests, messages, uploaded files, logs, and the XML helpers the replies use.
 */
package server;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Store {
	static final String[] CARD = { "u_name", "u_mobile", "u_company", "u_position", "u_email", "u_address",
			"u_avatar", "u_fixline", "u_fax", "u_qq", "u_msn", "u_weibo", "u_signature", "u_web", "u_tag",
			"u_business" };
	/** Fields left empty for a viewer who may not see the card's contact details. */
	static final String[] PRIVATE = { "u_mobile", "u_email", "u_address", "u_fixline", "u_fax", "u_qq",
			"u_msn", "u_weibo", "u_web" };

	static class User {
		int uid;
		Map<String, String> card = new LinkedHashMap<String, String>();
		String password = "", msi = "", weiboName = "", weiboAuth = "", device = "";
		boolean registered, visible = true, smsrec = true, isopen = false;
		long created;
	}

	static class Edge {
		String nick = "", notes = "", group = "";
		boolean isprivate;
		int pb = 1; // 1 one-way or not yet agreed, 0 mutual
	}

	static class Msg {
		long id, ctime, rtime;
		int from, to;
		String body;
		boolean read, delFrom, delTo;
	}

	static class Code {
		String code;
		int seq, uid;
	}

	final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	final Map<Integer, Map<Integer, Edge>> edges = new HashMap<Integer, Map<Integer, Edge>>();
	final Map<String, String> pending = new HashMap<String, String>(); // "from:to" -> ps
	final List<Msg> msgs = new ArrayList<Msg>();
	final Map<String, Code> codes = new HashMap<String, Code>(); // normalised phone -> code
	final Map<String, String> sms = new HashMap<String, String>(); // normalised phone -> last text
	final Map<String, Integer> sessions = new HashMap<String, Integer>();
	final Map<String, byte[]> files = new HashMap<String, byte[]>();
	final List<String> feedback = new ArrayList<String>();
	final List<String> crashes = new ArrayList<String>();
	Map<String, String> apk; // apk_name, apk_ver, apk_size, apk_intro, apk_url, apk_icon; null = none
	final SecureRandom random = new SecureRandom();
	int nextUid = 10001, nextSeq = 1;
	long nextMsgId = 1, lastTime;

	/** Unique, increasing milliseconds, close to real time. */
	long now() {
		long t = System.currentTimeMillis();
		lastTime = t > lastTime ? t : lastTime + 1;
		return lastTime;
	}

	User newUser(String mobile) {
		User u = new User();
		u.uid = nextUid++;
		for (String f : CARD) {
			u.card.put(f, "");
		}
		u.card.put("u_mobile", mobile);
		u.created = now();
		users.put(u.uid, u);
		return u;
	}

	User user(String uid) {
		try {
			return users.get(Integer.valueOf(uid.trim()));
		} catch (Exception e) {
			return null;
		}
	}

	User byMobile(String phone) {
		String n = norm(phone);
		if (n.length() == 0) {
			return null;
		}
		for (User u : users.values()) {
			if (n.equals(norm(u.card.get("u_mobile")))) {
				return u;
			}
		}
		return null;
	}

	/** Digits only, without a leading 86 country code. */
	static String norm(String phone) {
		if (phone == null) {
			return "";
		}
		String d = phone.replaceAll("[^0-9]", "");
		return d.startsWith("86") && d.length() > 11 ? d.substring(2) : d;
	}

	Map<Integer, Edge> edgesOf(int uid) {
		Map<Integer, Edge> m = edges.get(uid);
		if (m == null) {
			m = new LinkedHashMap<Integer, Edge>();
			edges.put(uid, m);
		}
		return m;
	}

	Edge edge(int owner, int friend) {
		return edgesOf(owner).get(friend);
	}

	Edge addEdge(int owner, int friend, int pb) {
		Edge e = edge(owner, friend);
		if (e == null) {
			e = new Edge();
			e.pb = pb;
			edgesOf(owner).put(friend, e);
		} else if (pb == 0) {
			e.pb = 0;
		}
		return e;
	}

	boolean mutual(int a, int b) {
		Edge x = edge(a, b), y = edge(b, a);
		return x != null && y != null && x.pb == 0 && y.pb == 0;
	}

	int count(User u) {
		return edgesOf(u.uid).size();
	}

	String issueCode(String phone, int uid) {
		Code c = new Code();
		c.code = String.format("%04d", random.nextInt(10000));
		c.seq = nextSeq++;
		c.uid = uid;
		codes.put(norm(phone), c);
		sendSms(phone, "Your number is " + phone + ", verification code " + c.code + " (#" + c.seq + ")");
		return c.code;
	}

	/** The real server texts the phone; this one keeps the text and logs it. */
	void sendSms(String phone, String text) {
		sms.put(norm(phone), text);
		System.out.println("[server] SMS to " + phone + ": " + text);
	}

	Msg addMsg(int from, int to, String body) {
		Msg m = new Msg();
		m.id = nextMsgId++;
		m.from = from;
		m.to = to;
		m.body = body;
		m.ctime = now();
		msgs.add(m);
		return m;
	}

	/** A system message from peer 0; parts are "text" or a uid as Integer (a link). */
	void sysMsg(int to, String type, String ps, Boolean action, Object... parts) {
		StringBuilder sb = new StringBuilder("<sys_msg><type>").append(type).append("</type>");
		for (Object p : parts) {
			if (p instanceof Integer) {
				User u = users.get(p);
				sb.append("<a link=\"uid://").append(p).append("\">")
						.append(esc(u == null ? String.valueOf(p) : u.card.get("u_name"))).append("</a>");
			} else {
				sb.append("<text>").append(esc((String) p)).append("</text>");
			}
		}
		if (ps != null) {
			sb.append("<ps>").append(esc(ps)).append("</ps>");
		}
		if (action != null) {
			sb.append("<action>").append(action).append("</action>");
		}
		addMsg(0, to, sb.append("</sys_msg>").toString());
	}

	void deleteUser(User u) {
		users.remove(u.uid);
		edges.remove(u.uid);
		for (Map<Integer, Edge> m : edges.values()) {
			m.remove(u.uid);
		}
		sessions.values().removeIf(v -> v == u.uid);
		pending.keySet().removeIf(k -> k.startsWith(u.uid + ":") || k.endsWith(":" + u.uid));
	}

	// ---- XML helpers ----

	static String esc(String s) {
		if (s == null) {
			return "";
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

	static String unesc(String s) {
		Matcher m = Pattern.compile("&(lt|gt|amp|quot|apos|#[0-9]+|#x[0-9a-fA-F]+);").matcher(s);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String g = m.group(1), r;
			if (g.equals("lt")) r = "<";
			else if (g.equals("gt")) r = ">";
			else if (g.equals("amp")) r = "&";
			else if (g.equals("quot")) r = "\"";
			else if (g.equals("apos")) r = "'";
			else if (g.startsWith("#x")) r = new String(Character.toChars(Integer.parseInt(g.substring(2), 16)));
			else r = new String(Character.toChars(Integer.parseInt(g.substring(1))));
			m.appendReplacement(sb, Matcher.quoteReplacement(r));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/** Raw inner texts of every <name>…</name>; lenient about unescaped content. */
	static List<String> blocks(String xml, String name) {
		List<String> l = new ArrayList<String>();
		if (xml != null) {
			Matcher m = Pattern.compile("<" + name + "(?:\\s[^>]*)?>(.*?)</" + name + ">", Pattern.DOTALL)
					.matcher(xml);
			while (m.find()) {
				l.add(m.group(1));
			}
		}
		return l;
	}

	/** Unescaped text of the first <name>…</name> (or <name/>: ""), null if absent. */
	static String tag(String xml, String name) {
		List<String> l = blocks(xml, name);
		if (!l.isEmpty()) {
			return unesc(l.get(0));
		}
		return xml != null && xml.contains("<" + name + "/>") ? "" : null;
	}

	static String el(String name, Object value) {
		return "<" + name + ">" + esc(value == null ? "" : String.valueOf(value)) + "</" + name + ">";
	}
}
