// Replacement for the OpenVPN client module's config parser (the module can't be had here): it
// reads an OpenVPN config's options, inline <tag> blocks included, and builds a profile from them.
package de.blinkt.openvpn.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import de.blinkt.openvpn.VpnProfile;

/**
 * Reads only what convertProfile needs; the library's parser turns many more options into profile
 * settings.
 */
public class ConfigParser {
    private static final Pattern WORD = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    /** Each option's name to the arguments of each line that gives it (name first). */
    private final HashMap<String, List<List<String>>> options = new HashMap<>();

    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader in = new BufferedReader(reader);
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }
            List<String> args = new ArrayList<>();
            if (line.startsWith("<") && line.endsWith(">") && !line.startsWith("</")) {
                String tag = line.substring(1, line.length() - 1);
                StringBuilder content = new StringBuilder();
                String inner;
                while (!("</" + tag + ">").equals(inner = in.readLine())) {
                    if (inner == null) {
                        throw new ConfigParseError("No closing </" + tag + "> in config");
                    }
                    content.append(inner).append('\n');
                }
                args.add(tag);
                args.add(content.toString());
            } else {
                // Only double quotes group words here; backslash escapes and single quotes are not
                // handled, unlike the library's parser.
                Matcher m = WORD.matcher(line);
                while (m.find()) {
                    args.add(m.group(1) != null ? m.group(1) : m.group(2));
                }
            }
            options.computeIfAbsent(args.get(0), k -> new ArrayList<>()).add(args);
        }
    }

    /**
     * Takes only the first remote with its port and protocol; credentials, certificates, routes
     * and further remotes never reach this profile, unlike the library's parser.
     */
    public VpnProfile convertProfile() throws ConfigParseError {
        List<List<String>> remotes = options.get("remote");
        if (remotes == null || remotes.get(0).size() < 2) {
            throw new ConfigParseError("No remote in config");
        }
        List<String> remote = remotes.get(0);
        VpnProfile profile = new VpnProfile();
        profile.mServerName = remote.get(1);
        String port = remote.size() > 2 ? remote.get(2) : last("port");
        if (port != null) {
            profile.mServerPort = port;
        }
        String proto = remote.size() > 3 ? remote.get(3) : last("proto");
        if (proto != null) {
            profile.mUseUdp = proto.startsWith("udp");
        }
        return profile;
    }

    private String last(String option) {
        List<List<String>> lines = options.get(option);
        if (lines == null || lines.get(lines.size() - 1).size() < 2) {
            return null;
        }
        return lines.get(lines.size() - 1).get(1);
    }
}
