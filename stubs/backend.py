#!/usr/bin/env python3
"""Stand-in for the plug-in's backend HTTP service.

This is NOT the real service. It was written from the plug-in's own callers (DCAIAuthHelper,
DCAIHarUploader, DCAISearchRunner, DCAISazConverter, ThresholdConfig, MinimalPromptBuilder,
AgentComms, DispatchLoop, TestPlanIndexer, EditPipeline, DCAIHarImportGui.callServerConvertHar)
so that jobs and tests that talk to the backend can run on one machine.

- Python 3 standard library only. Listens on 127.0.0.1 only.
- Settings (flag, else environment variable, else default):
    --port         BACKEND_PORT     8765   (0 picks a free port; the chosen one is printed)
    --data         BACKEND_DATA     ./backend-data
    --key (or --api-key) BACKEND_API_KEY  test-key   (any other key gets 401)
    --files-limit  BACKEND_FILES_LIMIT      5
    --bytes-limit  BACKEND_BYTES_LIMIT      52428800
    --max-file-size BACKEND_MAX_FILE_SIZE   10485760
    --thresholds   BACKEND_THRESHOLDS       thresholds.json next to this file
- Keeps what it is sent under the data folder and answers from it: HARs, external bodies,
  test-run results, indexed plans, sessions, mutation verdicts, uploaded .saz archives.
- The AI agents and the AI edit are a plain stand-in building an answer in the client's shape
  from the request. Billing answers unpaid. /api/jmeter/convert-har answers 404 so the plug-in
  converts locally. Answers are compact JSON; every error answer is {"detail": "..."}.
On start it prints one line: "LISTENING 127.0.0.1:<port>".
"""
import argparse
import base64
import datetime
import gzip
import hashlib
import io
import json
import os
import re
import secrets
import sys
import threading
import time
import uuid
import zipfile
import xml.etree.ElementTree as ET
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qsl

HERE = os.path.dirname(os.path.abspath(__file__))
CFG = {}
LOCK = threading.RLock()


class HttpError(Exception):
    def __init__(self, status, detail, extra=None):
        super().__init__(detail)
        self.status, self.detail, self.extra = status, detail, extra or {}


def dumps(obj):
    return json.dumps(obj, separators=(",", ":"), ensure_ascii=False)


def now_iso(delta_hours=0):
    t = datetime.datetime.now(datetime.timezone.utc) + datetime.timedelta(hours=delta_hours)
    return t.strftime("%Y-%m-%dT%H:%M:%SZ")


def safe_name(s, default="default"):
    s = re.sub(r"[^A-Za-z0-9._-]", "_", (s or "").strip())
    return default if s in ("", ".", "..") else s


def data_path(*parts):
    p = os.path.join(CFG["data"], *parts)
    os.makedirs(os.path.dirname(p), exist_ok=True)
    return p


def read_json(path, default):
    try:
        with open(path, encoding="utf-8") as f:
            return json.load(f)
    except (OSError, ValueError):
        return default


def write_json(path, obj):
    tmp = path + ".tmp"
    with open(tmp, "w", encoding="utf-8") as f:
        json.dump(obj, f, indent=1)
    os.replace(tmp, path)


def need(body, *keys):
    for k in keys:
        v = body.get(k)
        if v is None or (isinstance(v, str) and not v.strip()):
            raise HttpError(422, "missing field: %s" % k)


# --------------------------------------------------------------------------- multipart

def parse_multipart(raw, content_type):
    m = re.search(r'boundary="?([^";]+)"?', content_type or "")
    if not m:
        raise HttpError(400, "multipart body without boundary")
    delim = b"--" + m.group(1).encode()
    fields, files = {}, {}
    for chunk in raw.split(delim)[1:]:
        if chunk.startswith(b"--"):
            break
        chunk = chunk[2:] if chunk.startswith(b"\r\n") else chunk
        head, _, content = chunk.partition(b"\r\n\r\n")
        if content.endswith(b"\r\n"):
            content = content[:-2]
        head = head.decode("utf-8", "replace")
        name = re.search(r'name="([^"]*)"', head)
        if not name:
            continue
        fn = re.search(r'filename="([^"]*)"', head)
        if fn:
            files[name.group(1)] = (fn.group(1), content)
        else:
            fields[name.group(1)] = content.decode("utf-8", "replace")
    return fields, files


# --------------------------------------------------------------------------- HAR storage

def har_dir(user, project):
    return os.path.join(CFG["data"], "hars", safe_name(user), safe_name(project))


def har_index(user, project):
    return read_json(os.path.join(har_dir(user, project), "index.json"), [])


def user_hars(user):
    root = os.path.join(CFG["data"], "hars", safe_name(user))
    out = []
    if os.path.isdir(root):
        for proj in sorted(os.listdir(root)):
            out += read_json(os.path.join(root, proj, "index.json"), [])
    return out


def quota_for(user):
    files = user_hars(user)
    return {"files_count": len(files), "files_limit": CFG["files_limit"],
            "bytes_used": sum(f["bytes"] for f in files), "bytes_limit": CFG["bytes_limit"],
            "max_file_size": CFG["max_file_size"], "subscription_tier": "free"}


def find_hars(user, project, har_filename=None):
    """(record, path) of the stored HARs of a project; one when har_filename names one."""
    d, idx = har_dir(user, project), har_index(user, project)
    if har_filename:
        base = os.path.basename(har_filename.replace("\\", "/"))
        idx = [r for r in idx if har_filename in (r["har_id"], r["file_name"], r["storage_path"])
               or base == r["file_name"]]
        if not idx:
            raise HttpError(404, "HAR file '%s' is not stored for project '%s'" % (har_filename, project))
    return [(r, os.path.join(d, r["file_name"])) for r in idx]


def read_text(path):
    with open(path, encoding="utf-8", errors="replace") as f:
        return f.read()


def har_entries(path):
    try:
        return json.loads(read_text(path))["log"]["entries"]
    except (ValueError, KeyError, TypeError):
        return []


def header(headers, *names):
    names = [n.lower() for n in names]
    for h in headers or []:
        if str(h.get("name", "")).lower() in names:
            return h.get("value")
    return None


# --------------------------------------------------------------------------- handlers: auth

def h_session(req, body):
    need(body, "machine_id")
    with LOCK:
        path = data_path("sessions.json")
        sessions = read_json(path, {})
        superseded = False
        for tok, s in sessions.items():
            if s["key_hash"] == req.key_hash and s["machine_id"] != body["machine_id"] and not s.get("superseded_by"):
                s["superseded_by"] = body["machine_id"]
                superseded = True
        token = "sess_" + secrets.token_hex(16)
        exp = now_iso(24)
        sessions[token] = {"key_hash": req.key_hash, "machine_id": body["machine_id"],
                           "client_info": body.get("client_info") or {}, "expires_at": exp}
        write_json(path, sessions)
    return 200, {"session_token": token, "expires_at": exp, "superseded_existing": superseded,
                 "message": "Session created for machine %s..." % body["machine_id"][:8]}


def check_session(req):
    tok = req.headers.get("X-Api-Session-Token")
    if not tok:
        return
    s = read_json(os.path.join(CFG["data"], "sessions.json"), {}).get(tok)
    if s and s.get("superseded_by"):
        raise HttpError(401, "session superseded", {"error": {"code": "SESSION_SUPERSEDED", "message":
                        "This API key is now used from another device"},
                        "details": {"superseded_by": {"machine_id_prefix": s["superseded_by"][:8]}}})
    if not s or s["expires_at"] < now_iso():
        raise HttpError(401, "session expired", {"error": {"code": "SESSION_EXPIRED", "message": "Session expired"}})


def h_billing(req, body):
    return 200, {"ok": True, "paid": False, "status": "unpaid", "credits": 0, "credits_remaining": 0,
                 "plan": "none", "message": "No paid plan on this account"}


# --------------------------------------------------------------------------- handlers: HAR

def h_har_actions(req, body):
    need(body, "action", "user_id")
    user, project = body["user_id"], body.get("project_id") or "default"
    if body["action"] == "check_quota":
        return 200, {"ok": True, "action": "check_quota", "quota": quota_for(user)}
    if body["action"] == "list":
        files = har_index(user, project)
        return 200, {"ok": True, "action": "list", "count": len(files), "files": files}
    raise HttpError(400, "unknown action: %s" % body["action"])


def h_upload(req, raw):
    fields, files = parse_multipart(raw, req.headers.get("Content-Type"))
    need(fields, "user_id")
    if "file" not in files:
        raise HttpError(422, "missing file part")
    fname, content = files["file"]
    user, project = fields["user_id"], fields.get("project_id") or "default"
    try:
        entries = json.loads(content.decode("utf-8"))["log"]["entries"]
    except (ValueError, KeyError, TypeError, UnicodeDecodeError):
        raise HttpError(422, "uploaded file is not a HAR (no log.entries)")
    name = safe_name(fname, "upload.har")
    with LOCK:
        q = quota_for(user)
        idx = har_index(user, project)
        old = next((r for r in idx if r["file_name"] == name), None)
        if len(content) > q["max_file_size"]:
            raise HttpError(413, "File of %d bytes exceeds the per-file quota of %d bytes"
                            % (len(content), q["max_file_size"]))
        if old is None and q["files_count"] >= q["files_limit"]:
            raise HttpError(403, "Storage quota exceeded: %d of %d files used"
                            % (q["files_count"], q["files_limit"]))
        if q["bytes_used"] - (old["bytes"] if old else 0) + len(content) > q["bytes_limit"]:
            raise HttpError(403, "Storage quota exceeded: %d of %d bytes used"
                            % (q["bytes_used"], q["bytes_limit"]))
        rec = {"har_id": old["har_id"] if old else "har_" + uuid.uuid4().hex[:12], "file_name": name,
               "storage_path": "%s/%s/%s" % (safe_name(user), safe_name(project), name),
               "bytes": len(content), "entries": len(entries), "uploaded_at": now_iso(),
               "subscription_tier": fields.get("subscription_tier", "free"),
               "scan_correlation": fields.get("scan_correlation") == "true",
               "exclude_patterns": fields.get("exclude_patterns", "")}
        with open(data_path("hars", safe_name(user), safe_name(project), name), "wb") as f:
            f.write(content)
        idx = [r for r in idx if r["file_name"] != name] + [rec]
        write_json(os.path.join(har_dir(user, project), "index.json"), idx)
    return 200, {"har_id": rec["har_id"], "file_name": name, "storage_path": rec["storage_path"],
                 "bytes": rec["bytes"], "entries": rec["entries"], "quota": quota_for(user)}


def h_upload_external(req, raw):
    fields, files = parse_multipart(raw, req.headers.get("Content-Type"))
    need(fields, "user_id", "project_id", "har_id", "har_filename")
    if "external_file" not in files:
        raise HttpError(422, "missing external_file part")
    user, project = fields["user_id"], fields["project_id"]
    if not any(r["har_id"] == fields["har_id"] for r in har_index(user, project)):
        raise HttpError(404, "HAR id '%s' is not stored for project '%s'" % (fields["har_id"], project))
    try:
        zf = zipfile.ZipFile(io.BytesIO(files["external_file"][1]))
    except zipfile.BadZipFile:
        raise HttpError(422, "external_file is not a zip archive")
    count = total = 0
    root = os.path.join(CFG["data"], "external", safe_name(user), safe_name(project), safe_name(fields["har_id"]))
    for info in zf.infolist():
        parts = info.filename.split("/")
        if info.is_dir() or parts[0] not in ("request-bodies", "response-bodies") or ".." in parts:
            continue
        target = os.path.join(root, *[safe_name(p) for p in parts])
        os.makedirs(os.path.dirname(target), exist_ok=True)
        with open(target, "wb") as f:
            f.write(zf.read(info))
        count += 1
        total += info.file_size
    return 200, {"ok": True, "uploaded_files": count, "total_bytes": total, "har_id": fields["har_id"]}


def h_smart_search(req, body):
    need(body, "user_id")
    project = body.get("project_id") or "default"
    hars = find_hars(body["user_id"], project, body.get("har_filename"))
    texts = [read_text(p) for _, p in hars]
    left = body.get("left_boundary") or ""
    if body.get("value"):
        value, mode = body["value"], "exact"
        count = sum(t.count(left + value) for t in texts)
        strategy = "left_boundary_exact" if left else "exact_text"
    else:
        need(body, "value_prefix", "value_suffix")
        pre, suf, n = body["value_prefix"], body["value_suffix"], body.get("value_length")
        mid = ".{%d}" % max(0, int(n) - len(pre) - len(suf)) if n else ".*?"
        rx = re.compile(re.escape(pre) + mid + re.escape(suf), re.S)
        count = sum(len(rx.findall(t)) for t in texts)
        value, mode, strategy = pre + "..." + suf, "hint", "prefix_suffix" + ("_length" if n else "")
    if count == 0:
        raise HttpError(404, "value not found in %d stored HAR file(s)" % len(hars))
    thr = float(thresholds().get("low_uniqueness_threshold", 0.34))
    low = (1.0 / count) < thr
    return 200, {"total_matches": count, "strategy_used": strategy, "files_searched": len(hars),
                 "decisions": {"is_low_uniqueness": low, "use_boundary_aware_replacement": low and bool(left),
                               "search_mode": "boundary" if left else mode,
                               "should_warn_low_uniqueness": low and not left}}


TOKEN_RX = re.compile(r"[A-Za-z0-9_\-]{8,}")


def dynamic_tokens(text, known=()):
    """The values in text that look generated (8+ letters and digits), less the known ones."""
    for tok in dict.fromkeys(TOKEN_RX.findall(text)):
        if not (re.search(r"\d", tok) and re.search(r"[A-Za-z]", tok)):
            continue
        if tok in known or hashlib.sha256(tok.encode()).hexdigest() in known:
            continue
        yield tok


def response_body(e):
    return str(((e.get("response") or {}).get("content") or {}).get("text") or "")


def request_text(e):
    r = e.get("request") or {}
    return " ".join([r.get("url") or "", str((r.get("postData") or {}).get("text") or "")]
                    + [str(h.get("value", "")) for h in r.get("headers") or []])


def h_missed_candidates(req, body):
    need(body, "user_id", "har_filename", "failing_request_body")
    hars = find_hars(body["user_id"], body.get("project_id") or "default", body["har_filename"])
    responses = [response_body(e) + " " + " ".join(
        str(h.get("value", "")) for h in (e.get("response") or {}).get("headers") or [])
        for _, p in hars for e in har_entries(p)]
    found = [{"value": tok, "length": len(tok)}
             for tok in dynamic_tokens(body["failing_request_body"], set(body.get("known_correlations") or []))
             if any(tok in r for r in responses)]
    return 200, {"candidates_found": len(found), "har_filename": body["har_filename"], "candidates": found}


DELIM = re.compile(r"[&\"'<>\s;,}\]]")


def h_resolve(req, body):
    need(body, "user_id", "har_filename", "dcai_header", "context_before")
    hars = find_hars(body["user_id"], body.get("project_id") or "default", body["har_filename"])
    dcai, before, after = body["dcai_header"], body["context_before"], body.get("context_after") or ""
    req_entry = None
    for _, p in hars:
        for e in har_entries(p):
            if header((e.get("request") or {}).get("headers"), "DCAI", "X-DCAI-ID") == dcai:
                req_entry = e["request"]
                break
    if req_entry is None:
        raise HttpError(404, "no request with DCAI header '%s' in the stored HAR" % dcai)
    sources = [("request_body", ((req_entry.get("postData") or {}).get("text") or "")),
               ("url", req_entry.get("url") or "")]
    for method, cb in (("context_boundary", before), ("context_suffix", before[-16:])):
        for where, src in sources:
            i = src.find(cb) if cb else -1
            if i < 0:
                continue
            start = i + len(cb)
            if after:
                end = src.find(after, start)
            else:
                m = DELIM.search(src, start)
                end = m.start() if m else len(src)
            value = src[start:end] if end >= 0 else ""
            if value and value != body.get("variable_pattern"):
                return 200, {"original_value": value, "match_method": method, "source": where,
                             "variable_name": body.get("variable_name"), "dcai_header": dcai}
    raise HttpError(404, "original value not found around the given context in request '%s'" % dcai)


# --------------------------------------------------------------------------- SAZ -> HAR

def split_http(raw):
    head, _, body = raw.partition(b"\r\n\r\n")
    if not _:
        head, _, body = raw.partition(b"\n\n")
    lines = head.decode("latin-1").splitlines()
    hdrs = []
    for ln in lines[1:]:
        if ":" in ln:
            k, v = ln.split(":", 1)
            hdrs.append({"name": k.strip(), "value": v.strip()})
    return (lines[0] if lines else ""), hdrs, body


def dechunk(body):
    out, i = b"", 0
    while i < len(body):
        j = body.find(b"\r\n", i)
        if j < 0:
            break
        try:
            n = int(body[i:j].split(b";")[0], 16)
        except ValueError:
            return body
        if n == 0:
            break
        out += body[j + 2:j + 2 + n]
        i = j + 4 + n
    return out


def saz_to_har(data):
    zf = zipfile.ZipFile(io.BytesIO(data))
    names = set(zf.namelist())
    ids = sorted({m.group(1) for n in names for m in [re.match(r"raw/(\w+)_c\.txt$", n)] if m},
                 key=lambda s: (len(s), s))
    entries, skipped = [], 0
    for sid in ids:
        line, rh, rbody = split_http(zf.read("raw/%s_c.txt" % sid))
        parts = line.split(" ")
        if len(parts) < 3 or parts[0] == "CONNECT" or "raw/%s_s.txt" % sid not in names:
            skipped += 1
            continue
        method, target, ver = parts[0], parts[1], parts[2]
        url = target if "://" in target else "http://%s%s" % (header(rh, "Host") or "localhost", target)
        sline, sh, sbody = split_http(zf.read("raw/%s_s.txt" % sid))
        sp = sline.split(" ", 2)
        if (header(sh, "Transfer-Encoding") or "").lower() == "chunked":
            sbody = dechunk(sbody)
        if (header(sh, "Content-Encoding") or "").lower() == "gzip":
            try:
                sbody = gzip.decompress(sbody)
            except OSError:
                pass
        started = now_iso()
        meta = "raw/%s_m.xml" % sid
        if meta in names:
            m = re.search(rb'ClientBeginRequest="([^"]+)"', zf.read(meta))
            started = m.group(1).decode() if m else started
        req = {"method": method, "url": url, "httpVersion": ver, "cookies": [], "headers": rh,
               "queryString": [{"name": k, "value": v} for k, v in parse_qsl(urlsplit(url).query)],
               "headersSize": -1, "bodySize": len(rbody)}
        if rbody:
            req["postData"] = {"mimeType": header(rh, "Content-Type") or "", "text": rbody.decode("utf-8", "replace")}
        mime = header(sh, "Content-Type") or ""
        entries.append({"startedDateTime": started, "time": 0, "request": req,
                        "response": {"status": int(sp[1]) if len(sp) > 1 and sp[1].isdigit() else 0,
                                     "statusText": sp[2] if len(sp) > 2 else "", "httpVersion": sp[0],
                                     "cookies": [], "headers": sh, "redirectURL": header(sh, "Location") or "",
                                     "headersSize": -1, "bodySize": len(sbody),
                                     "content": {"size": len(sbody), "mimeType": mime,
                                                 "text": sbody.decode("utf-8", "replace")}},
                        "cache": {}, "timings": {"send": 0, "wait": 0, "receive": 0}})
    har = {"log": {"version": "1.2", "creator": {"name": "saz-stand-in", "version": "1"},
                   "pages": [], "entries": entries}}
    return har, {"total_sessions": len(ids), "converted": len(entries), "skipped": skipped}


def h_convert_saz(req, raw):
    _, files = parse_multipart(raw, req.headers.get("Content-Type"))
    if "file" not in files:
        raise HttpError(422, "missing file part")
    fname, content = files["file"]
    with open(data_path("saz", "%s_%s" % (uuid.uuid4().hex[:8], safe_name(fname, "upload.saz"))), "wb") as f:
        f.write(content)
    try:
        har, stats = saz_to_har(content)
    except zipfile.BadZipFile:
        raise HttpError(422, "file is not a .saz (zip) archive")
    if not har["log"]["entries"]:
        raise HttpError(422, "no convertible sessions in the .saz archive")
    return 200, {"success": True, "har_json": har, "stats": stats}


# --------------------------------------------------------------------------- config, plans, runs

def thresholds():
    return read_json(CFG["thresholds"], {})


def h_thresholds(req, body):
    return 200, thresholds()


def h_convert_har(req, body):
    raise HttpError(404, "server-side JMX generation is not offered here; convert locally")


def count_chunks(jmx_b64):
    try:
        xml = base64.b64decode(jmx_b64).decode("utf-8")
    except (ValueError, UnicodeDecodeError):
        raise HttpError(422, "jmx_content is not base64 UTF-8")
    if "<jmeterTestPlan" not in xml:
        raise HttpError(422, "jmx_content is not a JMeter test plan")
    return xml, len(re.findall(r"<\w+\s[^>]*\btestclass=\"", xml))


def store_plan(user, project, xml, chunks, dirty=None, deleted=()):
    with LOCK:
        with open(data_path("plans", safe_name(user), safe_name(project), "plan.jmx"), "w", encoding="utf-8") as f:
            f.write(xml)
        p = data_path("plans", safe_name(user), safe_name(project), "chunks.json")
        st = read_json(p, {"chunk_ids": []})
        ids = [c for c in st["chunk_ids"] if c not in set(deleted)] + [c for c in (dirty or []) if c not in st["chunk_ids"]]
        write_json(p, {"chunk_ids": ids, "chunk_count": chunks, "updated_at": now_iso()})


def h_sync_changes(req, body):
    need(body, "user_id", "project_id", "jmx_content")
    xml, chunks = count_chunks(body["jmx_content"])
    dirty, deleted = body.get("dirty_chunk_ids") or [], body.get("deleted_chunk_ids") or []
    store_plan(body["user_id"], body["project_id"], xml, chunks, dirty, deleted)
    return 200, {"indexed_count": min(len(dirty), chunks), "chunk_count": chunks, "deleted_count": len(deleted)}


def h_index(req, raw):
    fields, _ = parse_multipart(raw, req.headers.get("Content-Type"))
    need(fields, "user_id", "project_id", "payload")
    try:
        jmx = json.loads(fields["payload"])["jmx_content"]
    except (ValueError, KeyError, TypeError):
        raise HttpError(422, "payload must be JSON with jmx_content")
    xml, chunks = count_chunks(jmx)
    store_plan(fields["user_id"], fields["project_id"], xml, chunks)
    return 200, {"indexed_count": chunks, "chunk_count": chunks, "namespace": fields.get("namespace", "global")}


def h_apply_edit(req, body):
    need(body, "operation", "jmx_content", "payload")
    xml, _ = count_chunks(body["jmx_content"])
    pl, op = body["payload"], body["operation"]
    name = pl.get("testname")
    if not name:
        raise HttpError(422, "payload.testname names the element to edit")
    m = re.search(r'<(\w+)\s[^>]*\btestname="%s"[^>]*?(/?)>' % re.escape(xml_escape(name)), xml)
    if not m:
        raise HttpError(404, "no element with testname '%s' in the plan" % name)
    end = m.end() if m.group(2) else xml.find("</%s>" % m.group(1), m.end()) + len("</%s>" % m.group(1))
    el = xml[m.start():end]
    if op == "rename":
        new = pl.get("new_name") or pl.get("name")
        if not new:
            raise HttpError(422, "rename needs payload.new_name")
        new_el = el.replace('testname="%s"' % xml_escape(name), 'testname="%s"' % xml_escape(new), 1)
    elif op == "set_property":
        prop, val = pl.get("property") or pl.get("name"), pl.get("value")
        if not prop or val is None:
            raise HttpError(422, "set_property needs payload.property and payload.value")
        val = xml_escape(str(val).lower() if isinstance(val, bool) else str(val))
        rx = re.compile(r'<(\w+Prop) name="%s"(?:/>|>.*?</\1>)' % re.escape(prop), re.S)
        if rx.search(el):
            new_el = rx.sub(lambda mm: '<%s name="%s">%s</%s>' % (mm.group(1), prop, val, mm.group(1)), el, 1)
        elif m.group(2):
            raise HttpError(422, "element '%s' has no body to hold a property" % name)
        else:
            close = el.rfind("</")
            new_el = el[:close] + '  <stringProp name="%s">%s</stringProp>\n      ' % (prop, val) + el[close:]
    else:
        raise HttpError(422, "operation '%s' is not handled by the stand-in (rename, set_property)" % op)
    updated = xml[:m.start()] + new_el + xml[end:]
    return 200, {"success": True, "chunk_id": body.get("chunk_id"), "operation": op,
                 "updated_jmx_content": base64.b64encode(updated.encode("utf-8")).decode(),
                 "updated_xml_snippet": new_el}


def xml_escape(s):
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace('"', "&quot;")


def h_test_run(req, body):
    need(body, "user_id", "har_filename", "steps")
    steps = body["steps"]
    if not isinstance(steps, list) or not all(isinstance(s, dict) and "success" in s for s in steps):
        raise HttpError(422, "steps must be a list of {step_number, name, success, status_code}")
    run_id = "run_" + uuid.uuid4().hex[:16]
    rec = dict(body, run_id=run_id, received_at=now_iso(), received_ns=time.time_ns())
    write_json(data_path("runs", run_id + ".json"), rec)
    failed = sum(1 for s in steps if not s["success"])
    return 200, {"run_id": run_id, "total_steps": len(steps), "failed_steps": failed}


def plan_headers(user, project):
    """Sampler name -> the (name, value) headers of its Header Manager in the indexed plan."""
    try:
        root = ET.parse(os.path.join(CFG["data"], "plans", safe_name(user), safe_name(project), "plan.jmx")).getroot()
    except (OSError, ET.ParseError):
        return {}
    out = {}
    for tree in root.iter("hashTree"):
        kids = list(tree)
        for el, sub in zip(kids[::2], kids[1::2]):
            for h in (h for hm in sub.findall("HeaderManager") for h in hm.iter("elementProp")):
                out.setdefault(el.get("testname"), []).append((h.findtext("stringProp[@name='Header.name']") or "",
                                                               h.findtext("stringProp[@name='Header.value']") or ""))
    return out


def first_from_response(entries, i, known):
    """(value, source entry): a value of entries[i]'s request first seen in an earlier response body."""
    for tok in dynamic_tokens(request_text(entries[i]), known):
        for e in entries[:i]:
            if tok in request_text(e):
                break
            if tok in response_body(e):
                return tok, e
    return None


def json_path(node, value, path="$", name="value"):
    """(JSONPath, key) of the first string in node equal to value, or None."""
    if node == value:
        return path, name
    for k, v in node.items() if isinstance(node, dict) else enumerate(node) if isinstance(node, list) else ():
        found = (json_path(v, value, "%s[%d]" % (path, k), name) if isinstance(k, int) else json_path(
            v, value, path + ("." + k if re.fullmatch(r"[A-Za-z_]\w*", k) else "['%s']" % k), k))
        if found:
            return found
    return None


def extractor(value, text):
    """(variable name, reinsertion_context) of an extractor taking value from a response body."""
    try:
        found = json_path(json.loads(text), value)
    except ValueError:
        found = None
    if found:
        return re.sub(r"\W", "_", found[1]), {"extractor_type": "json", "extraction_path": found[0],
                                               "match_number": "1"}
    left = text[max(0, text.find(value) - 12):text.find(value)]
    words = re.findall(r"[A-Za-z_]\w*", left)
    return "corr_" + (words[-1] if words else "value"), {
        "extractor_type": "regex", "pattern": rx_quote(left).replace('"', ".") + r"([\w-]+)", "match_number": "1"}


def previous_run(run):
    """The run of the same user, project and HAR stored last before this one ({} if none)."""
    d = os.path.join(CFG["data"], "runs")
    same = [r for r in (read_json(os.path.join(d, f), {}) for f in os.listdir(d))
            if r.get("received_ns", 0) < run.get("received_ns", 0)
            and all(r.get(k) == run.get(k) for k in ("user_id", "project_id", "har_filename"))]
    return max(same, key=lambda r: r["received_ns"], default={})


def h_quality_gate(req, body):
    need(body, "user_id", "run_id")
    path = os.path.join(CFG["data"], "runs", safe_name(body["run_id"]) + ".json")
    run = read_json(path, None)
    if run is None or run.get("user_id") != body["user_id"]:
        raise HttpError(404, "run '%s' is not stored for this user" % body["run_id"])
    failed = [s for s in run["steps"] if not s.get("success")]
    world = "B" if failed else "A"
    project = run.get("project_id") or "default"
    try:
        hars = find_hars(run["user_id"], project, run.get("har_filename")) if failed else []
        entries = [e for _, p in hars for e in har_entries(p)]
    except HttpError:
        entries = []
    plan = plan_headers(run["user_id"], project) if entries else {}
    # A value reinserted after the previous run of this HAR that still fails is not answered again.
    tried, reinserted, actions = previous_run(run).get("reinserted") or {}, {}, {}
    for s in failed:
        name, label = str(s.get("name") or "step_%s" % s.get("step_number")), str(s.get("name", "")).replace('"', "'")
        hdrs = plan.get(s.get("name"), [])
        dcai = next((v for n, v in hdrs if n.lower() == "dcai"), None)
        i = next((k for k, e in enumerate(entries)
                  if dcai and header((e.get("request") or {}).get("headers"), "DCAI") == dcai), None)
        found = first_from_response(entries, i, set(tried.get(name, []))) if i is not None else None
        if not found:
            actions[name.replace('"', "'")] = {"action": "investigate", "sampler_label": label,
                                               "status_code": str(s.get("status_code", ""))}
            continue
        value, src = found
        var, ctx = extractor(value, response_body(src))
        src_dcai = header(src["request"].get("headers"), "DCAI")
        reinserted.setdefault(name, []).append(hashlib.sha256(value.encode()).hexdigest())
        actions[var] = {"action": "reinsertion", "variable_name": var, "source_step_dcai": src_dcai,
                        "sampler_label": label, "reinsertion_context": dict(ctx, source_step_dcai=src_dcai)}
        # The failing sampler's headers as indexed, the recorded value replaced by the variable;
        # the others by hash only, so that DispatchLoop keeps their live values.
        golden = [{"name": n, "value": v.replace(value, "${%s}" % var)} if value in v else
                  {"name": n, "value_hash": hashlib.sha256(v.encode()).hexdigest()}
                  for n, v in hdrs if n.lower() != "dcai"]
        if any("value" in h for h in golden):
            actions[name.replace('"', "'")] = {"action": "restore_sampler", "dcai_ref": dcai,
                                               "sampler_label": label, "golden_config": {"headers": golden}}
    run["reinserted"] = reinserted
    write_json(path, run)
    if reinserted:
        conv = {"recommendation": "run_again", "reason": "reinsert %s" % ", ".join(
            "%s under %s for '%s'" % (k, a["source_step_dcai"], a["sampler_label"]) for k, a in actions.items()
            if a["action"] == "reinsertion")}
    elif failed:
        f0 = failed[0]
        reason = "%d of %d steps failed in run %s; first failure '%s' (HTTP %s): %s" % (
            len(failed), len(run["steps"]), run["run_id"], f0.get("name"), f0.get("status_code"),
            f0.get("error") or "no error text")
        conv = {"recommendation": "stop_investigate", "reason": reason.replace('"', "'")}
    else:
        conv = {"recommendation": "stop_converged", "reason": "all %d steps passed" % len(run["steps"])}
    diag = {"run_id": run["run_id"], "failed_steps": [
        {"step_number": s.get("step_number"), "label": str(s.get("name", "")).replace('"', "'"),
         "error": str(s.get("error") or "").replace('"', "'"), "status_code": str(s.get("status_code", ""))}
        for s in failed]}
    return 200, {"ok": True, "world": world, "run_id": run["run_id"], "candidate_actions": actions,
                 "convergence": conv, "escalation_diagnostics": diag}


# --------------------------------------------------------------------------- prompts and agents

def clip(s, key, default):
    n = int(thresholds().get(key, default))
    return s if len(s) <= n else s[:n] + "\n... [truncated]"


def h_build_prompt(req, body):
    need(body, "mode")
    mode = body["mode"].upper()
    tgt = (body.get("target_language") or "groovy").lower()
    if mode == "FIX":
        need(body, "error", "script")
        p = "MODE: FIX\n<ERROR>\n%s\n</ERROR>\n<SCRIPT language=\"%s\">\n```%s\n%s\n```\n</SCRIPT>" % (
            clip(body["error"], "max_error_length", 2000), tgt, tgt, clip(body["script"], "max_script_length", 10000))
    elif mode == "CONVERT":
        need(body, "script")
        src = (body.get("source_language") or "unknown").lower()
        p = "MODE: CONVERT\nFrom: %s  To: %s\n<SCRIPT language=\"%s\">\n```%s\n%s\n```\n</SCRIPT>" % (
            src, tgt, src, src, clip(body["script"], "max_script_length", 10000))
    elif mode == "GENERATE":
        need(body, "instruction")
        p = ("MODE: GENERATE\n<INSTRUCTION language=\"%s\">\n%s\n</INSTRUCTION>\n"
             "Answer with one fenced %s code block for a JMeter JSR223 element." % (
                 tgt, clip(body["instruction"], "max_instruction_length", 5000), tgt))
    else:
        raise HttpError(422, "mode must be FIX, CONVERT or GENERATE")
    return 200, {"ok": True, "mode": mode, "prompt": p, "length": len(p)}


def plan_elements(ctx):
    out = []

    def walk(o):
        if isinstance(o, dict):
            if isinstance(o.get("ref"), str):
                out.append(o)
            for v in o.values():
                walk(v)
        elif isinstance(o, list):
            for v in o:
                walk(v)
    walk(ctx)
    return out


def flat(s):
    return str(s).replace('"', "'")


def suzy(prompt):
    p = prompt.strip()
    fence = re.search(r"```\w*\n(.*?)\n```", p, re.S)
    if p.startswith("MODE: FIX") and fence:
        err = re.search(r"<ERROR>\n(.*?)\n</ERROR>", p, re.S)
        first = (err.group(1).strip().splitlines() or ["?"])[0] if err else "?"
        what, code = "Fix for: " + first, "// Fix for: %s\n%s" % (first, fence.group(1))
    elif p.startswith("MODE: CONVERT") and fence:
        src = re.search(r"From: (\S+)", p)
        what = "Converted from " + (src.group(1) if src else "unknown")
        code = "// %s\n%s" % (what, fence.group(1))
    else:
        m = (re.search(r"<INSTRUCTION[^>]*>\n(.*?)\n</INSTRUCTION>", p, re.S)
             or re.search(r"script for JMeter: (.*)", p, re.S))
        instr = (m.group(1) if m else p).strip()
        line = " ".join(instr.split())
        what = line
        code = "// %s\nlog.info('%s')\nvars.put('SCRIPT_INSTRUCTION', '%s')" % (
            line, line.replace("\\", "\\\\").replace("'", "\\'"), line.replace("\\", "\\\\").replace("'", "\\'"))
    return "%s\n```groovy\n%s\n```" % (what, code)


def george(prompt, ctx):
    els = plan_elements(ctx)
    low = prompt.lower()
    target = None
    named = [e for e in els if e["ref"] in prompt] + sorted(
        [e for e in els if e.get("name") and re.search(r"(?<!\w)%s(?!\w)" % re.escape(str(e["name"])), prompt, re.I)],
        key=lambda e: -len(str(e["name"])))
    target = named[0] if named else None
    muts, why = [], "no element of the test plan context is named in the request"
    if target is not None:
        base = {"ref": target["ref"], "confidence": "0.6", "purpose": flat(" ".join(prompt.split())[:200])}
        # before_state holds what undo restores: the name for a rename, the changed property
        # (as far as the context tells it) for a set_property.
        was_enabled = {"TestElement.enabled": flat(target.get("enabled", True)).lower()}
        rn = re.search(r"rename\b.*?\bto\s+[\"']?([^\"'\n]+?)[\"']?\s*\.?$", prompt, re.I | re.M)
        kv = re.search(r"\bset\s+([\w.]+)\s*(?:=|to)\s*[\"']?([^\"'\s]+)", prompt, re.I)
        ad = re.search(r"\badd\s+(?:an?\s+)?(\w+)\s+named\s+[\"']?([^\"'\n]+?)[\"']?\s+(?:under|in)\s", prompt, re.I)
        if ad:  # an add names its parent in parent_ref and has no ref of its own
            muts.append(dict(op="add", parent_ref=target["ref"], element_type=ad.group(1), new_name=flat(ad.group(2)),
                             **{k: v for k, v in base.items() if k != "ref"}))
        elif rn:
            muts.append(dict(op="rename", new_name=flat(rn.group(1).strip()),
                             before_state={"name": flat(target.get("name", ""))}, **base))
        elif re.search(r"\b(disable|turn off|skip)\b", low):
            muts.append(dict(op="set_property", properties={"TestElement.enabled": "false"}, before_state=was_enabled, **base))
        elif re.search(r"\benable\b", low):
            muts.append(dict(op="set_property", properties={"TestElement.enabled": "true"}, before_state=was_enabled, **base))
        elif kv:
            muts.append(dict(op="set_property", properties={kv.group(1): flat(kv.group(2))}, before_state={}, **base))
        why = "%s %s" % (muts[0]["op"], target["ref"]) if muts else "found %s but no add/rename/enable/disable/set in the request" % target["ref"]
    text = "Planned %d change(s) on %d element(s) in the plan context: %s." % (len(muts), len(els), flat(why))
    return text, {"mutations": muts}


def carrie(payload, mode):
    if isinstance(payload, dict) and mode == "boundaries":
        v, snip = str(payload.get("value", "")), str(payload.get("snippet", ""))
        i = snip.find(v) if v else -1
        if i < 0:
            return dumps({"found": False, "left_boundary": "", "right_boundary": ""})
        return dumps({"found": True, "left_boundary": snip[max(0, i - 12):i],
                      "right_boundary": snip[i + len(v):i + len(v) + 12]})
    text = payload if isinstance(payload, str) else dumps(payload)
    codes = re.findall(r"\b([1-5]\d\d)\b", text)
    kw = re.search(r"(token|csrf|xsrf|session|expired|nonce|viewstate|invalid_grant|unauthori[sz]ed)", text, re.I)
    corr = bool(kw) or any(c in ("401", "403", "419", "440") for c in codes)
    hit = kw.group(0) if kw else (codes[0] if codes else "")
    pos = text.find(hit) if hit else 0
    cause = ("A dynamic value (%s) from an earlier response is sent unchanged" % hit if corr else
             "The failure (%s) does not point at a dynamic value" % (("HTTP " + codes[0]) if codes else "no status"))
    steps = ("1. Find the earlier response that issues the %s value. 2. Add an extractor there. "
             "3. Replace the recorded value with the variable." % hit) if corr else \
        "1. Check the request data and server state. 2. Re-run the step."
    return dumps({"is_correlation_issue": corr, "cause": flat(cause),
                  "sample_context": flat(text[max(0, pos - 150):pos + 150]), "fix_steps": flat(steps)})


def rx_quote(s):
    return re.sub(r"([\\.^$|?*+()\[\]{}])", r"\\\1", s)


def rupert_goal(goal, ctx):
    """Boundaries or example value from a free-form goal: "between X and Y", else a quoted name or
    word of the goal followed in the context by = or : (or an HTML value=), the longest such left
    boundary first, else a quoted or digit-bearing word of the goal found in the context as the value
    itself. When the goal is its own context, a name counts only if the goal names it twice."""
    b = re.search(r"between\s+(\"[^\"]+\"|'[^']+'|\S+)\s+and\s+(\"[^\"]+\"|'[^']+'|\S+)", goal, re.I)
    if b:
        return [g[1:-1] if g[0] in "\"'" and g[-1] == g[0] and len(g) > 1 else g for g in b.groups()] + [""]
    quoted = [a or b for a, b in re.findall(r"\"([^\"]+)\"|'([^']+)'", goal)]
    words = list(dict.fromkeys(re.findall(r"[\w.-]{2,}", goal)))
    for names in (quoted, words):
        found = [m for m in (re.search(r"(?<![\w.-])" + re.escape(n) + r"(\"?\s*[:=]\s*\"?|[\"']\s+value=[\"'])([^\"'&;,\s<>{}]+)",
                                       ctx, re.I) for n in names if ctx != goal or goal.count(n) > 1) if m]
        if found:
            m = max(found, key=lambda m: m.start(2) - m.start())
            return ctx[m.start():m.start(2)], ctx[m.end():m.end() + 1], m.group(2)
    if goal not in ctx:
        for v in quoted + [w for w in words if re.search(r"\d", w)]:
            if v in ctx:
                return "", "", v
    return "", "", ""


def rupert(payload):
    p = payload if isinstance(payload, dict) else {}
    goal = str(p.get("goal") or "")
    if "messages" in p:
        # The last turn that is not an earlier answer is the goal, the turns before it the context
        turns = [m for m in p["messages"] or [] if isinstance(m, dict) and m.get("role") != "assistant"]
        goal = str(turns[-1].get("content", "")) if turns else ""
        p = {"context": "\n".join(str(m.get("content", "")) for m in turns[:-1]) or goal}
    left, right = p.get("left", ""), p.get("right", "")
    ctx = p.get("context") or p.get("context_snippet") or p.get("original_har_response_body") or ""
    ex = p.get("example_value") or ""
    if goal and not (left or right or ex):
        left, right, ex = rupert_goal(goal, ctx)
    if ex and ex in ctx and not (left or right):
        i = ctx.find(ex)
        left, right = ctx[max(0, i - 12):i], ctx[i + len(ex):i + len(ex) + 8]
    if not (left or right):
        return dumps({"regex": "", "verified": False, "reason": "no boundaries or example value in the request"})
    rx = rx_quote(left) + r"(.+?)" + rx_quote(right)
    m = re.search(rx, ctx, re.S) if ctx else None
    return dumps({"regex": rx, "template": "$1$", "match_number": "1", "left_boundary": left,
                  "right_boundary": right, "verified": bool(m and (not ex or m.group(1) == ex))})


def quinn(ctx):
    els = plan_elements(ctx)
    off = [e["ref"] for e in els if str(e.get("enabled", True)).lower() == "false"]
    types = {}
    for e in els:
        types[str(e.get("type", "?"))] = types.get(str(e.get("type", "?")), 0) + 1
    return "Scanned %d element(s): %s. Disabled: %s." % (
        len(els), ", ".join("%s x%d" % kv for kv in sorted(types.items())) or "none", ", ".join(off) or "none")


def h_dispatch(req, body):
    check_session(req)
    need(body, "agent")
    agent, mode, payload = body["agent"], body.get("mode"), body.get("payload")
    ctx = body.get("test_plan_context")
    trace = (body.get("metadata") or {}).get("trace_id") or uuid.uuid4().hex
    extra = {}
    if agent == "suzy":
        text = suzy(str(payload or ""))
    elif agent == "george":
        text, extra["mutations"] = george(payload if isinstance(payload, str) else dumps(payload), ctx)
    elif agent == "carrie":
        text = carrie(payload, mode)
    elif agent == "rupert":
        text = rupert(payload)
    elif agent == "quinn":
        text = quinn(ctx)
    else:
        raise HttpError(422, "unknown agent '%s'" % agent)
    with open(data_path("dispatch.jsonl"), "a", encoding="utf-8") as f:
        f.write(dumps({"at": now_iso(), "agent": agent, "mode": mode, "trace_id": trace}) + "\n")
    out = {"ok": True, "agent": agent, "text": text, "raw": text}
    out.update(extra)
    out["meta"] = {"trace_id": trace, "agent": agent, "mode": mode or "", "model": "stand-in"}
    return 200, out


def h_poll(req, body):
    raise HttpError(404, "no such task: this stand-in answers dispatch synchronously")


def h_verdict(req, body):
    need(body, "verdict", "mutation")
    mut = body["mutation"]
    if not isinstance(mut, dict) or not mut.get("op") or not (mut.get("element_ref") or mut.get("element_name")):
        raise HttpError(422, "mutation needs op and element_ref or element_name")
    vid = "verdict_" + uuid.uuid4().hex[:12]
    with LOCK, open(data_path("verdicts.jsonl"), "a", encoding="utf-8") as f:
        f.write(dumps(dict(body, verdict_id=vid, user_id=None, received_at=now_iso())) + "\n")
    return 200, {"ok": True, "verdict_id": vid, "verdict": body["verdict"]}


# --------------------------------------------------------------------------- HTTP plumbing

JSON, RAW = "json", "raw"
ROUTES = {
    ("POST", "/api/auth/session"): (h_session, JSON, True),
    ("POST", "/api/billing"): (h_billing, JSON, True),
    ("POST", "/api/har"): (h_har_actions, JSON, True),
    ("POST", "/api/har/upload"): (h_upload, RAW, True),
    ("POST", "/api/har/upload-external"): (h_upload_external, RAW, True),
    ("POST", "/api/har/smart-search"): (h_smart_search, JSON, False),
    ("POST", "/api/correlation/scan-missed-candidates"): (h_missed_candidates, JSON, False),
    ("POST", "/api/har/resolve-unresolved-variable"): (h_resolve, JSON, False),
    ("POST", "/api/har/convert-saz"): (h_convert_saz, RAW, True),
    ("GET", "/api/config/thresholds"): (h_thresholds, JSON, False),
    ("POST", "/api/jmeter/convert-har"): (h_convert_har, JSON, True),
    ("POST", "/api/test-plan/sync-changes"): (h_sync_changes, JSON, True),
    ("POST", "/api/test-plan/index"): (h_index, RAW, True),
    ("POST", "/api/test-plan/apply-edit"): (h_apply_edit, JSON, True),
    ("POST", "/api/locust/test-run/results"): (h_test_run, JSON, True),
    ("POST", "/api/correlation/quality-gate"): (h_quality_gate, JSON, True),
    ("POST", "/api/agent/build-prompt"): (h_build_prompt, JSON, False),
    ("POST", "/api/agent/dispatch"): (h_dispatch, JSON, True),
    ("POST", "/api/agent/mutation-verdict"): (h_verdict, JSON, True),
}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "backend-stand-in/1"

    def log_message(self, fmt, *args):
        if not CFG.get("quiet"):
            sys.stderr.write("[stand-in] %s\n" % (fmt % args))

    def read_body(self):
        if "chunked" in (self.headers.get("Transfer-Encoding") or "").lower():
            out = b""
            while True:
                n = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if n == 0:
                    while self.rfile.readline() not in (b"\r\n", b"\n", b""):
                        pass
                    break
                out += self.rfile.read(n)
                self.rfile.readline()
        else:
            out = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if (self.headers.get("Content-Encoding") or "").lower() == "gzip":
            try:
                out = gzip.decompress(out)
            except OSError:
                raise HttpError(400, "body says gzip but is not gzip")
        return out

    def auth(self):
        a = self.headers.get("Authorization") or ""
        key = a[7:].strip() if a.lower().startswith("bearer ") else (self.headers.get("X-API-Key") or "").strip()
        if not key or not secrets.compare_digest(key, CFG["api_key"]):
            raise HttpError(401, "API key is invalid or revoked" if key else "API key required",
                            {"message": "API key is invalid or revoked"})
        self.key_hash = hashlib.sha256(key.encode()).hexdigest()

    def handle_any(self, method):
        path = urlsplit(self.path).path.rstrip("/") or "/"
        try:
            body = self.read_body() if method == "POST" else b""
            route = ROUTES.get((method, path))
            if route is None and method == "GET" and path.startswith("/api/agent/dispatch/"):
                route = (h_poll, JSON, True)
            if route is None:
                raise HttpError(404, "Not Found: %s %s" % (method, path))
            fn, kind, needs_key = route
            # Clients that send no key (search, thresholds, prompt building) are let through
            # keyless; a key that is sent must be the accepted one. /api/har's "list" is keyless.
            keyless = not needs_key or (path == "/api/har" and b'"list"' in body)
            if not keyless or self.headers.get("Authorization") or self.headers.get("X-API-Key"):
                self.auth()
            if kind == JSON and method == "POST":
                try:
                    body = json.loads(body.decode("utf-8") or "{}")
                except (ValueError, UnicodeDecodeError):
                    raise HttpError(400, "body is not JSON")
                if not isinstance(body, dict):
                    raise HttpError(400, "body must be a JSON object")
            status, obj = fn(self, body)
        except HttpError as e:
            status, obj = e.status, dict({"detail": e.detail}, **e.extra)
        except Exception as e:  # a bug in the stand-in: still answer with a detail
            status, obj = 500, {"detail": "stand-in error: %s: %s" % (type(e).__name__, e)}
        data = dumps(obj).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        self.handle_any("GET")

    def do_POST(self):
        self.handle_any("POST")


def main(argv=None):
    env = os.environ.get
    ap = argparse.ArgumentParser(description="Stand-in for the plug-in's backend service (127.0.0.1 only)")
    ap.add_argument("--port", type=int, default=int(env("BACKEND_PORT", "8765")))
    ap.add_argument("--data", default=env("BACKEND_DATA", "./backend-data"))
    ap.add_argument("--api-key", "--key", dest="api_key", default=env("BACKEND_API_KEY", "test-key"))
    ap.add_argument("--files-limit", type=int, default=int(env("BACKEND_FILES_LIMIT", "5")))
    ap.add_argument("--bytes-limit", type=int, default=int(env("BACKEND_BYTES_LIMIT", str(50 * 1024 * 1024))))
    ap.add_argument("--max-file-size", type=int, default=int(env("BACKEND_MAX_FILE_SIZE", str(10 * 1024 * 1024))))
    ap.add_argument("--thresholds", default=env("BACKEND_THRESHOLDS", os.path.join(HERE, "thresholds.json")))
    ap.add_argument("--quiet", action="store_true")
    a = ap.parse_args(argv)
    CFG.update(vars(a), data=os.path.abspath(a.data))
    os.makedirs(CFG["data"], exist_ok=True)
    srv = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    srv.daemon_threads = True
    print("LISTENING 127.0.0.1:%d" % srv.server_address[1], flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        srv.server_close()


if __name__ == "__main__":
    main()
