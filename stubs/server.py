#!/usr/bin/env python3
"""Local replacement for the app's API server (/api/v2/...) and for AMap's input-tips web service
(/v3/assistant/inputtips), for running the app here. Python 3 standard library only; data in memory,
uploads in a temporary folder. The SMS gateway is stood in for by printing each code to the log.

    python3 stubs/server.py PORT [--latest-version 1.0.0] [--latest-url URL] [--app-url URL]

PORT 0 takes a free port; the port is printed on start as "listening on PORT".
"""
import argparse
import email.parser
import json
import os
import random
import re
import secrets
import sys
import tempfile
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, urlparse

PLACES = os.path.join(os.path.dirname(os.path.abspath(__file__)), "places.txt")
lock = threading.Lock()
settings = {}
upload_dir = tempfile.mkdtemp(prefix="sysphoto-uploads-")
next_id = [1]
users = {}      # id -> {id, mobile, password, weixin}
tokens = {}     # token -> user id
persons = {}    # id -> {id, owner, nickname, avatarUrl, surname, name, birthYear, birthMonth, birthDay, sex, ...}
events = {}     # id (int) -> event dict
codes = {}      # (mobile, action) -> code
suggestions = []
shares = {}


def new_id():
    next_id[0] += 1
    return str(next_id[0])


def ok(data=None, **extra):
    reply = {"success": True, "msg": ""}
    if data is not None:
        reply["data"] = data
    reply.update(extra)
    return reply


def fail(msg):
    return {"success": False, "msg": msg}


def create_user(mobile="", password="", weixin=""):
    uid = new_id()
    users[uid] = {"id": uid, "mobile": mobile, "password": password, "weixin": weixin}
    persons[uid] = person_fields({"id": uid, "owner": uid, "originPersonId": "", "relation": ""}, {})
    return users[uid]


def session(user):
    token = secrets.token_hex(16)
    tokens[token] = user["id"]
    return token


def person_fields(person, body):
    for key in ("nickname", "avatarUrl", "surname", "name", "sex"):
        if key in body or key not in person:
            person[key] = str(body.get(key) or "")
    birth = body.get("birthDate") or {}
    for key, field in (("year", "birthYear"), ("month", "birthMonth"), ("day", "birthDay")):
        if key in birth or field not in person:
            person[field] = int(birth.get(key) or 0)
    return person


def person_json(person):
    own = [e for e in events.values() if e["personId"] == person["id"]]
    result = {k: v for k, v in person.items() if k != "owner"}
    result["eventAmount"] = len(own)
    result["photoAmount"] = len([e for e in own if e["imageUrl"]])
    return result


def user_persons(uid):
    return sorted((p for p in persons.values() if p["owner"] == uid), key=lambda p: (p["id"] != uid, int(p["id"])))


def event_json(event):
    result = {k: event[k] for k in ("id", "startYear", "startMonth", "startDay", "title", "description",
                                    "imageUrl", "location", "style")}
    result["thumbnail"] = event["imageUrl"]
    result["creator"] = {"id": event["creatorId"]}
    result["ownPerson"] = {"id": event["personId"]}
    return result


def event_fields(event, form):
    for key in ("startYear", "startMonth", "startDay", "title", "description", "location", "style", "imageUrl",
                "category"):
        if key in form or key not in event:
            event[key] = form.get(key, "")
    return event


def ordered(items, order):
    if order == "date":
        return sorted(items, key=date_key)
    if order == "-date":
        return sorted(items, key=date_key, reverse=True)
    return sorted(items, key=lambda e: int(e["id"]), reverse=True)


def date_key(event):
    return tuple(int(event[k]) if str(event[k]).isdigit() else 0 for k in ("startYear", "startMonth", "startDay"))


def page_of(items, query):
    amount, page = query.get("amount", ""), query.get("page", "")
    if not (amount.isdigit() and page.isdigit()) or int(amount) == 0:
        return items, False
    start = int(amount) * int(page)
    return items[start:start + int(amount)], start + int(amount) < len(items)


def check_code(mobile, code, action=None):
    return any(m == mobile and c == code and (action is None or a == action) for (m, a), c in codes.items())


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def do_PUT(self):
        self.route("PUT")

    def do_PATCH(self):
        self.route("PUT")

    def do_DELETE(self):
        self.route("DELETE")

    def route(self, method):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        length = int(self.headers.get("Content-Length") or 0)
        self.body = self.rfile.read(length) if length else b""
        path = url.path
        if method == "GET" and path.startswith("/files/"):
            return self.send_file(os.path.join(upload_dir, os.path.basename(path)))
        if path == "/v3/assistant/inputtips":
            return self.send_json(input_tips(query))
        if not path.startswith("/api/v2/"):
            return self.send_json(fail("not found"), 404)
        token = self.headers.get("authorization")
        uid = tokens.get(token) if token is not None else None
        if token is not None and uid is None:
            return self.send_json(fail("登录已失效，请重新登录"))
        with lock:
            reply = self.api(method, path[len("/api/v2/"):].rstrip("/"), query, uid)
        self.send_json(reply)

    def api(self, method, path, query, uid):
        form = self.form()
        if (method, path) == ("POST", "uitls/captcha/sms"):
            code = "%06d" % random.randint(0, 999999)
            codes[(form.get("mobile", ""), form.get("action", ""))] = code
            print("SMS %s %s %s" % (form.get("mobile", ""), form.get("action", ""), code), flush=True)
            return ok()
        if (method, path) == ("GET", "uitls/captcha/check"):
            return ok() if check_code(query.get("mobile"), query.get("verifyCode")) else fail("验证码错误")
        if (method, path) == ("POST", "mobile/signup"):
            mobile = form.get("phoneNumber", "")
            if not check_code(mobile, form.get("verifyCode"), "register"):
                return fail("验证码错误")
            if any(u["mobile"] == mobile for u in users.values()):
                return fail("该手机号已注册")
            user = create_user(mobile, form.get("password", ""))
            return ok({"id": user["id"], "accessToken": session(user)})
        if (method, path) == ("POST", "mobile/signin"):
            for user in users.values():
                if user["mobile"] and user["mobile"] == form.get("userName") and user["password"] == form.get("password"):
                    return ok({"id": user["id"], "accessToken": session(user), "bindWeixin": bool(user["weixin"])})
            return fail("手机号或密码错误")
        if (method, path) == ("POST", "mobile/resetpassword"):
            mobile = form.get("phoneNumber", "")
            user = next((u for u in users.values() if u["mobile"] == mobile), None)
            if user is None or not check_code(mobile, form.get("verifyCode"), "resetPassword"):
                return fail("验证码错误")
            user["password"] = form.get("newPassword", "")
            return ok()
        if (method, path) == ("POST", "union/signin/weixin_android"):
            code = self.json().get("code", "")
            user = next((u for u in users.values() if u["weixin"] == code), None) or create_user(weixin=code)
            return ok({"id": user["id"], "accessToken": session(user), "mobile": int(user["mobile"] or 0)})
        if (method, path) == ("GET", "uitls/latest/android"):
            return {"version": settings["latest_version"], "url": settings["latest_url"]}
        if (method, path) == ("GET", "uitls/app/android"):
            return {"url": settings["app_url"]}
        if uid is None:
            return fail("请先登录")
        user = users[uid]
        if (method, path) == ("POST", "mobile/bind"):
            if not check_code(form.get("phoneNumber"), form.get("verifyCode"), "bind"):
                return fail("验证码错误")
            user["mobile"], user["password"] = form.get("phoneNumber", ""), form.get("password", "")
            return ok()
        if (method, path) == ("POST", "union/bind/weixin_android"):
            user["weixin"] = self.json().get("code", "")
            return ok()
        if (method, path) == ("GET", "users/me"):
            own = persons[uid]
            return ok({"id": uid, "nickname": own["nickname"], "avatarUrl": own["avatarUrl"]})
        if method == "POST" and path == "users/%s/avatar" % uid:
            persons[uid]["avatarUrl"] = self.save_upload()
            return ok()
        if (method, path) == ("POST", "uitls/upload"):
            return ok(results=[{"url": self.save_upload()}])
        if (method, path) == ("POST", "uitls/suggestion"):
            suggestions.append(form.get("detail", ""))
            return ok()
        if (method, path) == ("GET", "persons"):
            return ok([person_json(p) for p in user_persons(uid)])
        if (method, path) == ("POST", "persons"):
            body = self.json()
            pid = new_id()
            persons[pid] = person_fields({"id": pid, "owner": uid, "originPersonId": str(body.get("originPersonId", "")),
                                          "relation": str(body.get("relation", ""))}, body)
            return ok(person_json(persons[pid]))
        match = re.fullmatch(r"persons/(\w+)", path)
        if match:
            person = persons.get(match.group(1))
            if person is None or person["owner"] != uid:
                return fail("没有这个家人")
            if method == "PUT":
                person_fields(person, self.json())
                return ok(person_json(person))
            if method == "DELETE":
                if person["id"] == uid:
                    return fail("不能删除自己")
                for eid in [e for e, v in events.items() if v["personId"] == person["id"]]:
                    del events[eid]
                del persons[person["id"]]
                return ok()
        if (method, path) == ("POST", "events"):
            person = persons.get(form.get("personId"))
            if person is None or person["owner"] != uid:
                return fail("没有这个家人")
            eid = int(new_id())
            events[eid] = event_fields({"id": str(eid), "creatorId": uid, "personId": person["id"]}, form)
            return ok(event_json(events[eid]))
        if (method, path) == ("GET", "events/all"):
            mine = [e for e in events.values() if persons[e["personId"]]["owner"] == uid]
            items, can_next = page_of(ordered(mine, query.get("order")), query)
            return ok([event_json(e) for e in items], canNext=can_next)
        if (method, path) == ("GET", "events"):
            mine = [e for e in events.values() if e["personId"] == query.get("personId")
                    and persons[e["personId"]]["owner"] == uid]
            items, can_next = page_of(ordered(mine, query.get("order")), query)
            return ok([event_json(e) for e in items], canNext=can_next)
        if (method, path) == ("POST", "events/share"):
            person = persons.get(str(self.json().get("personId")))
            if person is None or person["owner"] != uid:
                return fail("没有这个家人")
            share = secrets.token_hex(8)
            shares[share] = person["id"]
            return ok(share)
        match = re.fullmatch(r"events/(\d+)", path)
        if match:
            event = events.get(int(match.group(1)))
            if event is None or persons[event["personId"]]["owner"] != uid:
                return fail("没有这条记录")
            if method == "PUT":
                event_fields(event, form)
                return ok(event_json(event))
            if method == "DELETE":
                del events[int(event["id"])]
                return ok()
        return fail("not found")

    def form(self):
        if not self.headers.get("Content-Type", "").startswith("application/x-www-form-urlencoded"):
            return {}
        return {k: v[0] for k, v in parse_qs(self.body.decode("utf-8"), keep_blank_values=True).items()}

    def json(self):
        try:
            return json.loads(self.body.decode("utf-8") or "{}")
        except ValueError:
            return {}

    def save_upload(self):
        head = b"Content-Type: " + self.headers.get("Content-Type", "").encode() + b"\r\n\r\n"
        message = email.parser.BytesParser().parsebytes(head + self.body)
        for part in message.get_payload() if message.is_multipart() else []:
            if part.get_param("name", header="content-disposition") == "file":
                name = new_id() + "-" + os.path.basename(part.get_filename() or "upload.jpg")
                with open(os.path.join(upload_dir, name), "wb") as out:
                    out.write(part.get_payload(decode=True))
                return "http://%s/files/%s" % (self.headers.get("Host"), quote(name))
        return ""

    def send_file(self, path):
        if not os.path.isfile(path):
            return self.send_json(fail("not found"), 404)
        with open(path, "rb") as f:
            self.send_bytes(f.read(), "image/jpeg", 200)

    def send_json(self, reply, status=200):
        self.send_bytes(json.dumps(reply, ensure_ascii=False).encode("utf-8"), "application/json; charset=utf-8", status)

    def send_bytes(self, data, content_type, status):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, fmt, *args):
        print("%s %s" % (self.address_string(), fmt % args), flush=True)


def input_tips(query):
    keywords = query.get("keywords", "").strip()
    if not keywords:
        return {"status": "0", "info": "INVALID_PARAMS", "count": "0", "tips": []}
    with open(PLACES, encoding="utf-8") as f:
        tips = [{"name": line.strip()} for line in f if line.strip() and keywords in line]
    return {"status": "1", "info": "OK", "count": str(len(tips)), "tips": tips}


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("port", type=int)
    parser.add_argument("--latest-version", default="1.0.0")
    parser.add_argument("--latest-url", default="")
    parser.add_argument("--app-url", default="")
    args = parser.parse_args()
    settings.update(latest_version=args.latest_version, latest_url=args.latest_url, app_url=args.app_url)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("listening on %d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    sys.exit(main())
