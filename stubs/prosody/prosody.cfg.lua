-- Stand-in setup: Prosody (Debian's prosody package) as the Jabber server that uMessenger logs
-- in to, on localhost:5222. Start it from the project's root: prosody --config stubs/prosody/prosody.cfg.lua
-- Prosody reads data_path from the working folder, then works in it: the other paths are
-- relative to data_path.
data_path = "stubs/prosody/data"
pidfile = "prosody.pid"
plugin_paths = { ".." }
certificates = "."
run_as_root = true
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
s2s_ports = { }
log = { warn = "*console" }

-- No TLS; the phone logs in with jabber:iq:auth (legacy, non-SASL) and plain passwords.
modules_enabled = { "legacyauth", "register", "roster", "presence", "message", "posix" }
authentication = "internal_plain"
c2s_require_encryption = false
allow_unencrypted_plain_auth = true

-- In-band registration of new accounts, with no wait between two.
allow_registration = true
min_seconds_between_registrations = 0

VirtualHost "localhost"

-- The IM gateways of ContactForm and GatewayForm, each served by mod_transport in this folder.
Component "icq.localhost" "transport"
Component "yahoo.localhost" "transport"
Component "msn.localhost" "transport"
Component "aim.localhost" "transport"
