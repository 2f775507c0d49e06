-- Part of the stand-in XMPP server (see ../prosody.cfg.lua): what the app expects of its own server that
-- stock prosody does not do.
--
-- 1. Login: the app logs in with its full JID "<number>@qive" as the user name (Smack 4.1 sends it as the
--    SASL authentication id); prosody only takes the bare user name there. An id "<user>@<this host>" is
--    taken as "<user>".
-- 2. vCards: the app loads the vCard of every number in the phone book and takes an error as the end of the
--    whole sync; a number with no vCard (no account, or none saved yet) is answered with an empty vCard.

local jid_split = require "util.jid".split;
local nodeprep = require "util.encodings".stringprep.nodeprep;
local usermanager = require "core.usermanager";
local st = require "util.stanza";

local function user_of_authcid(authcid)
	local node, host = jid_split(authcid);
	if node and host == module.host then
		authcid = node;
	end
	return nodeprep(authcid);
end

-- Runs before mod_saslauth's handler of the same stanza, which then uses this SASL handler.
module:hook("stanza/urn:ietf:params:xml:ns:xmpp-sasl:auth", function(event)
	local session = event.origin;
	if session.type ~= "c2s_unauthed" then return; end
	if not session.sasl_handler or session.sasl_handler.selected then
		session.sasl_handler = usermanager.get_sasl_handler(module.host, session);
	end
	session.sasl_handler.profile.nodeprep = user_of_authcid;
end, 1);

local vcards = module:open_store("vcard");

-- Runs before mod_vcard's handler, which answers the vCards that exist.
module:hook("iq/bare/vcard-temp:vCard", function(event)
	local origin, stanza = event.origin, event.stanza;
	if stanza.attr.type ~= "get" then return; end
	local user = stanza.attr.to and jid_split(stanza.attr.to) or origin.username;
	if not vcards:get(user) then
		origin.send(st.reply(stanza):tag("vCard", { xmlns = "vcard-temp" }));
		return true;
	end
end, 1);
