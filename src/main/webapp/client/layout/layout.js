/* The hub's single-page client: reads /client/hub (catalog and admin API) and drives the plug-in
   editors through /client/plugin. Replies of /client/hub may start with "{}&&"; it is stripped. */
var hubApi = "../hub/", plugin = "../plugin/", params = new URLSearchParams(location.search);
var current = null; // { entryid, pluginid } of the entry shown or edited
/* An editor's markup calls hub.managers.plugins.<its client id>.invokeServer(method, form, transport)
   to post its form to one of the plug-in's ajax methods (see manage below). */
var hub = { managers: { plugins: {} } };

function $(id) { return document.getElementById(id); }
/* The editors' markup finds its elements with dojo.byId. */
var dojo = { byId: $ };

function parse(text) {
	text = text.replace(/^\{\}&&/, "");
	try { return JSON.parse(text); } catch (e) { return { code: 0, result: text }; }
}

function call(url, body) {
	var init = body ? { method: "POST", body: body } : {};
	init.credentials = "same-origin";
	return fetch(url, init).then(function (r) { return r.text(); }).then(parse);
}

function show(id, data) { $(id).textContent = typeof data == "string" ? data : JSON.stringify(data, null, 2); }

function init() {
	call(hubApi + "uiinit").then(function (ui) {
		if (ui.isDbDown == "true") { location = ui.redirectTo; return; }
		var user = ui.currentUser || {};
		if (user.username) {
			$("user").textContent = user.userfullname || user.username;
			$("login").hidden = true;
			$("logout").hidden = false;
			$("admin").hidden = user.isAdmin != "true";
		}
		(ui.searchTypes && ui.searchTypes.types || []).forEach(function (t) {
			if (t.value == "dijit.MenuSeparator") return;
			var o = document.createElement("option");
			o.value = t.value; o.textContent = t.name;
			$("searchType").appendChild(o);
		});
		$("searchType").value = "ui.all";
		if (params.get("permalinkid")) details(params.get("permalinkid"));
		var landing = { newfeed: "Feeds", newmashup: "Feeds", newwidget: "Widgets" }[params.get("permalink")];
		if (landing) { $("source").value = landing; listEditors(); }
	});
	call(hubApi + "version").then(function (v) { show("version", (v.productName || "") + " " + (v.buildVersion || "")); });
}

/* Catalog search: a "ui." value is the collection searched (ui.all, ui.feeds, ...); any other
   (favorites, byurl) is the way the whole catalog (collection "ui.all") is searched. */
function search(ev) {
	ev.preventDefault();
	var type = $("searchType").value;
	var url = "../atom/" + (type.indexOf("ui.") == 0 ? type + "?" : "ui.all?searchType=" + encodeURIComponent(type) + "&")
		+ "searchTerms=" + encodeURIComponent($("searchTerms").value);
	fetch(url, { credentials: "same-origin" }).then(function (r) { return r.text(); }).then(function (xml) {
		var doc = new DOMParser().parseFromString(xml, "application/xml"), list = $("results");
		list.innerHTML = "";
		Array.prototype.forEach.call(doc.getElementsByTagName("entry"), function (e) {
			var m = e.innerHTML.match(/entryid[\/=](\d+)/) || e.innerHTML.match(/<id>\D*(\d+)\D*<\/id>/);
			var li = document.createElement("li"), t = e.getElementsByTagName("title")[0];
			li.textContent = t ? t.textContent : "(untitled)";
			if (m) { li.className = "entry"; li.onclick = function () { details(m[1]); }; }
			list.appendChild(li);
		});
		if (!list.firstChild) list.innerHTML = "<li>Nothing found.</li>";
	});
}

function details(id) {
	call(hubApi + "details/entryid/" + encodeURIComponent(id)).then(function (d) {
		var e = d.object || {};
		current = { entryid: id, pluginid: e.pluginid || e.pluginId };
		$("details").hidden = false;
		$("detailsTitle").textContent = e.title || ("Entry " + id);
		$("feedLink").href = plugin + "generate/entryid/" + id + "/pluginid/" + current.pluginid;
		$("permalink").href = "../../public/permalink?entryid=" + id;
		show("detailsBody", d);
		Promise.all(["comments", "ratings", "tags"].map(function (a) { return call(hubApi + a + "?entryid=" + id); }))
			.then(function (r) { show("detailsExtra", { comments: r[0], ratings: r[1], tags: r[2] }); });
	});
}

function listEditors() {
	call(plugin + "editor?source=" + $("source").value).then(function (d) {
		var list = $("editors");
		list.innerHTML = "";
		((d.payload || {}).categories || []).forEach(function (c) {
			c.plugins.forEach(function (p) {
				var li = document.createElement("li");
				li.className = "entry";
				li.textContent = c.category + ": " + p.name + " - " + (p.description || "");
				li.onclick = function () { openEditor("create/pluginid/" + p.pluginid, p.name); };
				list.appendChild(li);
			});
		});
		if (!list.firstChild) show("editors", d.result || "No editors.");
	});
}

/* Opens an editor: the reply carries the plug-in's markup and script. */
function openEditor(path, name) {
	call(plugin + path).then(function (d) {
		if (!d.entryid) { show("editorResult", d); $("editor").hidden = false; return; }
		current = { entryid: d.entryid, pluginid: d.pluginid };
		$("editorTitle").textContent = name || d.pluginid;
		$("editorResult").textContent = "";
		$("editor").hidden = false;
		manage(d);
		markup(d.editor);
		if (d.script) { var s = document.createElement("script"); s.text = d.script; document.body.appendChild(s); }
	});
}

/* Shows an editor's markup and runs its scripts. */
function markup(html) {
	$("editorBody").innerHTML = html || "";
	Array.prototype.forEach.call($("editorBody").getElementsByTagName("script"), function (old) {
		var s = document.createElement("script"); s.text = old.text; document.body.appendChild(s);
	});
}

/* The object an editor's markup calls: invokeServer posts the editor's form to the plug-in's ajax
   method and shows the answer (for the iframe transport it comes inside a textarea), or the
   editor's next form. */
function manage(d) {
	hub.managers.plugins["hub_plugins_" + d.pluginid + "_" + d.entryid] = {
		invokeServer: function (method, form, transport) {
			var url = entryPath("ajax") + "/method/" + method + (transport ? "/transport/" + transport : "");
			fetch(url, { method: "POST", body: new FormData(form), credentials: "same-origin" })
				.then(function (r) { return r.text(); })
				.then(function (t) {
					var d = parse(t.replace(/^[\s\S]*<textarea>|<\/textarea>[\s\S]*$/g, ""));
					// an editor's next step (showEditor) comes as the reply's markup
					if (d.method == "showEditor") markup(d.payload);
					show("editorResult", d);
				});
		}
	};
}

function entryPath(action) { return plugin + action + "/entryid/" + current.entryid + "/pluginid/" + current.pluginid; }

/* Saves the entry: the entry's fields and those of the plug-in's markup (its uploads go through
   invokeServer). */
function save() {
	var data = new URLSearchParams(new FormData($("editorForm")));
	Array.prototype.forEach.call($("editorBody").querySelectorAll("input[name], select[name], textarea[name]"), function (e) {
		if (e.type != "file" && e.type != "submit" && ((e.type != "checkbox" && e.type != "radio") || e.checked)) data.append(e.name, e.value);
	});
	call(entryPath("update"), data).then(function (d) {
		show("editorResult", d);
		if (d.code == -3) details(d.entryid || current.entryid);
	});
}

function cancel() {
	call(entryPath("cancel")).then(function (d) { show("editorResult", d); $("editor").hidden = true; });
}

function remove() {
	if (!current || !confirm("Delete this entry?")) return;
	call(entryPath("delete")).then(function (d) { show("detailsBody", d); });
}

function admin(action) {
	var body = new URLSearchParams();
	body.append("name", $("adminName").value);
	if (action == "update") $("adminValues").value.split("\n").forEach(function (line) {
		var i = line.indexOf("=");
		if (i > 0) body.append(line.substring(0, i).trim(), line.substring(i + 1).trim());
	});
	call(hubApi + action, body).then(function (d) { show("adminResult", d); });
}

$("searchForm").onsubmit = search;
$("openButton").onclick = function () { details($("openId").value); };
$("listEditors").onclick = listEditors;
$("editEntry").onclick = function () { if (current) openEditor("editor/entryid/" + current.entryid + "/pluginid/" + current.pluginid, $("detailsTitle").textContent); };
$("deleteEntry").onclick = remove;
$("saveEditor").onclick = save;
$("cancelEditor").onclick = cancel;
$("adminShow").onclick = function () { admin("editor"); };
$("adminApply").onclick = function () { admin("update"); };
init();

/* Community updates of the entry shown, and the feed-control, tracking and other admin names:
   hub/update?name=... (and hub/editor?name=...) with the name=value lines as form fields. */
function form(name, values) {
	var body = new URLSearchParams();
	body.append("name", name);
	$(values).value.split("\n").forEach(function (line) {
		var i = line.indexOf("=");
		if (i > 0) body.append(line.substring(0, i).trim(), line.substring(i + 1).trim());
	});
	return body;
}

$("communitySend").onclick = function () {
	var body = form($("communityName").value, "communityValues");
	if (current) body.append("entryid", current.entryid);
	call(hubApi + "update", body).then(function (d) { show("communityResult", d); });
};
$("controlShow").onclick = function () {
	call(hubApi + "editor", form($("controlName").value, "controlValues")).then(function (d) { show("controlResult", d); });
};
$("controlApply").onclick = function () {
	call(hubApi + "update", form($("controlName").value, "controlValues")).then(function (d) { show("controlResult", d); });
};
$("annotators").onsubmit = function (ev) {
	ev.preventDefault();
	fetch(hubApi + "update", { method: "POST", body: new FormData($("annotators")), credentials: "same-origin" })
		.then(function (r) { return r.text(); })
		.then(function (t) { show("controlResult", parse(t.replace(/<\/?textarea>/g, ""))); });
};
/* Pushes the entry shown to another hub (its client/hub/importentry), as that hub's user. */
$("pushForm").onsubmit = function (ev) {
	ev.preventDefault();
	if (!current) return;
	var body = new URLSearchParams({ entryid: current.entryid, server_url: $("pushUrl").value, user_id: $("pushUser").value, password: $("pushPassword").value });
	call(hubApi + "pushentry", body).then(function (d) { show("pushResult", d); });
};
$("trackingReport").onclick = function () { if (current) this.href = "../tracking/generate/entryid/" + current.entryid; };
call(hubApi + "uiinit").then(function (ui) {
	var u = ui.currentUser || {};
	$("community").hidden = !u.username;
	$("control").hidden = u.isAdmin != "true";
});
