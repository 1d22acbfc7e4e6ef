#!/usr/bin/env python3
"""Stand-in of a dartboard on the LAN (a device), for runs on this machine. On one loopback address
it answers its control hello and its bridge's LAN onboarding on port 8788, and its switch's
/api/mode on port 8090. Onboarding claims the board at the hub stand-in with the code the phone
hands over; the board reads its linked state back from the hub.

usage: board.py [--host 127.0.0.5] [--hub http://127.0.0.1:8777] [--rig rig-7] [--name "Board 7"]"""
import argparse

from standin import JsonHandler, call, serve

board = {}


def hello(h, body):
    status, reply = call("%s/api/boards/%s" % (board["hub"], board["rig"]))
    linked = status == 200 and reply.get("linked", False)
    return 200, {"api": 1, "rig_id": board["rig"], "board_name": board["name"], "linked": linked,
                 "controller_name": "dart-room.com" if linked else None}


def bridge_hello(h, body):
    return 200, {"onboard": True}


def onboard(h, body):
    code = body.get("code", "")
    if not code:
        return 400, {"error": "code required"}
    status, reply = call("%s/api/boards/claims" % board["hub"], {"rig_id": board["rig"], "code": code})
    if status == 200:
        board["state"] = "claimed"
    elif status == 410:
        board["state"] = "expired"
    else:
        return 409, {"state": "error", "error": reply.get("error")}
    return 200, {"state": board["state"]}


def onboard_state(h, body):
    if board.get("state") == "claimed":
        status, reply = call("%s/api/boards/%s" % (board["hub"], board["rig"]))
        if status == 200 and reply.get("linked"):
            board["state"] = "linked"
    return 200, {"state": board.get("state", "idle")}


def mode(h, body):
    return 200, {"mode": "trainer"}


class Control(JsonHandler):
    ROUTES = [
        ("GET", r"/api/control/v1/hello", hello),
        ("GET", r"/bridge/hello", bridge_hello),
        ("POST", r"/bridge/onboard", onboard),
        ("GET", r"/bridge/onboard", onboard_state),
    ]


class Switch(JsonHandler):
    ROUTES = [("GET", r"/api/mode", mode)]


if __name__ == "__main__":
    import threading
    args = argparse.ArgumentParser()
    args.add_argument("--host", default="127.0.0.5")
    args.add_argument("--hub", default="http://127.0.0.1:8777")
    args.add_argument("--rig", default="rig-7")
    args.add_argument("--name", default="Board 7")
    a = args.parse_args()
    board.update(hub=a.hub, rig=a.rig, name=a.name)
    threading.Thread(target=serve(Switch, a.host, 8090).serve_forever, daemon=True).start()
    serve(Control, a.host, 8788).serve_forever()
