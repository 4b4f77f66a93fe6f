/*
 * Part of a small working replacement for the app's HTTP server, which can't be had.
 * The operations of the register, rapi and upgrade paths, worked out on the in-memory Store;
 * replies are the XML the client's parsers read.
 */
package server;

import static server.Store.el;
import static server.Store.esc;
import static server.Store.norm;
import static server.Store.tag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import server.Store.Code;
import server.Store.Edge;
import server.Store.Msg;
import server.Store.User;

class Api {
	static final String OK = "<response result=\"ok\"/>";

	static class Reply {
		int status = 200;
		String xml;
		byte[] bytes;
		String cookie;
	}

	final Store s;
	Map<String, String> p;
	Reply r;

	Api(Store s) {
		this.s = s;
	}

	static String fail(int code) {
		return "<response result=\"fail\" errcode=\"" + code + "\"/>";
	}

	static String ok(String children) {
		return "<response result=\"ok\">" + children + "</response>";
	}

	String p(String k) {
		String v = p.get(k);
		return v == null ? "" : v;
	}

	int num(String k, int def) {
		try {
			return Integer.parseInt(p(k).trim());
		} catch (Exception e) {
			return def;
		}
	}

	Reply handle(String path, Map<String, String> params, String rawQuery, String sid, String host) {
		p = params;
		r = new Reply();
		User me = sid == null ? null : s.users.get(s.sessions.get(sid));
		String op = p("op");
		if (path.equals("upgrade")) {
			r.xml = upgrade();
		} else if (path.equals("register") && !op.equals("reset_passwd")) {
			r.xml = register(op);
		} else if (op.equals("download")) {
			r.bytes = s.files.get(p("filename"));
			r.status = r.bytes == null ? 404 : 200;
		} else {
			if (me == null && (op.equals("feedback") || op.equals("reset_passwd") || op.equals("delete_account"))) {
				me = s.user(p("uid"));
			}
			if (me == null) {
				r.xml = fail(625);
			} else {
				if (op.equals("search_user")) {
					// value is sent raw, so it may hold '&': take all of it up to "&page="
					int a = rawQuery.indexOf("value="), b = rawQuery.lastIndexOf("&page=");
					if (a >= 0 && b > a) {
						p.put("value", RenmaiServer.decode(rawQuery.substring(a + 6, b)));
					}
				}
				r.xml = rapi(op, me, host);
			}
		}
		return r;
	}

	// ---- register path (no session) ----

	String register(String op) {
		if (op.equals("checkmsi")) {
			for (User u : s.users.values()) {
				if (u.registered && u.msi.length() > 0 && u.msi.equals(p("msi"))) {
					return ok(el("uid", u.uid) + el("phone", u.card.get("u_mobile")));
				}
			}
			return fail(621);
		} else if (op.equals("login")) {
			User u = s.byMobile(p("phone"));
			if (u == null || !u.registered) {
				return fail(621);
			}
			if (!u.password.equals(p("pass"))) {
				return fail(622);
			}
			u.device = p("info");
			login(u);
			return ok(el("uid", u.uid) + card(u, u, false));
		} else if (op.equals("forget_passwd")) {
			User u = s.byMobile(p("phone"));
			if (u == null || !u.registered) {
				return fail(621);
			}
			u.password = String.format("%06d", s.random.nextInt(1000000));
			s.sendSms(p("phone"), "Your new password is " + u.password);
			return OK;
		} else if (op.equals("register")) {
			String info = p.get("info");
			String mobile = info == null ? p("phone") : tag(info, "u_mobile");
			if (norm(mobile).length() == 0) {
				return fail(621);
			}
			User u = s.byMobile(mobile);
			String name = info == null ? null : tag(info, "u_name");
			boolean fullCard = name != null && name.length() > 0 && !name.equals("null");
			if (u != null && u.registered && fullCard) {
				return fail(623);
			}
			if (u == null) {
				u = s.newUser(mobile);
			}
			if (info != null) {
				setCard(u, info, false);
				String msi = tag(info, "u_msi");
				if (msi != null && msi.length() > 0) {
					u.msi = msi;
				}
			} else if (p("msi").length() > 0) {
				u.msi = p("msi");
			}
			s.issueCode(mobile, u.uid);
			login(u);
			return ok(el("uid", u.uid) + el("auth_seq", s.codes.get(norm(mobile)).seq));
		} else if (op.equals("request_sms_auth")) {
			Code c = s.codes.get(norm(p("phone")));
			User u = c == null ? null : s.users.get(c.uid);
			if (u == null || !c.code.equals(p("auth"))) {
				return fail(624);
			}
			u.card.put("u_mobile", p("phone"));
			if (!u.registered) {
				u.registered = true;
				u.created = s.now();
				s.sysMsg(u.uid, "suc_register", null, null, "Welcome! Send your card to your contacts.");
			}
			if (p("passwd").length() > 0) {
				u.password = p("passwd");
			}
			login(u);
			return ok(el("uid", u.uid));
		} else if (op.equals("request_auth")) {
			User u = s.user(p("uid")), other = s.byMobile(p("phone"));
			if (u == null) {
				return fail(625);
			}
			if (other != null && other != u && other.registered) {
				return fail(623);
			}
			s.issueCode(p("phone"), u.uid);
			return ok(el("auth_seq", s.codes.get(norm(p("phone"))).seq));
		}
		return fail(620);
	}

	void login(User u) {
		String sid = Long.toHexString(s.random.nextLong()) + Long.toHexString(s.random.nextLong());
		s.sessions.put(sid, u.uid);
		r.cookie = "sid=" + sid + "; Path=/";
	}

	/** apk_ver "1.0.8" reads as version code 108, as the manifest pairs 1.0.7 with 107. */
	String upgrade() {
		if (s.apk == null || num(s.apk.get("apk_ver").replace(".", "")) <= num("apk_vercode", -1)) {
			return "<apk_upgrade/>";
		}
		StringBuilder sb = new StringBuilder("<apk_upgrade>");
		for (Map.Entry<String, String> e : s.apk.entrySet()) {
			sb.append(el(e.getKey(), e.getValue()));
		}
		return sb.append("</apk_upgrade>").toString();
	}

	/**
	 * Copies the card fields present in the info XML: for update_card (update) u_mobile only when the
	 * user has none; for register and add_card only the fields it fills, keeping the stored ones.
	 */
	void setCard(User u, String info, boolean update) {
		for (String f : Store.CARD) {
			String v = tag(info, f);
			if (v == null || (f.equals("u_mobile") && update && u.card.get(f).length() > 0)
					|| (!update && (v.length() == 0 || v.equals("null")))) {
				continue;
			}
			u.card.put(f, v.equals("null") ? "" : v);
		}
	}

	// ---- rapi path (session) ----

	String rapi(String op, User me, String host) {
		if (op.equals("get_card_info")) {
			User u = s.user(p("uid"));
			return u == null ? fail(621) : ok(card(u, me, p("ispbfriend").equals("1")));
		} else if (op.equals("update_card")) {
			setCard(me, p("info"), true);
			return ok(el("ts", s.now()));
		} else if (op.equals("add_card")) {
			String mobile = tag(p("info"), "u_mobile");
			User u = s.byMobile(mobile);
			if (u == null) {
				u = s.newUser(mobile == null ? "" : mobile);
				setCard(u, p("info"), false);
			}
			if (u != me) {
				s.addEdge(me.uid, u.uid, 1);
			}
			return ok(el("uid", u.uid) + el("ts", s.now()));
		} else if (op.equals("set_privacy")) {
			me.visible = Boolean.parseBoolean(p("visible"));
			me.smsrec = Boolean.parseBoolean(p("smsrec"));
			me.isopen = Boolean.parseBoolean(p("isopen"));
			return OK;
		} else if (op.equals("delete_account")) {
			s.deleteUser(me);
			return OK;
		} else if (op.equals("set_weibo_info")) {
			me.weiboName = nz(tag(p("info"), "weibo_name"));
			me.weiboAuth = nz(tag(p("info"), "weibo_auth"));
			return OK;
		} else if (op.equals("get_app_info")) {
			return ok(el("address", "http://" + host + "/support"));
		} else if (op.equals("feedback")) {
			s.feedback.add(me.uid + ": " + p("msg"));
			System.out.println("[server] feedback from " + me.uid + ": " + p("msg"));
			return OK;
		} else if (op.equals("upload_uncaughtex")) {
			s.crashes.add(p("exception"));
			return OK;
		} else if (op.equals("reset_passwd")) {
			Code c = s.codes.get(norm(me.card.get("u_mobile")));
			if (!me.password.equals(p("oldpass")) && (c == null || !c.code.equals(p("oldpass")))) {
				return fail(622);
			}
			me.password = p("newpass");
			return OK;
		} else if (op.equals("get_friends")) {
			return friends(me);
		} else if (op.equals("set_friend_info")) {
			for (String b : Store.blocks(p("info"), "info")) {
				Edge e = s.edge(me.uid, num(tag(b, "fid")));
				if (e != null) {
					e.group = nz(tag(b, "group_name"));
					e.nick = nz(tag(b, "nick"));
					e.notes = nz(tag(b, "notes"));
					e.isprivate = Boolean.parseBoolean(tag(b, "private"));
				}
			}
			return ok(el("ts", s.now()));
		} else if (op.equals("delete_friend")) {
			s.edgesOf(me.uid).remove(num(p("fid")));
			s.edgesOf(num(p("fid"))).remove(me.uid);
			return OK;
		} else if (op.equals("send_card_info")) {
			StringBuilder sb = new StringBuilder();
			for (String phone : Store.blocks(p("info"), "phone")) {
				User u = s.byMobile(Store.unesc(phone));
				if (u == null || !u.registered) {
					sb.append(el("phone", Store.unesc(phone)));
				} else if (u != me) {
					s.sysMsg(u.uid, "sys_rec", p("ps"), null, me.uid, " sent you a card");
				}
			}
			return ok(sb.toString());
		} else if (op.equals("get_msg")) {
			return messages(me);
		} else if (op.equals("set_msg")) {
			for (String id : Store.blocks(p("list"), "msgid")) {
				for (Msg m : s.msgs) {
					if (String.valueOf(m.id).equals(id.trim()) && m.to == me.uid && !m.read) {
						m.read = true;
						m.rtime = s.now();
					}
				}
			}
			return OK;
		} else if (op.equals("send_message")) {
			User to = s.user(p("tid"));
			if (to == null) {
				return fail(621);
			}
			Msg m = s.addMsg(me.uid, to.uid, p("msg"));
			return ok(el("msgid", m.id) + el("createtime", p("time")) + el("syscreatetime", m.ctime));
		} else if (op.equals("del_msg") || op.equals("msg_clean")) {
			for (Msg m : s.msgs) {
				boolean hit = op.equals("del_msg") ? String.valueOf(m.id).equals(p("msgid"))
						: String.valueOf(m.from).equals(p("userid")) || String.valueOf(m.to).equals(p("userid"));
				if (hit && m.from == me.uid) {
					m.delFrom = true;
				}
				if (hit && m.to == me.uid) {
					m.delTo = true;
				}
			}
			return OK;
		} else if (op.equals("send_sysmsg")) {
			return sysAction(me);
		} else if (op.equals("search_user")) {
			return search(me);
		} else if (op.equals("get_fresh")) {
			List<User> l = new ArrayList<User>();
			for (User u : s.users.values()) {
				if (u.registered && u.visible && u != me && s.edge(me.uid, u.uid) == null) {
					l.add(u);
				}
			}
			Collections.reverse(l); // newest first
			return list(me, l, 1, num("limit", 100));
		} else if (op.equals("get_contacts")) {
			List<User> l = new ArrayList<User>();
			for (Map.Entry<Integer, Edge> f : s.edgesOf(me.uid).entrySet()) {
				for (Map.Entry<Integer, Edge> g : s.edgesOf(f.getKey()).entrySet()) {
					User u = s.users.get(g.getKey());
					if (!f.getValue().isprivate && !g.getValue().isprivate && u != null && u != me && u.registered
							&& u.smsrec && s.edge(me.uid, u.uid) == null && !l.contains(u)) {
						l.add(u);
					}
				}
			}
			return list(me, l, num("page", 1), num("count", 15));
		} else if (op.equals("get_commen_friends")) {
			return common(me, num(p("userid")));
		} else if (op.equals("checkphonebook")) {
			StringBuilder sb = new StringBuilder("<list>");
			for (String entry : Store.blocks(p("pb"), "entry")) {
				for (String phone : Store.blocks(entry, "phone")) {
					sb.append(found(me, s.byMobile(Store.unesc(phone)), el("pname", nz(tag(entry, "name")))
							+ el("phone", Store.unesc(phone))));
				}
			}
			return sb.append("</list>").toString();
		} else if (op.equals("check_weibo_friend")) {
			StringBuilder sb = new StringBuilder("<list>");
			for (String name : Store.blocks(p("info"), "name")) {
				String n = Store.unesc(name);
				User hit = null;
				for (User u : s.users.values()) {
					if (u.registered && u.weiboName.length() > 0 && u.weiboName.equals(n)) {
						hit = u;
					}
				}
				sb.append(found(me, hit, el("pname", n) + el("weibo_name", n)));
			}
			return sb.append("</list>").toString();
		}
		return fail(620);
	}

	static String nz(String v) {
		return v == null ? "" : v;
	}

	int num(String v) {
		try {
			return Integer.parseInt(v.trim());
		} catch (Exception e) {
			return -1;
		}
	}

	boolean reqRec(User me, User u) {
		return s.pending.containsKey(me.uid + ":" + u.uid);
	}

	/** <card_info> as get_card_info and login reply it; contact details hidden where private. */
	String card(User u, User viewer, boolean pbfriend) {
		boolean open = u == viewer || u.isopen || pbfriend || !u.registered || s.edge(u.uid, viewer.uid) != null;
		StringBuilder sb = new StringBuilder("<card_info>").append(el("uid", u.uid));
		for (String f : Store.CARD) {
			boolean hide = !open && java.util.Arrays.asList(Store.PRIVATE).contains(f);
			sb.append(el(f, hide ? "" : u.card.get(f)));
		}
		Edge e = s.edge(viewer.uid, u.uid);
		sb.append(el("count", s.count(u))).append(el("req_rec", reqRec(viewer, u)))
				.append(el("weibo_name", u.weiboName)).append(el("weibo_auth", u == viewer ? u.weiboAuth : ""))
				.append(el("ispbfriend", e == null ? 0 : e.pb)).append(el("visible", u.visible))
				.append(el("smsrec", u.smsrec)).append(el("isopen", u.isopen));
		return sb.append("</card_info>").toString();
	}

	String friends(User me) {
		StringBuilder sb = new StringBuilder();
		int n = 0;
		for (Map.Entry<Integer, Edge> f : s.edgesOf(me.uid).entrySet()) {
			User u = s.users.get(f.getKey());
			if (u == null) {
				continue;
			}
			Edge e = f.getValue();
			sb.append("<info>").append(el("uid", u.uid));
			for (String k : Store.CARD) {
				sb.append(el(k, u.card.get(k)));
			}
			// The group list goes out escaped twice: the client unescapes it once more after parsing.
			sb.append(el("group_name", Store.esc(e.group))).append(el("nick", e.nick)).append(el("notes", e.notes))
					.append(el("isprivate", e.isprivate)).append(el("count", s.count(u)))
					.append(el("ispbfriend", e.pb)).append(el("notreg", u.registered ? 0 : 1)).append("</info>");
			n++;
		}
		return "<f_list type=\"all\" ts=\"" + s.now() + "\" count=\"" + n + "\">" + sb + "</f_list>";
	}

	String messages(User me) {
		long ts;
		try {
			ts = Long.parseLong(p("ts").trim());
		} catch (Exception e) {
			ts = 0;
		}
		String peer = p.get("userid");
		StringBuilder sb = new StringBuilder("<msg_list>");
		for (Msg m : s.msgs) {
			boolean mine = m.from == me.uid;
			int other = mine ? m.to : m.from;
			if (m.ctime <= ts || !(mine ? !m.delFrom : m.to == me.uid && !m.delTo)
					|| (peer != null && !peer.equals(String.valueOf(other)))) {
				continue;
			}
			User o = s.users.get(other);
			sb.append("<msg_info>").append(el("msgid", m.id)).append(el("from_id", m.from)).append(el("to_id", m.to))
					.append(el("nick", o == null ? "" : o.card.get("u_name")))
					.append(el("avatar", o == null ? "" : o.card.get("u_avatar"))).append(el("message", m.body))
					.append(el("isread", m.read || (mine && peer != null))).append(el("createtime", m.ctime))
					.append(el("readtime", m.rtime)).append("</msg_info>");
		}
		return sb.append("</msg_list>").toString();
	}

	String sysAction(User me) {
		String type = p("type");
		User t = s.user(p("tid")), u = s.user(p("uid"));
		if (t == null) {
			return fail(621);
		}
		if (type.equals("request_exchange")) {
			s.pending.put(me.uid + ":" + t.uid, p("info"));
			if (p("ispbfriend").equals("1")) {
				s.addEdge(me.uid, t.uid, 1);
			}
			s.sysMsg(t.uid, "req_exchange", p("info"), null, me.uid, " wants to exchange cards with you");
		} else if (type.equals("agree_exchange") || type.equals("ignore_exchange")) {
			boolean agree = type.equals("agree_exchange");
			s.pending.remove(t.uid + ":" + me.uid);
			s.pending.remove(me.uid + ":" + t.uid);
			if (agree) {
				s.addEdge(me.uid, t.uid, 0);
				s.addEdge(t.uid, me.uid, 0);
			}
			s.sysMsg(t.uid, "reqex_rsp", null, agree, me.uid,
					agree ? " accepted your card exchange" : " declined your card exchange");
		} else if (u == null) {
			return fail(621);
		} else if (type.equals("request_rec")) {
			s.sysMsg(t.uid, "req_recommand", p("info"), null, "Please introduce ", u.uid, " to ", me.uid);
		} else if (type.equals("rec_card")) {
			recommend(me, t, u);
		} else if (type.equals("agree_rec") || type.equals("ignore_rec")) {
			boolean agree = type.equals("agree_rec");
			if (agree) {
				recommend(me, t, u);
			}
			s.sysMsg(u.uid, "reqrec_rsp", null, agree, "Your request to meet ", t.uid,
					agree ? " was passed on by " : " was declined by ", me.uid);
		} else {
			return fail(620);
		}
		return OK;
	}

	/** me recommends user a to user to. */
	void recommend(User me, User to, User a) {
		if (a.smsrec) {
			s.sysMsg(to.uid, "recommand", null, null, me.uid, " recommends ", a.uid, " to you");
		}
	}

	String search(User me) {
		String type = p("type"), v = p("value").trim().toLowerCase();
		String[] fields = type.equals("mobile") || type.equals("name") || type.equals("company")
				|| type.equals("position") ? new String[] { "u_" + type }
						: new String[] { "u_name", "u_company", "u_position", "u_mobile", "u_tag", "u_business" };
		List<User> l = new ArrayList<User>();
		for (User u : s.users.values()) {
			if (!u.registered || !u.visible || u == me || v.length() == 0) {
				continue;
			}
			for (String f : fields) {
				String have = u.card.get(f).toLowerCase();
				if (f.equals("u_mobile") ? norm(have).length() > 0 && norm(have).contains(norm(v))
						&& norm(v).length() > 0 : have.contains(v)) {
					l.add(u);
					break;
				}
			}
		}
		return list(me, l, num("page", 1), num("count", 15));
	}

	String list(User me, List<User> l, int page, int count) {
		StringBuilder sb = new StringBuilder("<list totalcount=\"" + l.size() + "\">");
		int from = Math.max(0, (page - 1) * count);
		for (int i = from; i < l.size() && i < from + count; i++) {
			User u = l.get(i);
			sb.append("<info>").append(el("uid", u.uid)).append(el("u_name", u.card.get("u_name")))
					.append(el("u_company", u.card.get("u_company"))).append(el("u_position", u.card.get("u_position")))
					.append(el("count", s.count(u))).append(el("u_avatar", u.card.get("u_avatar")))
					.append(el("req_rec", reqRec(me, u))).append(el("isopen", u.isopen)).append("</info>");
		}
		return sb.append("</list>").toString();
	}

	String common(User me, int x) {
		StringBuilder second = new StringBuilder(), third = new StringBuilder();
		for (Integer f : s.edgesOf(me.uid).keySet()) {
			User fu = s.users.get(f);
			if (fu == null || f == x) {
				continue;
			}
			if (s.edge(f, x) != null) {
				second.append("<info type=\"second\">").append(brief("fir", fu)).append("</info>");
				continue;
			}
			for (Integer g : s.edgesOf(f).keySet()) {
				User gu = s.users.get(g);
				if (gu != null && gu != me && g != x && s.edge(g, x) != null) {
					third.append("<info type=\"third\">").append(brief("fir", fu)).append(brief("sec", gu))
							.append("</info>");
				}
			}
		}
		return "<list>" + (second.length() > 0 ? second : third) + "</list>";
	}

	String brief(String pre, User u) {
		return el(pre + "_uid", u.uid) + el(pre + "_name", u.card.get("u_name"))
				+ el(pre + "_company", u.card.get("u_company")) + el(pre + "_position", u.card.get("u_position"))
				+ el(pre + "_avatar", u.card.get("u_avatar")) + el(pre + "_count", s.count(u));
	}

	/** One phone-book or Weibo match entry; head holds pname/phone or weibo_name. */
	String found(User me, User u, String head) {
		boolean reg = u != null && u.registered && u != me;
		StringBuilder sb = new StringBuilder("<info>").append(head).append(el("exit", reg));
		if (reg) {
			Edge e = s.edge(me.uid, u.uid);
			sb.append(el("uid", u.uid)).append(el("name", u.card.get("u_name")))
					.append(el("company", u.card.get("u_company"))).append(el("position", u.card.get("u_position")))
					.append(el("isfriend", s.mutual(me.uid, u.uid))).append(el("req_rec", reqRec(me, u)))
					.append(el("ispbfriend", e != null && e.pb == 1 ? 1 : 0)).append(el("u_avatar", u.card.get("u_avatar")));
		}
		return sb.append("</info>").toString();
	}
}
