#!/usr/bin/env python3
"""Stand-in for the app's PHP REST backend, used for local runs and tests.

Usage: python3 stubs/hr_server.py PORT   (listens on 127.0.0.1:PORT; PORT 0 picks a free one)

It answers the calls HrApiService (Retrofit + Gson) makes. The last path segment picks the script
(auth.php, dashboard.php, ...) and the `action` query parameter the call, so any base path works
(/api/auth.php?action=login). Every reply is HTTP 200 with JSON {"success", "message", "data"},
errors included, as the PHP app does. Auth: "Authorization: Bearer <token>" or "X-Auth-Token".

State lives in memory, loaded from seed.json beside this file (HR_STUB_SEED overrides the path),
and is lost on exit. Uploads go to a temporary folder and are served at /uploads/<file>.
HR_STUB_NOW=2026-12-16T09:41:00 fixes "now" for repeatable runs; otherwise the local clock is used.
Standard library only (Python 3.11).
"""
import json, mimetypes, os, re, shutil, signal, sys, tempfile, threading, traceback, uuid
from datetime import date, datetime, timedelta
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from types import SimpleNamespace
from urllib.parse import parse_qs, urlparse

LATE_GRACE_MINUTES = 5
SATURDAY_END = "14:00:00"
HR_ROLES = ("hr", "admin")
TASK_STATUSES = ("pending", "in_progress", "completed")
TASK_PRIORITIES = ("low", "medium", "high", "urgent")
MARK_STATUSES = ("present", "late", "absent", "half_day", "on_leave")

LOCK = threading.Lock()  # one request at a time touches the state
S = {}                   # all state, see load_state()
TOKENS = {}              # token -> user id
UPLOAD_DIR = ""
FIXED_NOW = datetime.fromisoformat(os.environ["HR_STUB_NOW"]) if os.environ.get("HR_STUB_NOW") else None

class Fail(Exception):
    """Raised by a handler; becomes {"success": false, "message": ...}."""

def now():
    return FIXED_NOW or datetime.now().replace(microsecond=0)

def stamp():
    return now().strftime("%Y-%m-%d %H:%M:%S")

def load_state(path):
    with open(path, encoding="utf-8") as f:
        S.update(json.load(f))
    for key in ("users", "leave_types", "holidays", "tasks", "attendance", "leaves", "notifications",
                "notices", "documents"):
        S.setdefault(key, [])
    for u in S["users"]:
        u.setdefault("user_type", u["role"])
        u.setdefault("profile_picture", None)

def next_id(table):
    """Notices share the notification id sequence, so delete_notice can take either id."""
    tables = ("notifications", "notices") if table in ("notifications", "notices") else (table,)
    return max((row["id"] for t in tables for row in S[t]), default=0) + 1


# ---------------------------------------------------------------- helpers

def text(p, key):
    return "" if p.get(key) is None else str(p[key]).strip()

def integer(p, key, required=True):
    if not text(p, key):
        if required:
            raise Fail(f"{key} is required")
        return None
    try:
        return int(float(p[key]))
    except ValueError:
        raise Fail(f"Invalid {key}")

def number(p, *keys):
    """The first of keys that is given, as a float; None when none is."""
    for key in (k for k in keys if text(p, k)):
        try:
            return float(p[key])
        except ValueError:
            raise Fail(f"Invalid {key}")
    return None

def parse_day(value, name):
    try:
        return date.fromisoformat(str(value).strip()[:10])
    except ValueError:
        raise Fail(f"Invalid {name}, expected YYYY-MM-DD")

def norm_time(value, name):
    """'9:05' or '09:05:00' -> '09:05:00'; blank -> None."""
    v = "" if value is None else str(value).strip()
    for fmt in ("%H:%M:%S", "%H:%M"):
        try:
            return datetime.strptime(v, fmt).strftime("%H:%M:%S") if v else None
        except ValueError:
            pass
    raise Fail(f"Invalid {name}, expected HH:MM or HH:MM:SS")

def secs(t):
    return None if not t else sum(int(x) * m for x, m in zip(t.split(":"), (3600, 60, 1)))

def ampm(t):
    return datetime.strptime(t, "%H:%M:%S").strftime("%I:%M %p") if t else None

def nice_date(d):
    return date.fromisoformat(d).strftime("%a, %d %b %Y")

def is_hr(user):
    return user is not None and user["role"] in HR_ROLES

def user_by_id(uid):
    return next((u for u in S["users"] if u["id"] == uid), None)

def public_user(u):
    return {k: u[k] for k in ("id", "name", "email", "role")}

def need(ok, message):
    """Fail with message unless ok; returns ok."""
    if not ok:
        raise Fail(message)
    return ok

def find(table, row_id, message):
    return need(next((r for r in S[table] if r["id"] == row_id), None), message)

def newest_first(rows, key="created_at"):
    return sorted(rows, key=lambda r: (r.get(key) or "", r["id"]), reverse=True)

def notify(uid, title, message, ntype, entity, entity_id, sender):
    S["notifications"].append({
        "id": next_id("notifications"), "user_id": uid, "title": title, "message": message, "type": ntype,
        "is_read": False, "related_entity": entity, "related_entity_id": entity_id, "created_at": stamp(),
        "related_user_id": sender["id"]})


# ---------------------------------------------------------------- attendance maths

def att_calc(r):
    """Minutes and hours of one attendance row, measured against the shift of its date."""
    d = date.fromisoformat(r["date"])
    sunday, saturday = d.weekday() == 6, d.weekday() == 5
    start = secs(S["shift"]["start_time"])
    end = secs(SATURDAY_END if saturday else S["shift"]["end_time"])
    cin, cout = secs(r.get("check_in")), secs(r.get("check_out"))
    late = early = overtime = 0
    hours = 0.0
    if cin is not None and not sunday:
        late = max(0, cin - start) // 60
    if cin is not None and cout is not None:
        hours = round(max(0, cout - cin) / 3600, 2)
        if sunday:  # all Sunday work is overtime
            overtime = max(0, cout - cin) // 60
        else:
            early, overtime = max(0, end - cout) // 60, max(0, cout - end) // 60
    return {"late_minutes": late, "early_departure_minutes": early, "overtime_minutes": overtime,
            "working_hours": hours, "sunday_overtime_hours": hours if sunday else 0.0,
            "is_sunday": sunday, "is_saturday": saturday}

def att_row(r):
    keys = ("id", "date", "check_in", "check_in_latitude", "check_in_longitude", "check_out",
            "check_out_latitude", "check_out_longitude", "status")
    return {**{k: r.get(k) for k in keys}, "formatted_date": nice_date(r["date"]), **att_calc(r)}

def att_of(uid, day):
    return next((a for a in S["attendance"] if a["user_id"] == uid and a["date"] == day), None)


# ---------------------------------------------------------------- routes

ROUTES = {}

def route(script, action, method, auth=True, hr=False):
    def register(fn):
        ROUTES[(script, action)] = (fn, method, auth, hr)
        return fn
    return register

@route("auth.php", "login", "POST", auth=False)
def login(r):
    email, password = text(r.p, "email").lower(), text(r.p, "password")
    need(email and password, "Email and password are required")
    user = next((u for u in S["users"] if u["email"].lower() == email), None)
    need(user and user.get("password") and user["password"] == password, "Invalid email or password")
    token = uuid.uuid4().hex
    TOKENS[token] = user["id"]
    return "Login successful", {"token": token, "user": public_user(user)}

@route("auth.php", "logout", "POST")
def logout(r):
    TOKENS.pop(r.token, None)
    return "Logged out", None

@route("auth.php", "me", "GET")
def me(r):
    return "OK", {"user": public_user(r.user)}

def punch_result(rec, punch_in):
    c, late = att_calc(rec), rec["status"] == "late"
    if punch_in:
        when, title = ampm(rec["check_in"]), "Late Check-In" if late else "Checked In"
        desc = ("Sunday overtime" if c["is_sunday"] else f"Late by {c['late_minutes']} min" if late else
                f"Within grace period ({c['late_minutes']} min)" if c["late_minutes"] else "On time")
        message = f"You checked in at {when}. {desc}."
    else:
        when, title = ampm(rec["check_out"]), "Checked Out"
        desc = (f"Sunday overtime {c['working_hours']:.2f} h" if c["is_sunday"] else
                f"Left {c['early_departure_minutes']} min early" if c["early_departure_minutes"] else
                f"Overtime {c['overtime_minutes']} min" if c["overtime_minutes"] else "Shift completed")
        message = f"You checked out at {when} after {c['working_hours']:.2f} hours. {desc}."
    ntype = "warning" if (punch_in and late) or c["early_departure_minutes"] else "success"
    return {**att_row(rec), "check_in_formatted": ampm(rec.get("check_in")),
            "check_out_formatted": ampm(rec.get("check_out")), "is_late": late, "status_desc": desc,
            "notification": {"title": title, "message": message, "type": ntype, "time": when,
                             "status": rec["status"], "is_late": late}}

def punch_coords(r):
    lat, lng = number(r.p, "latitude"), number(r.p, "longitude")
    need(lat is not None and lng is not None, "Latitude and longitude are required")
    return lat, lng

@route("attendance.php", "punch_in", "POST")
def punch_in(r):
    lat, lng = punch_coords(r)
    t = now()
    need(not att_of(r.user["id"], t.date().isoformat()), "Already punched in today")
    rec = {"id": next_id("attendance"), "user_id": r.user["id"], "date": t.date().isoformat(),
           "check_in": t.strftime("%H:%M:%S"), "check_in_latitude": lat, "check_in_longitude": lng,
           "check_out": None, "check_out_latitude": None, "check_out_longitude": None,
           "qr_token": text(r.p, "qr_token") or None, "remarks": None}
    rec["status"] = "late" if att_calc(rec)["late_minutes"] > LATE_GRACE_MINUTES else "present"
    S["attendance"].append(rec)
    return "Punched in successfully", punch_result(rec, True)

@route("attendance.php", "punch_out", "POST")
def punch_out(r):
    lat, lng = punch_coords(r)
    t = now()
    rec = att_of(r.user["id"], t.date().isoformat())
    need(rec and rec.get("check_in"), "You have not punched in today")
    need(not rec.get("check_out"), "Already punched out today")
    rec.update(check_out=t.strftime("%H:%M:%S"), check_out_latitude=lat, check_out_longitude=lng)
    return "Punched out successfully", punch_result(rec, False)

@route("attendance.php", "history", "GET")
def history(r):
    month, year = integer(r.p, "month", False) or now().month, integer(r.p, "year", False) or now().year
    need(1 <= month <= 12, "Invalid month")
    prefix = f"{year:04d}-{month:02d}-"
    rows = [a for a in S["attendance"] if a["user_id"] == r.user["id"] and a["date"].startswith(prefix)]
    rows.sort(key=lambda a: a["date"], reverse=True)
    return "OK", {"month": month, "year": year, "history": [att_row(a) for a in rows]}

def task_row(t):
    keys = ("id", "title", "description", "deadline", "priority", "status", "feedback", "rating",
            "assigned_to", "assigned_by", "created_at")
    return {**{k: t.get(k) for k in keys}, "assigned_to_name": (user_by_id(t["assigned_to"]) or {}).get("name")}

@route("dashboard.php", "", "GET")
def dashboard(r):
    t, uid = now(), r.user["id"]
    today = t.date().isoformat()
    rec = att_of(uid, today)
    today_att = ({**att_row(rec), "has_punched_in": bool(rec["check_in"]), "has_punched_out": bool(rec["check_out"])}
                 if rec else {"has_punched_in": False, "has_punched_out": False, "status": "not_marked",
                              **att_calc({"date": today})})
    month = [att_row(a) for a in S["attendance"] if a["user_id"] == uid and a["date"][:7] == today[:7]]
    metrics = {
        "present_days": sum({"present": 1, "late": 1, "half_day": 0.5}.get(a["status"], 0) for a in month),
        "absent_days": sum(a["status"] == "absent" for a in month),
        "pending_tasks": sum(x["assigned_to"] == uid and x["status"] != "completed" for x in S["tasks"]),
        "pending_leaves": sum(l["user_id"] == uid and l["status"] == "pending" for l in S["leaves"]),
        "total_working_hours": round(sum(a["working_hours"] for a in month), 2),
        "total_sunday_overtime_hours": round(sum(a["sunday_overtime_hours"] for a in month), 2),
        **{f"total_{k}": sum(a[k] for a in month)
           for k in ("late_minutes", "overtime_minutes", "early_departure_minutes")}}
    notice = next((n for n in newest_first(S["notifications"])
                   if n["user_id"] == uid and not n["is_read"] and n["related_entity"] == "notice"), None)
    if notice:  # id is the notification's, so the app can mark it read
        author = next((x["author"] for x in S["notices"] if x["id"] == notice["related_entity_id"]), None)
        notice = {**{k: notice[k] for k in ("id", "title", "message", "type", "created_at")}, "author": author}
    digest = None
    if is_hr(r.user):
        active = [u for u in S["users"] if u.get("active", True)]
        digest = {"present": 0, "late": 0, "on_leave": 0, "absent": 0, "total_active": len(active)}
        for u in active:
            a = att_of(u["id"], today)
            on_leave = any(l["user_id"] == u["id"] and l["status"] == "approved"
                           and l["start_date"] <= today <= l["end_date"] for l in S["leaves"])
            status = a["status"] if a else "on_leave" if on_leave else "absent"
            digest[{"half_day": "present", "present": "present", "late": "late", "on_leave": "on_leave"}
                   .get(status, "absent")] += 1
    sat, sun = t.weekday() == 5, t.weekday() == 6
    return "OK", {
        "user": public_user(r.user), "today_date": today, "today_formatted": t.strftime("%A, %d %b %Y"),
        "shift": {**{k: S["shift"][k] for k in ("name", "start_time", "end_time")},
                  "effective_end_time": SATURDAY_END if sat else None, "is_saturday": sat, "is_sunday": sun},
        "today_attendance": today_att, "metrics": metrics,
        "recent_tasks": [task_row(x) for x in newest_first([x for x in S["tasks"] if x["assigned_to"] == uid])[:5]],
        "upcoming_holidays": sorted((h for h in S["holidays"] if h["holiday_date"] >= today),
                                    key=lambda h: h["holiday_date"])[:5],
        "unread_notice": notice, "office_location": S.get("office_location"), "company_attendance_digest": digest}


# ---------------------------------------------------------------- HR attendance

def hr_row(a):
    u = user_by_id(a["user_id"]) or {"name": "Unknown", "user_type": "employee"}
    c = att_calc(a)
    first, _, last = u["name"].partition(" ")
    return {**{k: a.get(k) for k in ("id", "user_id", "date", "status", "check_in", "check_in_latitude",
                                     "check_in_longitude", "check_out", "check_out_latitude",
                                     "check_out_longitude", "remarks")},
            "user_type": u["user_type"],
            "display_user_type": "HR" if u["user_type"] == "hr" else u["user_type"].replace("_", " ").title(),
            "full_name": u["name"], "first_name": first, "last_name": last or None,
            "user_identifier": u.get("employee_code") or "", "user_email": u.get("email"),
            "formatted_date": nice_date(a["date"]), "shift_name": S["shift"]["name"],
            "shift_start": S["shift"]["start_time"],
            "shift_end": SATURDAY_END if c["is_saturday"] else S["shift"]["end_time"],
            "check_in_formatted": ampm(a.get("check_in")), "check_out_formatted": ampm(a.get("check_out")),
            "calculated_late": c["late_minutes"], "calculated_overtime": c["overtime_minutes"],
            "calculated_early": c["early_departure_minutes"],
            "calculated_effective_ot": max(0, c["overtime_minutes"] - c["late_minutes"])}

@route("hr_attendance.php", "list", "GET", hr=True)
def hr_list(r):
    p, t = r.p, now()
    kind = text(p, "date_range") or "daily"
    if kind == "daily":
        first = last = parse_day(p["daily_date"], "daily_date") if text(p, "daily_date") else t.date()
    elif kind == "monthly":
        month, year = integer(p, "month", False) or t.month, integer(p, "year", False) or t.year
        need(1 <= month <= 12, "Invalid month")
        first, last = date(year, month, 1), date(year + month // 12, month % 12 + 1, 1) - timedelta(days=1)
    elif kind == "range":
        first, last = parse_day(p.get("start_date"), "start_date"), parse_day(p.get("end_date"), "end_date")
        need(first <= last, "end_date is before start_date")
    else:
        raise Fail("Invalid date_range, expected daily, monthly or range")
    utype = text(p, "filter_user_type") or "all"
    people = [u for u in S["users"] if utype == "all" or u["user_type"] == utype]
    uid, one_type = integer(p, "user_id", False), text(p, "user_type")
    chosen = {u["id"] for u in people if uid in (None, u["id"]) and one_type in ("", u["user_type"])}
    rows = [a for a in S["attendance"] if a["user_id"] in chosen and str(first) <= a["date"] <= str(last)]
    rows.sort(key=lambda a: (a["date"], a.get("check_in") or ""), reverse=True)
    count = lambda *statuses: sum(a["status"] in statuses for a in rows)
    return "OK", {
        "summary": {"total": len(rows), "present": count("present", "half_day"), "late": count("late"),
                    "absent": count("absent"), "on_leave": count("on_leave")},
        "records": [hr_row(a) for a in rows],
        "individuals": [{"user_id": u["id"], "user_type": u["user_type"], "name": u["name"],
                         "identifier": u.get("employee_code")} for u in people],
        "shifts": [{"id": S["shift"].get("id", 1), **{k: S["shift"][k] for k in ("name", "start_time", "end_time")}}]}

@route("hr_attendance.php", "mark", "POST", hr=True)
def hr_mark(r):
    p = r.p
    user = user_by_id(integer(p, "user_id"))
    need(user and text(p, "user_type") in ("", user["user_type"]), "User not found")
    day, status = parse_day(p.get("date"), "date").isoformat(), text(p, "status").lower()
    need(status in MARK_STATUSES, f"Invalid status, expected one of {', '.join(MARK_STATUSES)}")
    cin, cout = norm_time(p.get("check_in"), "check_in"), norm_time(p.get("check_out"), "check_out")
    need(cin or not (cout or status in ("present", "late", "half_day")), "check_in is required for this status")
    need(not (cin and cout and cout < cin), "check_out is before check_in")
    fields = {"user_id": user["id"], "date": day, "status": status, "check_in": cin, "check_out": cout,
              "check_in_latitude": number(p, "in_latitude", "latitude"),
              "check_in_longitude": number(p, "in_longitude", "longitude"),
              "check_out_latitude": number(p, "out_latitude") if cout else None,
              "check_out_longitude": number(p, "out_longitude") if cout else None,
              "remarks": text(p, "remarks") or None}
    edit_id, clash = integer(p, "edit_attendance_id", False), att_of(user["id"], day)
    rec = find("attendance", edit_id, "Attendance record not found") if edit_id else None
    need(not clash or clash is rec,
         f"Attendance for {user['name']} on {day} already exists (id {clash and clash['id']})")
    if rec:
        rec.update(fields)
        return "Attendance updated", hr_row(rec)
    rec = {"id": next_id("attendance"), "qr_token": None, **fields, "marked_by": r.user["id"]}
    S["attendance"].append(rec)
    return "Attendance marked", hr_row(rec)

@route("hr_attendance.php", "add_remark", "POST", hr=True)
def hr_remark(r):
    rec = find("attendance", integer(r.p, "attendance_id"), "Attendance record not found")
    rec["remarks"] = need(text(r.p, "remark"), "Remark is required")
    return "Remark saved", hr_row(rec)

@route("hr_attendance.php", "delete", "POST", hr=True)
def hr_delete(r):
    S["attendance"].remove(find("attendance", integer(r.p, "attendance_id"), "Attendance record not found"))
    return "Attendance record deleted", None


# ---------------------------------------------------------------- leaves

def leave_row(l):
    u = user_by_id(l["user_id"]) or {}
    type_name = next((t["name"] for t in S["leave_types"] if t["id"] == l["leave_type_id"]), "Leave")
    return {**l, "leave_type_name": type_name,
            "applicant_name": u.get("name"), "applicant_code": u.get("employee_code"),
            "department_name": u.get("department")}

@route("leaves.php", "apply", "POST")
def leave_apply(r):
    p = r.p
    type_id = integer(p, "leave_type_id")
    find("leave_types", type_id, "Invalid leave type")
    start, end = parse_day(p.get("start_date"), "start_date"), parse_day(p.get("end_date"), "end_date")
    need(start <= end, "End date cannot be before start date")
    need(text(p, "reason"), "Reason is required")
    half = text(p, "half_day").lower() in ("1", "1.0", "true")
    end = start if half else end  # a half day covers the start date only
    s, e = start.isoformat(), end.isoformat()
    need(not any(l["user_id"] == r.user["id"] and l["status"] in ("pending", "approved")
                 and l["start_date"] <= e and s <= l["end_date"] for l in S["leaves"]),
         "You already have a leave request covering these dates")
    leave = {"id": next_id("leaves"), "user_id": r.user["id"], "leave_type_id": type_id, "start_date": s,
             "end_date": e, "total_days": 0.5 if half else float((end - start).days + 1),
             "reason": text(p, "reason"), "status": "pending", "half_day": half,
             "half_day_session": (text(p, "half_day_session") or "first") if half else None,
             "created_at": stamp(), "rejection_reason": None}
    S["leaves"].append(leave)
    return "Leave request submitted", leave_row(leave)

@route("leaves.php", "list", "GET")
def leave_list(r):
    uid, year, types = r.user["id"], str(now().year), []
    for t in S["leave_types"]:
        mine = [l for l in S["leaves"] if l["user_id"] == uid and l["leave_type_id"] == t["id"]
                and l["start_date"][:4] == year]
        used = sum(l["total_days"] for l in mine if l["status"] == "approved")
        allowed = t["max_days_per_year"]
        types.append({**t, "days_allowed": allowed, "used_days": used, "remaining_days": max(0.0, allowed - used),
                      "pending_days": sum(l["total_days"] for l in mine if l["status"] == "pending"),
                      "usage_percentage": round(used * 100 / allowed, 1) if allowed else 0.0})
    requests = [l for l in S["leaves"] if is_hr(r.user) or l["user_id"] == uid]
    return "OK", {"leave_types": types, "requests": [leave_row(l) for l in newest_first(requests)]}

@route("leaves.php", "cancel", "POST")
def leave_cancel(r):
    leave = find("leaves", integer(r.p, "leave_id"), "Leave request not found")
    need(leave["user_id"] == r.user["id"], "You can only cancel your own leave requests")
    need(leave["status"] == "pending", "Only pending leave requests can be cancelled")
    leave["status"] = "cancelled"
    return "Leave request cancelled", leave_row(leave)

def decide(r, approve):
    leave = find("leaves", integer(r.p, "leave_id"), "Leave request not found")
    reason = text(r.p, "rejection_reason")
    need(approve or reason, "Rejection reason is required")
    need(leave["status"] == "pending", f"Leave request is already {leave['status']}")
    leave.update(status="approved" if approve else "rejected", rejection_reason=None if approve else reason,
                 decided_by=r.user["id"], decided_at=stamp())
    row = leave_row(leave)
    period = row["start_date"] + ("" if row["start_date"] == row["end_date"] else f" to {row['end_date']}")
    what = f"Your {row['leave_type_name']} for {period} was {leave['status']}"
    if approve:
        notify(leave["user_id"], "Leave Approved", what + ".", "leave_success", "leave", leave["id"], r.user)
    else:
        notify(leave["user_id"], "Leave Rejected", f"{what}: {reason}", "leave_error", "leave", leave["id"], r.user)
    return f"Leave request {leave['status']}", row

route("leaves.php", "approve", "POST", hr=True)(lambda r: decide(r, True))
route("leaves.php", "reject", "POST", hr=True)(lambda r: decide(r, False))


# ---------------------------------------------------------------- tasks

@route("tasks.php", "create", "POST", hr=True)
def task_create(r):
    p, priority, deadline = r.p, text(r.p, "priority").lower() or "medium", text(r.p, "deadline") or None
    need(text(p, "title"), "Title is required")
    need(priority in TASK_PRIORITIES, f"Invalid priority, expected one of {', '.join(TASK_PRIORITIES)}")
    if deadline:
        try:
            datetime.fromisoformat(deadline)
        except ValueError:
            raise Fail("Invalid deadline, expected YYYY-MM-DD")
    assignee_id = integer(p, "assigned_to", False)
    assignee = (user_by_id(assignee_id) if assignee_id
                else next((u for u in S["users"] if u["role"] == "employee"), None))
    need(assignee, "Assignee not found")
    task = {"id": next_id("tasks"), "title": text(p, "title"), "description": text(p, "description") or None,
            "deadline": deadline, "priority": priority, "status": "pending", "assigned_to": assignee["id"],
            "assigned_by": r.user["id"], "created_at": stamp()}
    S["tasks"].append(task)
    notify(assignee["id"], "New Task Assigned", f"{r.user['name']} assigned you: {task['title']}",
           "task", "task", task["id"], r.user)
    return "Task created", task_row(task)

@route("tasks.php", "list", "GET")
def task_list(r):
    rows = [t for t in S["tasks"] if is_hr(r.user) or t["assigned_to"] == r.user["id"]]
    return "OK", {"tasks": [task_row(t) for t in newest_first(rows)]}

@route("tasks.php", "update_status", "POST")
def task_status(r):
    task = find("tasks", integer(r.p, "task_id"), "Task not found")
    need(is_hr(r.user) or task["assigned_to"] == r.user["id"], "Task not found")
    need(text(r.p, "status").lower() in TASK_STATUSES, f"Invalid status, expected one of {', '.join(TASK_STATUSES)}")
    task["status"] = text(r.p, "status").lower()
    return "Task status updated", task_row(task)


# ---------------------------------------------------------------- notifications and notices

def notif_row(n):
    created = datetime.fromisoformat(n["created_at"])
    return {**{k: v for k, v in n.items() if k != "related_user_id"},
            "user_type": (user_by_id(n["user_id"]) or {}).get("user_type"),
            "time_formatted": created.strftime("%I:%M %p"), "date_formatted": created.strftime("%d %b %Y"),
            "related_user_name": (user_by_id(n.get("related_user_id")) or {}).get("name")}

@route("notifications.php", "", "GET")
def notif_list(r):
    limit = integer(r.p, "limit", False) or 30
    mine = [n for n in S["notifications"] if n["user_id"] == r.user["id"]]
    return "OK", {"unread_count": sum(not n["is_read"] for n in mine),
                  "notifications": [notif_row(n) for n in newest_first(mine)[:max(1, limit)]]}

@route("notifications.php", "mark_read", "POST")
def notif_read(r):
    n = find("notifications", integer(r.p, "id"), "Notification not found")
    need(n["user_id"] == r.user["id"], "Notification not found")
    n["is_read"] = True
    return "Notification marked as read", None

@route("notifications.php", "mark_all_read", "POST")
def notif_read_all(r):
    unread = [n for n in S["notifications"] if n["user_id"] == r.user["id"] and not n["is_read"]]
    for n in unread:
        n["is_read"] = True
    return f"{len(unread)} notifications marked as read", {"updated": len(unread)}

@route("notifications.php", "get_recipients", "GET", hr=True)
def recipients(r):
    return "OK", {"recipients": [
        {"user_id": u["id"], "profile_id": u.get("profile_id", u["id"]), "code": u.get("employee_code") or "",
         "name": u["name"], "user_type": u["user_type"], "designation": u.get("designation") or "",
         "department": u.get("department") or ""} for u in S["users"]]}

@route("notifications.php", "create_notice", "POST", hr=True)
def notice_create(r):
    p, target = r.p, text(r.p, "target") or "all"
    need(text(p, "title") and text(p, "message"), "Title and message are required")
    target_id = integer(p, "target_user_id", False)
    if target_id:
        user = user_by_id(target_id)
        need(user and text(p, "target_user_type") in ("", user["user_type"]), "Recipient not found")
        targets = [user]
    else:  # "all" (the sender too, as in get_recipients), or a user type such as "employee"
        targets = [u for u in S["users"] if target in ("all", u["user_type"])]
        need(targets, 'Invalid target, expected "all", a user type or a target_user_id')
    notice = {"id": next_id("notices"), "title": text(p, "title"), "message": text(p, "message"),
              "type": text(p, "type") or "info", "author": text(p, "author") or r.user["name"], "target": target,
              "target_user_id": target_id, "created_by": r.user["id"], "created_at": stamp()}
    S["notices"].append(notice)
    for u in targets:
        notify(u["id"], notice["title"], notice["message"], notice["type"], "notice", notice["id"], r.user)
    return f"Notice sent to {len(targets)} recipient(s)", {"notice_id": notice["id"], "recipients": len(targets)}

@route("notifications.php", "delete_notice", "POST", hr=True)
def notice_delete(r):
    given = integer(r.p, "id")
    carrier = next((n for n in S["notifications"] if n["id"] == given and n["related_entity"] == "notice"), None)
    notice_id = carrier["related_entity_id"] if carrier else given  # a notification id maps to its notice
    notice = find("notices", notice_id, "Notice not found")
    S["notices"].remove(notice)
    before = len(S["notifications"])
    S["notifications"][:] = [n for n in S["notifications"]
                             if not (n["related_entity"] == "notice" and n["related_entity_id"] == notice["id"])]
    return "Notice deleted", {"notice_id": notice["id"], "notifications_removed": before - len(S["notifications"])}


# ---------------------------------------------------------------- profile and uploads

@route("profile.php", "", "GET")
def profile(r):
    keys = ("name", "email", "phone", "employee_code", "department", "designation", "date_of_joining",
            "profile_picture")
    return "OK", {"profile": {k: r.user.get(k) for k in keys}}

def save_upload(part):
    safe = re.sub(r"[^A-Za-z0-9._-]+", "_", os.path.basename(part["filename"])).strip("._") or "file"
    name = f"{uuid.uuid4().hex[:12]}_{safe}"
    with open(os.path.join(UPLOAD_DIR, name), "wb") as f:
        f.write(part["data"])
    return name

@route("upload.php", "list_documents", "GET")
def documents(r):
    mine = [d for d in S["documents"] if d["user_id"] == r.user["id"]]
    return "OK", {"documents": [{k: v for k, v in d.items() if k != "user_id"}
                                for d in newest_first(mine, "uploaded_at")]}

@route("upload.php", "document", "POST")
def upload_document(r):
    part = r.files.get("document")
    need(part and part["data"], 'No document file uploaded (form field "document")')
    need(text(r.p, "document_name"), "Document name is required")
    stored = save_upload(part)
    given_type = part["type"] if part["type"] and "*" not in part["type"] else None  # the app sends application/*
    doc = {"id": next_id("documents"), "user_id": r.user["id"], "document_type": text(r.p, "document_type") or "other",
           "document_name": text(r.p, "document_name"), "file_path": f"uploads/{stored}",
           "file_size": len(part["data"]),
           "mime_type": given_type or mimetypes.guess_type(stored)[0] or "application/octet-stream",
           "is_verified": False, "uploaded_at": stamp()}
    S["documents"].append(doc)
    keys = ("id", "document_name", "document_type", "file_path", "is_verified")
    return "Document uploaded", {k: doc[k] for k in keys}

@route("upload.php", "profile_photo", "POST")
def upload_photo(r):
    part = r.files.get("photo")
    need(part and part["data"], 'No photo uploaded (form field "photo")')
    stored = save_upload(part)
    r.user["profile_picture"] = f"http://{r.host}/uploads/{stored}"
    return "Profile photo updated", {"profile_picture": r.user["profile_picture"], "filename": stored}


# ---------------------------------------------------------------- HTTP plumbing

def parse_multipart(body, content_type):
    """Split a multipart/form-data body into text fields and file parts, byte-exact."""
    m = re.search(r'boundary="?([^";,]+)"?', content_type)
    boundary = m.group(1).encode() if m else body.split(b"\r\n", 1)[0][2:]
    fields, files = {}, {}
    for chunk in (b"\r\n" + body).split(b"\r\n--" + boundary)[1:]:
        if chunk.startswith(b"--"):
            break
        head, _, data = chunk.partition(b"\r\n\r\n")
        headers = dict((k.strip().lower(), v.strip()) for k, _, v in
                       (line.partition(":") for line in head.decode("utf-8", "replace").split("\r\n") if ":" in line))
        disp = headers.get("content-disposition", "")
        name, filename = re.search(r'(?:^|;)\s*name="([^"]*)"', disp), re.search(r'filename="([^"]*)"', disp)
        if name and filename:
            files[name.group(1)] = {"filename": filename.group(1), "type": headers.get("content-type"), "data": data}
        elif name:
            charset = re.search(r"charset=([\w-]+)", headers.get("content-type", ""))
            fields[name.group(1)] = data.decode(charset.group(1) if charset else "utf-8", "replace")
    return fields, files

class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):  # quiet
        pass

    def do_GET(self):
        self.dispatch("GET")

    def do_POST(self):
        self.dispatch("POST")

    def send(self, status, body, content_type="application/json; charset=utf-8"):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def dispatch(self, method):
        url = urlparse(self.path)
        segs = [s for s in url.path.split("/") if s]
        if method == "GET" and len(segs) >= 2 and segs[-2] == "uploads":
            path = os.path.join(UPLOAD_DIR, os.path.basename(segs[-1]))
            if os.path.isfile(path):
                with open(path, "rb") as f:
                    return self.send(200, f.read(), mimetypes.guess_type(path)[0] or "application/octet-stream")
            return self.send(404, b'{"success": false, "message": "File not found", "data": null}')
        try:
            raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
            params = {k: v[-1] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
            entry = ROUTES.get((segs[-1] if segs else "", params.get("action", "")))
            fn, allowed, needs_auth, hr_only = need(entry, "Unknown endpoint or action")
            need(method == allowed, f"Method not allowed, use {allowed}")
            files, ctype = {}, self.headers.get("Content-Type", "")
            if "multipart/form-data" in ctype or raw.startswith(b"--"):
                fields, files = parse_multipart(raw, ctype)
                params.update(fields)
            elif raw.strip():  # JSON as Gson sends it; a urlencoded form also works
                try:
                    body = json.loads(raw)
                except ValueError:
                    body = {k: v[-1] for k, v in parse_qs(raw.decode("utf-8", "replace")).items()}
                params.update(body if isinstance(body, dict) else {})
            auth = self.headers.get("Authorization", "")
            token = (auth[7:] if auth.lower().startswith("bearer ") else "").strip() or \
                self.headers.get("X-Auth-Token", "").strip()
            host = self.headers.get("Host") or f"127.0.0.1:{self.server.server_address[1]}"
            with LOCK:
                user = user_by_id(TOKENS.get(token))
                need(user or not needs_auth, "Unauthorized")
                need(is_hr(user) or not hr_only, "Forbidden")
                message, data = fn(SimpleNamespace(user=user, p=params, files=files, token=token, host=host))
            reply = {"success": True, "message": message, "data": data}
        except Fail as e:
            reply = {"success": False, "message": str(e), "data": None}
        except Exception as e:  # a bug still answers like the PHP app would
            traceback.print_exc()
            reply = {"success": False, "message": f"Server error: {e}", "data": None}
        self.send(200, json.dumps(reply).encode())

def main():
    global UPLOAD_DIR
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    load_state(os.environ.get("HR_STUB_SEED") or os.path.join(os.path.dirname(os.path.abspath(__file__)), "seed.json"))
    UPLOAD_DIR = tempfile.mkdtemp(prefix="hr_stub_uploads_")
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    print(f"HR stub listening on http://127.0.0.1:{server.server_address[1]}/", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()
        shutil.rmtree(UPLOAD_DIR, ignore_errors=True)

if __name__ == "__main__":
    main()
