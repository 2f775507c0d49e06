-- The XMPP server the app talks to, for runs and tests: Debian's prosody with this config, on loopback only.
-- The app's own server (host qive.host, port 5222, domain "qive", rooms on "conference.qive") is not part of
-- this project, so stubs/servers.sh starts prosody with this file in its place. The folder for its data, pid
-- file and log comes from the environment variable QIVE_SERVERS_DIR (the script sets it);
-- modules/mod_qive_compat.lua adds what the app expects that stock prosody does not do.

local dir = ENV_QIVE_SERVERS_DIR .. "/prosody"

run_as_root = true
data_path = dir
pidfile = dir .. "/prosody.pid"
log = { debug = dir .. "/prosody.log" }
certificates = dir -- no TLS; this keeps prosody from looking for a certs folder next to this file

interfaces = { "127.0.0.1" }
c2s_interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }

-- The app connects with SecurityMode.disabled: no TLS, SASL over the plain connection.
c2s_require_encryption = false
authentication = "internal_hashed"

-- Sign-up creates the account in-band (XEP-0077) before the first login.
allow_registration = true

plugin_paths = { CFG_CONFIGDIR .. "/modules" } -- the folder of this file

modules_enabled = {
	"roster";
	"saslauth";
	"disco";
	"register";
	"vcard"; -- vcard-temp kept whole: the app keeps its own fields (status, userid) in it
	"qive_compat";
	"lastactivity";
	"ping";
	"posix";
}
modules_disabled = { "s2s" }

VirtualHost "qive"

-- Groups: a room is created by a plain join, renamed by any occupant and joined by invitees who are not
-- members. The app asks for public, persistent rooms in a config form that also names a field prosody's form
-- lacks (muc#roomconfig_roomowners), so the form fails in the app and these defaults give what it asks for.
Component "conference.qive" "muc"
	muc_room_locking = false
	muc_room_default_change_subject = true
	muc_room_default_public = true
	muc_room_default_persistent = true
