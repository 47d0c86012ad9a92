-- Stand-in for an IM gateway (ICQ, Yahoo!, MSN or AIM transport), loaded by Prosody as a
-- component. It does only a transport's registration (jabber:iq:register); it carries no
-- messages to the other network.
local st = require "util.stanza";
local jid_bare = require "util.jid".bare;

-- Registrations by bare JID, kept while the server runs.
local registered = {};

module:hook("iq-get/host/jabber:iq:register:query", function(event)
	local origin, stanza = event.origin, event.stanza;
	local reply = st.reply(stanza):query("jabber:iq:register")
		:tag("instructions"):text("Enter your "..module.host.." username and password."):up()
		:tag("username"):up()
		:tag("password"):up();
	if registered[jid_bare(stanza.attr.from)] then
		reply:tag("registered"):up();
	end
	origin.send(reply);
	return true;
end);

module:hook("iq-set/host/jabber:iq:register:query", function(event)
	local origin, stanza = event.origin, event.stanza;
	registered[jid_bare(stanza.attr.from)] = stanza.tags[1];
	origin.send(st.reply(stanza));
	return true;
end);
